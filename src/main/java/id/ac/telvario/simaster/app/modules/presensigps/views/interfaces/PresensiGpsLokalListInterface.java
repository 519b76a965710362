/*
 * Callbacks for loading the regular list; they match the duty list's callbacks, plus a separate
 * failure callback, onFailedListToday.
 */
package id.ac.telvario.simaster.app.modules.presensigps.views.interfaces;

import id.ac.telvario.simaster.app.modules.presensigps.models.objects.PresensiGpsLokalListObject;

import java.util.List;

public interface PresensiGpsLokalListInterface {
    void onBegin();

    void onSuccess(List<PresensiGpsLokalListObject> list);

    void onFailed(String message);

    void onFailedListToday(String message);

    void onFilterChange(String newStartDate, String newEndDate);

    void onNokonek();
}
