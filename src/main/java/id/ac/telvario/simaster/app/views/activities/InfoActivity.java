package id.ac.telvario.simaster.app.views.activities;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import id.ac.telvario.simaster.R;

/**
 * Shows one message, whose string id comes in the "INFO" extra (e.g. a device without WebView).
 */
public class InfoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        ((TextView) findViewById(R.id.info)).setText(getIntent().getIntExtra("INFO", R.string.info_unsupport));
    }
}
