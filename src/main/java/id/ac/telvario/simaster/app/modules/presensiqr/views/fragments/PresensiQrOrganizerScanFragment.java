package id.ac.telvario.simaster.app.modules.presensiqr.views.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import id.ac.telvario.simaster.R;
import id.ac.telvario.simaster.app.modules.presensiqr.controllers.presenters.PresensiQrScanPresenter;
import id.ac.telvario.simaster.app.views.interfaces.OnReturn;

import java.util.Objects;

/**
 * The organizer's scan screen for one schedule: each participant's QR code scanned here is
 * recorded for the schedule's event.
 */
public class PresensiQrOrganizerScanFragment extends Fragment implements OnReturn, PresensiQrScanPresenter.ScanCallback {

    private String event, type, identity, organizer, creator, name, start, end, user, room,
            explanation, total, latitude, longitude, radius;
    private TextView scanMessage;

    public PresensiQrOrganizerScanFragment(String event, String type, String identity, String organizer,
                                           String creator, String name, String start, String end,
                                           String user, String room, String explanation, String total,
                                           String latitude, String longitude, String radius) {
        this.event = event;
        this.type = type;
        this.identity = identity;
        this.organizer = organizer;
        this.creator = creator;
        this.name = name;
        this.start = start;
        this.end = end;
        this.user = user;
        this.room = room;
        this.explanation = explanation;
        this.total = total;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_presensi_qr_organizer_scan, container, false);
        ((TextView) rootView.findViewById(R.id.scanName)).setText(name);
        ((TextView) rootView.findViewById(R.id.scanDetail)).setText(
                type + "\n" + room + "\n" + start + " - " + end + "\n" + explanation + "\n" + user + " (" + total + ")");
        scanMessage = rootView.findViewById(R.id.scanMessage);
        rootView.findViewById(R.id.buttonScan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentIntegrator.forSupportFragment(PresensiQrOrganizerScanFragment.this)
                        .setPrompt(getString(R.string.info_scan_prompt))
                        .setOrientationLocked(false)
                        .initiateScan();
            }
        });
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null && result.getContents() != null) {
            new PresensiQrScanPresenter(getActivity(), this).scan(result.getContents(), event, identity, "penyelenggara");
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onSuccess(String message) {
        showMessage(message);
    }

    @Override
    public void onFailed(String message) {
        showMessage(message);
    }

    private void showMessage(String message) {
        scanMessage.setText(message);
        if (getActivity() != null) {
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onReturn() {
        Objects.requireNonNull(getActivity()).getSupportFragmentManager().beginTransaction()
                .replace(R.id.frame_container, new PresensiQrOrganizerListFragment()).commit();
    }
}
