/*
 * Holds one duty entry's time, status and comment strings, filled by setters and read by
 * PresensiGpsDinasAdapter. No setter checks its value, so null reaches the row unchanged.
 */
package id.ac.telvario.simaster.app.modules.presensigps.models.objects;

/**
 * One duty (dinas) GPS attendance entry as listed by the server.
 */
public class PresensiGpsDinasListObject {
    private String time;
    private String status;
    private String coment;

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getComent() {
        return coment;
    }

    public void setComent(String coment) {
        this.coment = coment;
    }
}
