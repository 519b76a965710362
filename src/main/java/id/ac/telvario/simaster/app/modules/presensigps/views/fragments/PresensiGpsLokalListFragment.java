/*
 * Shows the user's own attendance records (type "0") for a date range and checks the user's point
 * with the server before opening the map. onCreateView binds the views, sets the range to today
 * and registers with MainActivity for filter changes. onResume, swipe refresh and onFilterChange
 * ask PresensiGpsLokalListPresenter for records, which come back sorted into callbacks that switch
 * the list, progress and two empty views. Tapping takePresence calls
 * PresensiGpsPointPresenter.cekPointUser: success opens the map with tag "presensi", failure shows
 * a blocking dialog with the server's message, and no connection shows a toast. The Realm opened
 * in onCreateView is closed in onDestroyView.
 */
package id.ac.telvario.simaster.app.modules.presensigps.views.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import id.ac.telvario.simaster.R;
import id.ac.telvario.simaster.app.modules.presensigps.controllers.adapters.PresensiGpsLokalAdapter;
import id.ac.telvario.simaster.app.modules.presensigps.controllers.presenters.PresensiGpsLokalListPresenter;
import id.ac.telvario.simaster.app.modules.presensigps.controllers.presenters.PresensiGpsPointPresenter;
import id.ac.telvario.simaster.app.modules.presensigps.models.objects.PresensiGpsLokalListObject;
import id.ac.telvario.simaster.app.modules.presensigps.views.activities.PresensiGpsMapActivity;
import id.ac.telvario.simaster.app.modules.presensigps.views.interfaces.PresensiGpsLokalListInterface;
import id.ac.telvario.simaster.app.views.activities.MainActivity;

import io.realm.Realm;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;

public class PresensiGpsLokalListFragment extends Fragment implements PresensiGpsLokalListInterface {

    RecyclerView rvAttendance;
    ProgressBar progressBar;
    FrameLayout takePresence;
    /**
     * tEmpty is shown by onFailed; tEmptyToday by onFailedListToday and onNokonek. Success hides
     * both.
     */
    TextView tEmpty, tEmptyToday;
    String startdate;
    String enddate;
    String username;
    Realm realm;
    PresensiGpsLokalListPresenter presensiGpsLokalListPresenter;
    PresensiGpsLokalAdapter adapter;
    SwipeRefreshLayout swipeRefreshLayout;

    public PresensiGpsLokalListFragment() {

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        realm = Realm.getDefaultInstance();
        View rootView = inflater.inflate(R.layout.fragment_presensi_gps_lokal, container, false);
        rvAttendance = rootView.findViewById(R.id.rvAttendance);
        takePresence = rootView.findViewById(R.id.takePresence);
        tEmpty = rootView.findViewById(R.id.emptyList);
        tEmptyToday = rootView.findViewById(R.id.emptyListToday);
        progressBar = rootView.findViewById(R.id.progressBar);
        swipeRefreshLayout = rootView.findViewById(R.id.swipelist);
        takePresence.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new point presenter is made on each tap. Repeated taps start separate checks,
                // and each successful one opens its own map screen.
                PresensiGpsPointPresenter presensiGpsPointPresenter = new PresensiGpsPointPresenter(getContext());
                // The map opens only after the server accepts the user's point; there is no local
                // connectivity check as in the dinas list.
                presensiGpsPointPresenter.cekPointUser("https://portal.example/services/presensigps/checkpoints", username, new PresensiGpsPointPresenter.CheckUserPointCallback() {
                    @Override
                    public void onSuccess() {
                        // The answer may arrive after the user left the list (fragment detached).
                        if (getContext() == null) return;
                        Intent mapsIntent = new Intent(getContext(), PresensiGpsMapActivity.class);
                        mapsIntent.putExtra("tag","presensi");
                        startActivity(mapsIntent);

                    }

                    @Override
                    public void onFailed(String message) {
                        if (getContext() == null) return;
                        // The null check above means requireNonNull cannot throw here; the dialog
                        // needs a context from an attached fragment.
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Objects.requireNonNull(getContext()));

                        alertDialogBuilder.setTitle(getResources().getString(R.string.title_dialog_peringatan));

                        // Not cancelable, so back or an outside tap does not close the dialog;
                        // only OK dismisses it.
                        alertDialogBuilder.setMessage(message)
                                .setCancelable(false)
                                .setPositiveButton("OK",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.dismiss();
                                            }
                                        });

                        AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.show();
                    }

                    @Override
                    public void onNoKonek() {
                        // A toast only; the list and empty views stay as they are.
                        Toast.makeText(getContext(), getResources().getString(R.string.info_device_offline), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        rvAttendance.setLayoutManager(layoutManager);
        // Both ends start at today's date as yyyy-MM-dd, so the first load covers a single day.
        Date currentTime = Calendar.getInstance().getTime();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        startdate = sdf.format(currentTime);
        enddate = startdate;
        ((MainActivity) Objects.requireNonNull(getActivity())).setListenerPresensi(this);
        presensiGpsLokalListPresenter = new PresensiGpsLokalListPresenter(getContext(), this);

        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorPrimary));
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A one-second delay, then a refresh for the dates set at creation or the range
                // last chosen through onFilterChange. The "0" type separates these records from
                // the dinas list.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The presenter call runs on the main thread after the one-second post.
                        presensiGpsLokalListPresenter.getPresensi("https://portal.example/services/presensigps/data_presensi", username, startdate, enddate,"0");

                    }
                }, 1000);

            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to the fragment, including back from the map screen, so a record
        // just taken appears after the reload.
        progressBar.setVisibility(View.VISIBLE);
        tEmpty.setVisibility(View.INVISIBLE);
        // mulai memanggil presenter presensi
        presensiGpsLokalListPresenter.getPresensi("https://portal.example/services/presensigps/data_presensi", username, startdate, enddate,"0");
    }

    @Override
    public void onBegin() {

        progressBar.setVisibility(View.VISIBLE);
        tEmpty.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onSuccess(List<PresensiGpsLokalListObject> list) {
        Collections.sort(list, new Comparator<PresensiGpsLokalListObject>() {
            public int compare(final PresensiGpsLokalListObject object1, final PresensiGpsLokalListObject object2) {

                // mengambil list object dari response API ( descending )
                if(object1.getTime() != null && object2.getTime() != null){
                    // If either time is null, the pair compares as equal and the stable sort keeps
                    // its input order.
                    return object2.getTime().compareTo(object1.getTime());
                }else{
                    return 0;
                }
            }
        });

        // A new adapter replaces the previous one on each success.
        adapter = new PresensiGpsLokalAdapter(getContext(), list);
        adapter.notifyDataSetChanged();
        rvAttendance.setAdapter(adapter);
        rvAttendance.setVisibility(View.VISIBLE);
        tEmpty.setVisibility(View.GONE);
        // Both empty views are hidden so neither message stays over a filled list.
        tEmptyToday.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onFailed(String message) {
        // tEmptyToday is hidden here so that only one empty message shows at a time.
        rvAttendance.setVisibility(View.GONE);
        tEmptyToday.setVisibility(View.GONE);
        tEmpty.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onFailedListToday(String message) {

        // tEmpty keeps its state, which is INVISIBLE after onBegin or onResume, so only the today
        // message and the toast appear.
        rvAttendance.setVisibility(View.GONE);
        tEmptyToday.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        swipeRefreshLayout.setRefreshing(false);
        // The answer may arrive after the user left the list (fragment detached, no context).
        if (getContext() != null) {
            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onFilterChange(String newStartDate, String newEndDate) {
        // The stored range is used by later resumes and refreshes instead of today.
        startdate = newStartDate;
        enddate = newEndDate;
        presensiGpsLokalListPresenter.getPresensi("https://portal.example/services/presensigps/data_presensi", username, newStartDate, newEndDate,"0");
    }

    @Override
    public void onNokonek() {

        // Offline also uses the today empty view, and the list keeps its current visibility.
        tEmptyToday.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        swipeRefreshLayout.setRefreshing(false);
        Toast.makeText(getContext(), getResources().getString(R.string.info_device_offline), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onDestroyView() {
        // Closes the instance opened in onCreateView, so each view creation and destruction pair
        // opens and closes one Realm.
        realm.close();
        super.onDestroyView();
    }
}
