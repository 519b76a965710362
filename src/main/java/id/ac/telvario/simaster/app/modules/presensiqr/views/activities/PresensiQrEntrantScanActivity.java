package id.ac.telvario.simaster.app.modules.presensiqr.views.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import id.ac.telvario.simaster.R;
import id.ac.telvario.simaster.app.modules.presensiqr.controllers.presenters.PresensiQrScanPresenter;

/**
 * The participant's QR attendance: opens the scanner at once and records the scanned code with
 * the "tag" extra; closes after the server's answer or a cancelled scan.
 */
public class PresensiQrEntrantScanActivity extends AppCompatActivity implements PresensiQrScanPresenter.ScanCallback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new IntentIntegrator(this)
                .setPrompt(getString(R.string.info_scan_prompt))
                .setOrientationLocked(false)
                .initiateScan();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result == null) {
            super.onActivityResult(requestCode, resultCode, data);
        } else if (result.getContents() == null) {
            finish();
        } else {
            new PresensiQrScanPresenter(this, this).scan(result.getContents(), "", "", getIntent().getStringExtra("tag"));
        }
    }

    @Override
    public void onSuccess(String message) {
        showAndClose(message);
    }

    @Override
    public void onFailed(String message) {
        showAndClose(message);
    }

    private void showAndClose(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        finish();
    }
}
