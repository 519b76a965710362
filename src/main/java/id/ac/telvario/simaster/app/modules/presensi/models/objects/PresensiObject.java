package id.ac.telvario.simaster.app.modules.presensi.models.objects;

/**
 * One row of the attendance menu: an Iconics markup icon and the row name.
 */
public class PresensiObject {
    private String icon;
    private String name;

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
