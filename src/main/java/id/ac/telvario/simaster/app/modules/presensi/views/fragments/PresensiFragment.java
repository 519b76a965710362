/*
 * Shows a fixed menu of four attendance methods and, when one is tapped, takes the user to the
 * matching screen. Rows are built in onCreateView, handed to PresensiAdapter and dispatched in the
 * click listener by the name text shown in the row, so each row name must equal its switch case
 * exactly. Two choices replace the content of frame_container with another fragment, one starts
 * the QR scan activity, and "Kode" opens a WebviewFragment whose URL carries the bearer and group
 * menu read from Pref, then changes MainActivity's navigation and frames. onReturn restarts
 * MainActivity and finishes the current activity.
 */
package id.ac.telvario.simaster.app.modules.presensi.views.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import id.ac.telvario.simaster.R;
import id.ac.telvario.simaster.app.models.sessions.Pref;
import id.ac.telvario.simaster.app.modules.presensi.controllers.adapters.PresensiAdapter;
import id.ac.telvario.simaster.app.modules.presensi.models.objects.PresensiObject;
import id.ac.telvario.simaster.app.modules.presensigps.views.fragments.PresensiGpsTabFragment;
import id.ac.telvario.simaster.app.modules.presensiqr.views.activities.PresensiQrEntrantScanActivity;
import id.ac.telvario.simaster.app.modules.presensiqr.views.fragments.PresensiQrOrganizerListFragment;
import id.ac.telvario.simaster.app.views.activities.MainActivity;
import id.ac.telvario.simaster.app.views.fragments.WebviewFragment;
import id.ac.telvario.simaster.app.views.interfaces.OnReturn;

import java.util.ArrayList;
import java.util.Objects;

public class PresensiFragment extends Fragment implements OnReturn {

    Pref pref;
    private PresensiAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_presensi,
                container, false);

        // Pref is used only by the "Kode" branch, which reads the stored bearer and group menu
        // from it.
        pref = new Pref(getActivity());
        super.onCreate(savedInstanceState);



        // The order of the adds below sets the row order on screen, while each name also acts as
        // the key the click listener matches on.
        ArrayList<PresensiObject> presensiList = new ArrayList<>();

        PresensiObject presensiObject;

        presensiObject = new PresensiObject();
        presensiObject.setIcon("{faw-qrcode}");
        presensiObject.setName("QR - Penyelenggara/Pengajar");

        presensiList.add(presensiObject);
        presensiObject = new PresensiObject();
        presensiObject.setIcon("{faw-qrcode}");
        presensiObject.setName("QR - Peserta/Mahasiswa");

        presensiList.add(presensiObject);

        presensiObject = new PresensiObject();
        presensiObject.setIcon("{faw-map_marker}");
        presensiObject.setName("GPS");

        presensiList.add(presensiObject);

        presensiObject = new PresensiObject();
        presensiObject.setIcon("{faw-code}");
        presensiObject.setName("Kode");

        presensiList.add(presensiObject);

        adapter = new PresensiAdapter(getActivity(), presensiList);

        ListView listPresensi = rootView
                .findViewById(R.id.listPresensi);
        listPresensi.setAdapter(adapter);

        listPresensi.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TextView namePresensi =
                        view.findViewById(R.id.namePresensi);

                // The action is chosen from the text of the clicked row's view rather than from
                // the list item, so renaming a row without changing its case sends that tap to the
                // default toast.
                String doPresensi = namePresensi.getText().toString();

                switch (doPresensi) {
                    case "QR - Penyelenggara/Pengajar":
                        // requireNonNull throws if the fragment is no longer attached when the
                        // click arrives; replace removes this fragment from frame_container.
                        Objects.requireNonNull(getActivity()).getSupportFragmentManager()
                                .beginTransaction()
                                .replace(R.id.frame_container, new PresensiQrOrganizerListFragment())
                                .commit();
                        break;
                    case "QR - Peserta/Mahasiswa":
                        Intent intent = new Intent(getContext(), PresensiQrEntrantScanActivity.class);
                        // The "tag" extra with value "peserta" is passed to
                        // PresensiQrEntrantScanActivity; this fragment stays in place underneath
                        // it.
                        intent.putExtra("tag", "peserta");
                        startActivity(intent);
                        break;
                    case "GPS":
                        Objects.requireNonNull(getActivity()).getSupportFragmentManager()
                                .beginTransaction()
                                .replace(R.id.frame_container,new PresensiGpsTabFragment())
                                .commit();
                        break;
                    case "Kode":
                        // The query is built by plain concatenation without URL encoding, so the
                        // bearer and group menu go in exactly as stored, or as empty values if
                        // they were never set; menu is always 273.
                        String url = "https://portal.example/services/portal/ongoing?" +
                                "sesId=" + pref.getBearer() +
                                "&groupMenu=" + pref.getGroupMenu() +
                                "&menu=" + 273;
                        Fragment fragment = WebviewFragment.newInstance(url);
                        getActivity().getSupportFragmentManager()
                                .beginTransaction()
                                .replace(R.id.frame_container, fragment).commit();
                        ((MainActivity) getActivity()).bottomNavigationView.setSelectedItemId(R.id.menu_main_menu);
                        ((MainActivity) getActivity()).result.closeDrawer();
                        ((MainActivity) getActivity()).frameMain.setVisibility(View.VISIBLE);
                        ((MainActivity) getActivity()).frameMenu.setVisibility(View.INVISIBLE);
                        break;
                    // Only reached when a row name matches no case; with the four rows built above
                    // every name matches, so this toast appears only if a row is added or renamed.
                    default:
                        Toast.makeText(getActivity(),
                                "Presensi " + doPresensi + "  belum tersedia", Toast.LENGTH_SHORT).show();
                        break;
                }

                adapter.notifyDataSetChanged();
            }
        });

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onReturn() {
        // A new MainActivity is started before the host is finished, so the user ends up on a
        // fresh main screen instead of going back to the one underneath.
        startActivity(new Intent(getActivity(), MainActivity.class));
        getActivity().finish();
    }
}
