/*
 * Backs a ListView with the caller's schedule list, one row for each schedule, reusing rows when
 * it can. Each row gets sixteen TextViews filled with schedule values as text, so a click handler
 * can read them from the row.
 */
package id.ac.telvario.simaster.app.modules.presensiqr.controllers.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import id.ac.telvario.simaster.R;
import id.ac.telvario.simaster.app.modules.presensiqr.models.objects.PresensiQrOrganizerListObject;

import java.util.List;

/**
 * Backs the organizer schedule list. Every value of a schedule is written into the row, the hidden
 * ones too, because PresensiQrOrganizerListFragment reads them back from the clicked row.
 */
public class PresensiQrOrganizerListAdapter extends BaseAdapter {

    private Activity activity;
    private LayoutInflater inflater;
    /**
     * Held by reference and indexed directly by position, so it must not change without notifying
     * the list.
     */
    private List<PresensiQrOrganizerListObject> schedules;

    public PresensiQrOrganizerListAdapter(Activity activity, List<PresensiQrOrganizerListObject> schedules) {
        this.activity = activity;
        this.schedules = schedules;
    }

    @Override
    public int getCount() {
        return schedules.size();
    }

    @Override
    public Object getItem(int location) {
        return schedules.get(location);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The inflater is fetched once, on first use, from the activity.
        if (inflater == null)
            inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A recycled row is reused as it is; because every view is set below, no value from its
        // previous schedule survives.
        if (convertView == null)
            convertView = inflater.inflate(R.layout.list_row_presensi_qr_organizer, null);

        PresensiQrOrganizerListObject schedule = schedules.get(position);
        ((TextView) convertView.findViewById(R.id.nameOrLis)).setText(schedule.getName());
        ((TextView) convertView.findViewById(R.id.roomOrLis)).setText(schedule.getRoom());
        ((TextView) convertView.findViewById(R.id.explanationOrLis)).setText(schedule.getExplanation());
        ((TextView) convertView.findViewById(R.id.start)).setText(schedule.getStart());
        ((TextView) convertView.findViewById(R.id.end)).setText(schedule.getEnd());
        ((TextView) convertView.findViewById(R.id.type)).setText(schedule.getType());
        ((TextView) convertView.findViewById(R.id.name)).setText(schedule.getName());
        ((TextView) convertView.findViewById(R.id.user)).setText(schedule.getUser());
        ((TextView) convertView.findViewById(R.id.total)).setText(schedule.getTotal());
        ((TextView) convertView.findViewById(R.id.event)).setText(schedule.getEvent());
        ((TextView) convertView.findViewById(R.id.identity)).setText(schedule.getIdentity());
        ((TextView) convertView.findViewById(R.id.creator)).setText(schedule.getCreator());
        ((TextView) convertView.findViewById(R.id.organizer)).setText(schedule.getOrganizer());
        ((TextView) convertView.findViewById(R.id.latitude)).setText(schedule.getLatitude());
        ((TextView) convertView.findViewById(R.id.longitude)).setText(schedule.getLongitude());
        ((TextView) convertView.findViewById(R.id.radius)).setText(schedule.getRadius());

        return convertView;
    }
}
