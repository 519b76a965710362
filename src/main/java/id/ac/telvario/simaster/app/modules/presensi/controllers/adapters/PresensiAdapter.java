/*
 * Feeds a list of PresensiObject items to a ListView, inflating list_row_presensi for each row and
 * filling its icon and name text. The adapter keeps the caller's list itself, so changes made to
 * that list appear after notifyDataSetChanged.
 */
package id.ac.telvario.simaster.app.modules.presensi.controllers.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mikepenz.iconics.view.IconicsTextView;

import id.ac.telvario.simaster.R;
import id.ac.telvario.simaster.app.modules.presensi.models.objects.PresensiObject;

import java.util.ArrayList;

public class PresensiAdapter extends BaseAdapter {

    private Activity activity;
    private LayoutInflater inflater;
    private ArrayList<PresensiObject> presensis;

    public PresensiAdapter(Activity activity, ArrayList<PresensiObject> presensis) {
        this.activity = activity;
        this.presensis = presensis;
    }

    @Override
    public int getCount() {
        return presensis.size();
    }

    @Override
    public Object getItem(int location) {
        // Throws IndexOutOfBoundsException for a location outside 0..getCount()-1.
        return presensis.get(location);
    }

    @Override
    public long getItemId(int position) {
        // The row id is just the position, so ids are not stable if the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // The inflater is looked up only once, on the first getView call, and reused for every
        // later row.
        if (inflater == null)
            inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A recycled row is reused as it is and only its texts are replaced; a new row is inflated
        // with no parent, so the root layout params of list_row_presensi are not applied.
        if (convertView == null)
            convertView = inflater.inflate(R.layout.list_row_presensi, null);

        IconicsTextView iconPresensi = convertView
                .findViewById(R.id.iconPresensi);
        TextView namePresensi = convertView
                .findViewById(R.id.namePresensi);

        // The icon is an Iconics token such as "{faw-qrcode}" that IconicsTextView draws as a font
        // icon instead of plain text.
        iconPresensi.setText(presensis.get(position).getIcon());
        namePresensi.setText(presensis.get(position).getName());

        return convertView;
    }
}
