/*
 * Shows the user's "dinas" attendance records for a date range, next to a locally stored record.
 * onCreateView binds the views, sets the range to today, registers with MainActivity for filter
 * changes, and fills rvLokalPd from the first PresensiGpsDinasRealm record if there is one.
 * onResume, swipe refresh and onFilterChange then ask PresensiGpsDinasListPresenter for type "1"
 * records. The presenter answers through the interface callbacks, which sort the list and switch
 * the progress bar, empty text and refresh spinner. The Realm opened in onCreateView is closed in
 * onDestroyView.
 */
package id.ac.telvario.simaster.app.modules.presensigps.views.fragments;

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

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import id.ac.telvario.simaster.R;
import id.ac.telvario.simaster.app.controllers.Device;
import id.ac.telvario.simaster.app.modules.presensigps.controllers.adapters.PresensiGpsDinasAdapter;
import id.ac.telvario.simaster.app.modules.presensigps.controllers.adapters.PresensiGpsDinasListAdapter;
import id.ac.telvario.simaster.app.modules.presensigps.controllers.presenters.PresensiGpsDinasListPresenter;
import id.ac.telvario.simaster.app.modules.presensigps.models.objects.PresensiGpsDinasListObject;
import id.ac.telvario.simaster.app.modules.presensigps.models.realm.PresensiGpsDinasRealm;
import id.ac.telvario.simaster.app.modules.presensigps.views.activities.PresensiGpsMapActivity;
import id.ac.telvario.simaster.app.modules.presensigps.views.interfaces.PresensiGpsDinasListInterface;
import id.ac.telvario.simaster.app.views.activities.MainActivity;

import io.realm.Realm;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;

public class PresensiGpsDinasListFragment extends Fragment implements PresensiGpsDinasListInterface {

    RecyclerView rvPd;
    ProgressBar progressBarPd;
    FrameLayout takePresence;
    TextView tEmpty;
    RecyclerView rvLokalPd;
    /**
     * With enddate, holds the range used by onResume and swipe refresh; onFilterChange replaces
     * both.
     */
    String startdate;
    String enddate;
    String username;
    Realm realm;
    PresensiGpsDinasListPresenter presensiGpsDinasListPresenter;
    PresensiGpsDinasAdapter adapter;
    SwipeRefreshLayout swipeRefreshLayoutPd;
    /**
     * Used only to check connectivity before opening the map.
     */
    Device device;

    public PresensiGpsDinasListFragment() {

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        realm = Realm.getDefaultInstance();
        View rootView = inflater.inflate(R.layout.fragment_presensi_gps_dinas, container, false);
        rvPd = rootView.findViewById(R.id.rvPd);
        takePresence = rootView.findViewById(R.id.takePresencePd);
        tEmpty = rootView.findViewById(R.id.emptyListPd);
        progressBarPd = rootView.findViewById(R.id.progressBarPd);
        rvLokalPd = rootView.findViewById(R.id.rvLokalPd);
        swipeRefreshLayoutPd = rootView.findViewById(R.id.swipepd);
        device = new Device(getActivity());

        takePresence.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The map opens only while the device is connected; otherwise only a toast shows.
                // The extra "tag" is "dinas" here and "presensi" in the lokal list.
                if (device.isConnected()) {
                    Intent mapsIntent = new Intent(getContext() ,PresensiGpsMapActivity.class);
                    mapsIntent.putExtra("tag","dinas");
                    startActivity(mapsIntent);
                }else{
                    Toast.makeText(getContext(),getResources().getString(R.string.info_device_offline),Toast.LENGTH_LONG).show();
                }
            }
        });

        LinearLayoutManager layoutManagerPd = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        rvPd.setLayoutManager(layoutManagerPd);
        LinearLayoutManager layoutManagerLocalPd = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        rvLokalPd.setLayoutManager(layoutManagerLocalPd);
        // Both ends of the range are today's date as yyyy-MM-dd, so the first load covers a single
        // day.
        Date currentTime = Calendar.getInstance().getTime();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        startdate = sdf.format(currentTime);
        enddate = startdate;
        ((MainActivity) Objects.requireNonNull(getActivity())).setListenerPd(this);
        presensiGpsDinasListPresenter = new PresensiGpsDinasListPresenter(getContext(), this);

//ini untuk memanggil data dari local data base sebelum request data
        PresensiGpsDinasRealm presensiGpsDinasRealm;
        // Only the first stored record is shown; with none stored, rvLokalPd keeps no adapter.
        presensiGpsDinasRealm = realm.where(PresensiGpsDinasRealm.class).findFirst();
        if (presensiGpsDinasRealm != null) {
            PresensiGpsDinasListAdapter presensiGpsDinasListAdapter = new PresensiGpsDinasListAdapter(getContext(), presensiGpsDinasRealm);
            rvLokalPd.setAdapter(presensiGpsDinasListAdapter);
        }
        swipeRefreshLayoutPd.setColorSchemeColors(getResources().getColor(R.color.colorPrimary));
        swipeRefreshLayoutPd.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The refresh waits one second before requesting and reuses the dates set in
                // onCreateView or the range last chosen through onFilterChange.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        presensiGpsDinasListPresenter.getPresensiPd("https://portal.example/services/presensigps/data_presensi", username, startdate, enddate,"1");
                    }
                }, 1000);

            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to the fragment, including coming back from the map screen, so the
        // list reloads each time with the current range.
        progressBarPd.setVisibility(View.VISIBLE);
        tEmpty.setVisibility(View.INVISIBLE);
        // mulai memanggil presenter presensi
        presensiGpsDinasListPresenter.getPresensiPd("https://portal.example/services/presensigps/data_presensi", username, startdate, enddate,"1");
    }

    @Override
    public void onBegin() {
        progressBarPd.setVisibility(View.VISIBLE);
        tEmpty.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onSuccess(List<PresensiGpsDinasListObject> list) {
        // Sorts in descending order of getTime. Collections.sort is stable, so a pair where either
        // time is null compares as equal and keeps its relative order.
        Collections.sort(list, new Comparator<PresensiGpsDinasListObject>() {
            public int compare(final PresensiGpsDinasListObject object1, final PresensiGpsDinasListObject object2) {
                if(object1.getTime() != null && object2.getTime() != null){
                    return object2.getTime().compareTo(object1.getTime());
                }else{
                    return 0;
                }
            }
        });
        // A new adapter is built on every success, replacing the previous one in rvPd.
        adapter = new PresensiGpsDinasAdapter(getContext(), list);
        adapter.notifyDataSetChanged();
        rvPd.setAdapter(adapter);
        rvPd.setVisibility(View.VISIBLE);
        tEmpty.setVisibility(View.GONE);
        progressBarPd.setVisibility(View.GONE);
        swipeRefreshLayoutPd.setRefreshing(false);
    }

    @Override
    public void onFailed(String message) {
        // Failure hides the list and shows the empty text, even if an earlier load had filled the
        // list.
        rvPd.setVisibility(View.GONE);
        tEmpty.setVisibility(View.VISIBLE);
        progressBarPd.setVisibility(View.GONE);
        swipeRefreshLayoutPd.setRefreshing(false);
        // The answer may arrive after the user left the list (fragment detached, no context).
        if (getContext() != null) {
            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onFilterChange(String newStartDate, String newEndDate) {
        // Storing the new range makes later resumes and refreshes use it instead of today.
        startdate = newStartDate;
        enddate = newEndDate;
        presensiGpsDinasListPresenter.getPresensiPd("https://portal.example/services/presensigps/data_presensi", username, newStartDate, newEndDate,"1");
    }

    @Override
    public void onNokonek() {
        tEmpty.setVisibility(View.VISIBLE);
        progressBarPd.setVisibility(View.GONE);
        swipeRefreshLayoutPd.setRefreshing(false);
        Toast.makeText(getContext(),getResources().getString(R.string.info_device_offline),Toast.LENGTH_SHORT).show();

    }

    @Override
    public void onDestroyView() {
        // Each onCreateView opens a Realm instance, and closing it here keeps opens and closes in
        // pairs across view recreation.
        realm.close();
        super.onDestroyView();
    }
}
