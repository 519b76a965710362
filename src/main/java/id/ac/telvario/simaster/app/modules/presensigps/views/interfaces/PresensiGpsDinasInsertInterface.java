package id.ac.telvario.simaster.app.modules.presensigps.views.interfaces;

public interface PresensiGpsDinasInsertInterface {
    void onSuccess();

    void onFailed(String info);

    /**
     * The server could not be reached: the caller keeps the entry locally.
     */
    void onFailedSyncPd(String username,
                        String presence_time,
                        String latitude,
                        String longitude,
                        String metadata_foto,
                        String status_presensi);
}
