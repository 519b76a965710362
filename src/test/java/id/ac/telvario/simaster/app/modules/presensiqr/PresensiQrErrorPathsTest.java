/*
 * Exercises the failure paths of the QR attendance module in three tests. A scanned code the
 * server does not know is refused. The organizer list opened offline shows a placeholder and
 * starts no request. An error answer that arrives after the organizer list was left is dropped.
 * The last two tests pass ShadowPausedAsyncTask a list as its executor, so background tasks are
 * queued rather than run. The test then either checks that the list stayed empty or runs the
 * queued tasks by hand in a chosen order.
 */
package id.ac.telvario.simaster.app.modules.presensiqr;

import static id.ac.telvario.simaster.app.modules.presensi.PresensiScreen.current;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import id.ac.telvario.simaster.R;
import id.ac.telvario.simaster.app.Await;
import id.ac.telvario.simaster.app.modules.presensi.PresensiScreen;
import id.ac.telvario.simaster.app.modules.presensi.views.fragments.PresensiFragment;
import id.ac.telvario.simaster.app.modules.presensiqr.views.activities.PresensiQrEntrantScanActivity;
import id.ac.telvario.simaster.app.views.activities.MainActivity;
import id.ac.telvario.simaster.stubs.AttendanceServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The error paths the QR jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class PresensiQrErrorPathsTest {

    @Before
    public void server() {
        AttendanceServer.start().reset();
    }

    @Test
    public void unknownCodeShowsServerRefusal() {
        PresensiQrEntrantScanActivity activity = PresensiScreen.participantScanner();
        PresensiScreen.deliverScan(activity, Activity.RESULT_OK, "EV-9999");
        // On refusal the activity still finishes: the server's refusal text becomes the toast, and
        // nothing is recorded.
        Await.until(activity::isFinishing);
        assertEquals("Kode QR tidak dikenal", ShadowToast.getTextOfLatestToast());
        assertTrue(AttendanceServer.start().scans().isEmpty());
    }

    @Test
    public void offlineOrganizerListShowsPlaceholderWithoutRequest() {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Reporting a disconnected Wi-Fi network as the active network makes the device look
        // offline to the app.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        List<Runnable> requests = new ArrayList<>();
        // Queued tasks land in this list instead of running, so an empty list at the end shows the
        // organizer request was never started.
        ShadowPausedAsyncTask.overrideExecutor(requests::add);

        MainActivity activity = PresensiScreen.main();
        PresensiScreen.click(PresensiScreen.presensiTab(activity), 0);
        View screen = current(activity).getView();
        // The list stays hidden and the placeholder text takes its place, next to the offline
        // toast.
        assertEquals(View.GONE, screen.findViewById(R.id.listPresensiQrOrganizerlist).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.textViewOrganizerList).getVisibility());
        assertEquals("Perangkat tidak terhubung ke internet", ShadowToast.getTextOfLatestToast());
        assertTrue(requests.isEmpty());
    }

    @Test
    public void anErrorAnswerAfterTheOrganizerListWasLeftIsDropped() {
        List<Runnable> requests = new ArrayList<>();
        // Capturing the tasks lets the test run the organizer request only after the screen has
        // been left.
        ShadowPausedAsyncTask.overrideExecutor(requests::add);
        MainActivity activity = PresensiScreen.main();
        PresensiScreen.click(PresensiScreen.presensiTab(activity), 0);
        requests.remove(0).run(); // the token; its answer starts the organizer request
        PresensiScreen.idle();
        activity.onBackPressed(); // back to the attendance menu while that request runs
        PresensiScreen.idle();
        AttendanceServer.start().reset(); // the token is gone, so the server refuses the request
        // This runs the organizer request, which the reset server now refuses, so its error answer
        // arrives late.
        requests.remove(0).run();
        PresensiScreen.idle();
        // The attendance menu is still the current fragment, so the late error neither moved the
        // screen nor threw.
        assertTrue(current(activity) instanceof PresensiFragment);
    }
}
