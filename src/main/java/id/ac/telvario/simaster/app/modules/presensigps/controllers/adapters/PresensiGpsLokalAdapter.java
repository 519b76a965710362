/*
 * Binds a list of regular entries to RecyclerView rows that show each entry's time and area name
 * in list order, using its own holder and the lokal row layout.
 */
package id.ac.telvario.simaster.app.modules.presensigps.controllers.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import id.ac.telvario.simaster.R;
import id.ac.telvario.simaster.app.modules.presensigps.models.objects.PresensiGpsLokalListObject;

import java.util.List;

/**
 * Rows of the regular (lokal) attendance list: time and area.
 */
public class PresensiGpsLokalAdapter extends RecyclerView.Adapter<PresensiGpsLokalAdapter.ViewHolder> {
    private Context context;
    /**
     * Kept by reference; the adapter never changes it, and its size is the row count.
     */
    private List<PresensiGpsLokalListObject> list;

    public PresensiGpsLokalAdapter(Context context, List<PresensiGpsLokalListObject> list) {
        this.context = context;
        this.list = list;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.list_row_presensi_gps_lokal, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.time.setText(list.get(position).getTime());
        // Both values are set on every bind, so a recycled holder never keeps the area of an
        // earlier row.
        holder.areaName.setText(list.get(position).getAreaName());
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Looks up the two TextViews once per inflated row, so binding does no view searches.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView time, areaName;

        ViewHolder(View itemView) {
            super(itemView);
            time = itemView.findViewById(R.id.rowTime);
            areaName = itemView.findViewById(R.id.rowAreaName);
        }
    }
}
