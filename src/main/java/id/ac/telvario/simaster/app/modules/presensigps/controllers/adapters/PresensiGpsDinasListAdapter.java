/*
 * Shows the single duty entry read from the device store in the duty row layout. The row is marked
 * as not yet sent, and its coordinates take the place of a comment.
 */
package id.ac.telvario.simaster.app.modules.presensigps.controllers.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import id.ac.telvario.simaster.R;
import id.ac.telvario.simaster.app.modules.presensigps.models.realm.PresensiGpsDinasRealm;

/**
 * One row: the duty attendance entry stored on the device and not yet sent.
 */
public class PresensiGpsDinasListAdapter extends RecyclerView.Adapter<PresensiGpsDinasAdapter.ViewHolder> {
    private Context context;
    /**
     * The one stored entry that every bound row reads from.
     */
    private PresensiGpsDinasRealm presensiGpsDinasRealm;

    public PresensiGpsDinasListAdapter(Context context, PresensiGpsDinasRealm presensiGpsDinasRealm) {
        this.context = context;
        this.presensiGpsDinasRealm = presensiGpsDinasRealm;
    }

    @NonNull
    @Override
    public PresensiGpsDinasAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new PresensiGpsDinasAdapter.ViewHolder(LayoutInflater.from(context).inflate(R.layout.list_row_presensi_gps_dinas, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull PresensiGpsDinasAdapter.ViewHolder holder, int position) {
        holder.time.setText(presensiGpsDinasRealm.getPresenceTime());
        holder.status.setText(R.string.info_belum_terkirim);
        // Latitude and longitude are joined with a comma, so "-7.5" and "110.4" give "-7.5,
        // 110.4".
        holder.coment.setText(presensiGpsDinasRealm.getLatitude() + ", " + presensiGpsDinasRealm.getLongitude());
    }

    @Override
    public int getItemCount() {
        // There is always exactly one row whatever the entry holds, so the entry passed in must
        // not be null, because binding calls its getters.
        return 1;
    }
}
