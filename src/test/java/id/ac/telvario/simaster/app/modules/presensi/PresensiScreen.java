package id.ac.telvario.simaster.app.modules.presensi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import id.ac.telvario.simaster.R;
import id.ac.telvario.simaster.app.Await;
import id.ac.telvario.simaster.app.models.sessions.Pref;
import id.ac.telvario.simaster.app.modules.presensiqr.views.activities.PresensiQrEntrantScanActivity;
import id.ac.telvario.simaster.app.views.activities.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Drives the attendance screens the way a user reaches them from MainActivity. */
public final class PresensiScreen {
    public static final String SCAN = "com.google.zxing.client.android.SCAN";

    private PresensiScreen() {
    }

    /** MainActivity with a stored session. */
    public static MainActivity main() {
        session();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The stored session: bearer BR-1, group 7. */
    private static void session() {
        Pref pref = new Pref(RuntimeEnvironment.getApplication());
        pref.setBearer("BR-1");
        pref.setGroupMenu("7");
        pref.setName("Budi");
        pref.setGroup("Dosen");
        pref.setMenu("[]");
    }

    /** Selects the Presensi tab and returns the list it shows. */
    public static ListView presensiTab(MainActivity activity) {
        activity.bottomNavigationView.setSelectedItemId(R.id.menu_presensi);
        idle();
        return (ListView) current(activity).getView().findViewById(R.id.listPresensi);
    }

    public static Fragment current(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    /** Lays the list out and returns the text of view id in each row. */
    public static List<String> rows(ListView list, int id) {
        layOut(list);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    public static void click(ListView list, int position) {
        layOut(list);
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position,
                list.getItemIdAtPosition(position));
        idle();
    }

    private static void layOut(ListView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
    }

    public static String text(Fragment fragment, int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    /** Waits until the screen's loading dialog is gone, i.e. its requests have ended. */
    public static void awaitLoaded() {
        Await.until(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /** The participant's scan screen, started as the Presensi row starts it (tag "peserta"). */
    public static PresensiQrEntrantScanActivity participantScanner() {
        session();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PresensiQrEntrantScanActivity.class)
                .putExtra("tag", "peserta");
        return Robolectric.buildActivity(PresensiQrEntrantScanActivity.class, intent).setup().get();
    }

    /** Answers the scanner the activity started, as zxing's CaptureActivity would. */
    public static void deliverScan(Activity activity, int resultCode, String code) {
        ShadowActivity.IntentForResult scanner = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SCAN, scanner.intent.getAction());
        Intent data = code == null ? null : new Intent(SCAN).putExtra("SCAN_RESULT", code);
        shadowOf(activity).receiveResult(scanner.intent, resultCode, data);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
