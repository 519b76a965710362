/*
 * Callbacks for loading the duty list: its start, a list or a failure message, a changed date
 * filter, and no connection.
 */
package id.ac.telvario.simaster.app.modules.presensigps.views.interfaces;

import id.ac.telvario.simaster.app.modules.presensigps.models.objects.PresensiGpsDinasListObject;

import java.util.List;

public interface PresensiGpsDinasListInterface {
    void onBegin();

    void onSuccess(List<PresensiGpsDinasListObject> list);

    void onFailed(String message);

    void onFilterChange(String newStartDate, String newEndDate);

    void onNokonek();
}
