/*
 * Callbacks reporting whether a regular entry was saved, or why not.
 */
package id.ac.telvario.simaster.app.modules.presensigps.views.interfaces;

public interface PresensiGpsLokalInsertInterface {
    void onSuccess();

    void onFailed(String info);
}
