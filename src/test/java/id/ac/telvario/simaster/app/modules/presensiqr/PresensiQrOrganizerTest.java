/*
 * Walks the organizer's QR attendance flow against the stub server. The flow opens the organizer
 * list from the attendance tab, checks the schedule rows, and opens the scan screen for the second
 * schedule. It then delivers a scanned participant code, checks the on-screen message, the toast
 * and the server record, and goes back to the list. Each step reads whichever fragment is current
 * at that moment, so the steps depend on running in this order.
 */
package id.ac.telvario.simaster.app.modules.presensiqr;

import static id.ac.telvario.simaster.app.modules.presensi.PresensiScreen.current;
import static id.ac.telvario.simaster.app.modules.presensi.PresensiScreen.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import id.ac.telvario.simaster.R;
import id.ac.telvario.simaster.app.Await;
import id.ac.telvario.simaster.app.modules.presensi.PresensiScreen;
import id.ac.telvario.simaster.app.modules.presensiqr.views.fragments.PresensiQrOrganizerListFragment;
import id.ac.telvario.simaster.app.modules.presensiqr.views.fragments.PresensiQrOrganizerScanFragment;
import id.ac.telvario.simaster.app.views.activities.MainActivity;
import id.ac.telvario.simaster.stubs.AttendanceServer;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PresensiQrOrganizerTest {

    @Before
    public void server() {
        AttendanceServer.start().reset();
    }

    /** The organizer lists the server's schedules, scans a participant for one, and goes back. */
    @Test
    public void organizerScansParticipantForChosenSchedule() {
        MainActivity activity = PresensiScreen.main();
        PresensiScreen.click(PresensiScreen.presensiTab(activity), 0);
        // Rows are read only after the list request has been answered.
        PresensiScreen.awaitLoaded();
        View listScreen = current(activity).getView();
        ListView schedules = listScreen.findViewById(R.id.listPresensiQrOrganizerlist);
        assertEquals(View.VISIBLE, schedules.getVisibility());
        // Once schedules are loaded, the empty-list placeholder is hidden.
        assertEquals(View.GONE, listScreen.findViewById(R.id.textViewOrganizerList).getVisibility());
        assertEquals(List.of("Kuliah Jaringan Komputer", "Seminar Keamanan Siber"),
                PresensiScreen.rows(schedules, R.id.nameOrLis));

        // Row 1 is the second schedule, and the record asserted below names EV-1002 for it.
        PresensiScreen.click(schedules, 1);
        Fragment scan = current(activity);
        assertTrue(scan instanceof PresensiQrOrganizerScanFragment);
        assertEquals("Seminar Keamanan Siber", text(scan, R.id.scanName));
        // The detail text puts one field per line, in the order shown here.
        assertEquals("Seminar\nAuditorium Perpustakaan\n2026-12-14 13:00 - 2026-12-14 15:00\n"
                + "Seminar terbuka untuk mahasiswa\nSiti Rahmawati, M.Kom. (120)", text(scan, R.id.scanDetail));

        scan.getView().findViewById(R.id.buttonScan).performClick();
        // The scan result is delivered through the hosting MainActivity, not through the fragment.
        PresensiScreen.deliverScan(activity, Activity.RESULT_OK, "NIM-2201");
        // The answer comes back asynchronously, so the test waits until the message view is filled
        // before comparing it.
        Await.until(() -> !text(scan, R.id.scanMessage).isEmpty());
        assertEquals("Peserta NIM-2201 tercatat hadir", text(scan, R.id.scanMessage));
        assertEquals("Peserta NIM-2201 tercatat hadir", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("EV-1002|NIM-2201|penyelenggara"), AttendanceServer.start().scans());

        activity.onBackPressed();
        PresensiScreen.idle();
        assertTrue(current(activity) instanceof PresensiQrOrganizerListFragment);
        // Back on the list, its request is let finish before the test ends.
        PresensiScreen.awaitLoaded();
    }
}
