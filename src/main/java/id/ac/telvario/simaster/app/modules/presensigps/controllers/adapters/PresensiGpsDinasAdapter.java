/*
 * Binds a list of duty entries from the server to RecyclerView rows, one row for each element in
 * list order. The row layout and its holder are shared with PresensiGpsDinasListAdapter, which
 * shows the entry that is stored on the device and not yet sent.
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
import id.ac.telvario.simaster.app.modules.presensigps.models.objects.PresensiGpsDinasListObject;

import java.util.List;

/**
 * Rows of the duty (dinas) attendance list: time, status and the server's comment.
 */
public class PresensiGpsDinasAdapter extends RecyclerView.Adapter<PresensiGpsDinasAdapter.ViewHolder> {
    private Context context;
    /**
     * The list is kept by reference, not copied, so the caller's later changes show once the
     * adapter is notified.
     */
    private List<PresensiGpsDinasListObject> list;

    public PresensiGpsDinasAdapter(Context context, List<PresensiGpsDinasListObject> list) {
        this.context = context;
        this.list = list;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated against the parent with attachToRoot false: RecyclerView attaches the row
        // itself, while the parent still supplies the layout parameters.
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.list_row_presensi_gps_dinas, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.time.setText(list.get(position).getTime());
        holder.status.setText(list.get(position).getStatus());
        // Here the comment slot shows the server's comment; PresensiGpsDinasListAdapter puts
        // coordinates in the same view.
        holder.coment.setText(list.get(position).getComent());
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Shared with PresensiGpsDinasListAdapter, which shows the stored entry in the same row.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView time, status, coment;

        ViewHolder(View itemView) {
            super(itemView);
            time = itemView.findViewById(R.id.rowTime);
            status = itemView.findViewById(R.id.rowStatus);
            coment = itemView.findViewById(R.id.rowComment);
        }
    }
}
