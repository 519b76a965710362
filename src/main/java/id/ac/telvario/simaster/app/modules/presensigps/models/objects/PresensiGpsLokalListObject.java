package id.ac.telvario.simaster.app.modules.presensigps.models.objects;

/**
 * One regular (lokal) GPS attendance entry as listed by the server.
 */
public class PresensiGpsLokalListObject {
    private String time;
    private String areaName;

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getAreaName() {
        return areaName;
    }

    public void setAreaName(String areaName) {
        this.areaName = areaName;
    }
}
