/*
 * Checks the participant's QR attendance screen against the stub attendance server. A scan result
 * with RESULT_OK is sent to the server, answered with a toast, and finishes the activity. A scan
 * result with RESULT_CANCELED finishes the activity without a toast or a server record.
 */
package id.ac.telvario.simaster.app.modules.presensiqr;

import static id.ac.telvario.simaster.app.modules.presensi.PresensiScreen.deliverScan;
import static id.ac.telvario.simaster.app.modules.presensi.PresensiScreen.participantScanner;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import id.ac.telvario.simaster.app.Await;
import id.ac.telvario.simaster.app.modules.presensiqr.views.activities.PresensiQrEntrantScanActivity;
import id.ac.telvario.simaster.stubs.AttendanceServer;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PresensiQrEntrantScanActivityTest {

    @Before
    public void server() {
        // Resetting before each test keeps records from an earlier test out of the scans() lists
        // asserted below.
        AttendanceServer.start().reset();
    }

    /** The participant's scan of a schedule's event is recorded and answered; a cancelled scan just closes. */
    @Test
    public void participantScanIsRecordedAndCancelCloses() {
        PresensiQrEntrantScanActivity scanned = participantScanner();
        deliverScan(scanned, Activity.RESULT_OK, "EV-1001");
        // The server's answer arrives after deliverScan returns, so the test waits for the
        // activity to finish before it reads the toast.
        Await.until(scanned::isFinishing);
        assertEquals("Presensi Kuliah Jaringan Komputer berhasil dicatat", ShadowToast.getTextOfLatestToast());
        // There is exactly one record, and it begins with the scanned code, so the scan reached
        // the server once.
        assertEquals(List.of("EV-1001|BR-1|peserta"), AttendanceServer.start().scans());

        PresensiQrEntrantScanActivity cancelled = participantScanner();
        deliverScan(cancelled, Activity.RESULT_CANCELED, null);
        // The cancel path finishes at once, so no wait is needed here.
        assertTrue(cancelled.isFinishing());
        // The counts stay at 1, so the cancelled scan added nothing to the toast and record left
        // by the first scan.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(1, AttendanceServer.start().scans().size());
    }
}
