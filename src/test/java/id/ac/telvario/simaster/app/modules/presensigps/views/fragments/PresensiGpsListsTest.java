/*
 * Checks the regular (lokal) and duty (dinas) lists in MainActivity's GPS tabs against
 * AttendanceServer. Entries are seeded through the real insert presenters with postLokal and
 * postDinas, each of which blocks until the presenter reports success and fails the test on any
 * other answer. Shifting the server's clock offset dates a regular entry in the past, because its
 * time comes from the server. The tests cover today's rows, date filtering, empty states, offline
 * toasts, a refused token and answers that arrive after the tabs are left. Held requests let a
 * test order the background calls against user actions.
 */
package id.ac.telvario.simaster.app.modules.presensigps.views.fragments;

import static id.ac.telvario.simaster.app.modules.presensigps.GpsTestSupport.day;
import static id.ac.telvario.simaster.app.modules.presensigps.GpsTestSupport.filter;
import static id.ac.telvario.simaster.app.modules.presensigps.GpsTestSupport.idle;
import static id.ac.telvario.simaster.app.modules.presensigps.GpsTestSupport.rows;
import static id.ac.telvario.simaster.app.modules.presensigps.GpsTestSupport.showTab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import id.ac.telvario.simaster.R;
import id.ac.telvario.simaster.app.Await;
import id.ac.telvario.simaster.app.modules.presensi.views.fragments.PresensiFragment;
import id.ac.telvario.simaster.app.modules.presensigps.GpsTestSupport;
import id.ac.telvario.simaster.app.modules.presensigps.controllers.presenters.PresensiGpsDinasInsertPresenter;
import id.ac.telvario.simaster.app.modules.presensigps.controllers.presenters.PresensiGpsLokalInsertPresenter;
import id.ac.telvario.simaster.app.modules.presensigps.views.interfaces.PresensiGpsDinasInsertInterface;
import id.ac.telvario.simaster.app.modules.presensigps.views.interfaces.PresensiGpsLokalInsertInterface;
import id.ac.telvario.simaster.app.views.activities.MainActivity;
import id.ac.telvario.simaster.stubs.AttendanceServer;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The regular (lokal) and duty (dinas) GPS attendance tabs of MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class PresensiGpsListsTest {
    /**
     * Toast text expected from both lists and both take-presence buttons while the device is
     * offline.
     */
    private static final String OFFLINE = "Perangkat tidak terhubung ke internet";
    private GpsTestSupport gps;

    @Before
    public void setUp() throws Exception {
        gps = GpsTestSupport.begin();
    }

    @After
    public void tearDown() throws Exception {
        gps.end();
    }

    private static int shown(MainActivity main, int id) {
        // Returns View.VISIBLE, View.INVISIBLE or View.GONE for the given view in the activity.
        return main.findViewById(id).getVisibility();
    }

    @Test
    public void tabsShowTodaysEntriesAndTheFilterAsksForTheChosenRange() {
        ActivityController<MainActivity> controller = gps.openGpsTabs();
        MainActivity main = controller.get();
        String old = day(-3);
        postLokal(main, "CP-01", "-7.7713", "110.3776");
        // With the server clock three days behind, the CP-03 entry is dated day(-3), which is the
        // old date; the offset goes back to 0 before the duty posts, which carry explicit times.
        AttendanceServer.start().setClockOffset(-3L * 24 * 3600 * 1000);
        postLokal(main, "CP-03", "-7.7750", "110.3745");
        AttendanceServer.start().setClockOffset(0);
        postDinas(main, day(0) + " 08:00:00");
        postDinas(main, old + " 08:00:00");

        // Pause and resume make the tabs load again, now with the seeded entries.
        controller.pause().resume();
        RecyclerView lokal = main.findViewById(R.id.rvAttendance);
        Await.until(() -> !rows(lokal).isEmpty());
        List<String> today = rows(lokal);
        assertEquals(1, today.size());
        // Of the two regular entries, only the CP-01 one is today's, so the default list holds
        // exactly that row.
        assertTrue(today.get(0), today.get(0).startsWith(day(0)) && today.get(0).endsWith(" | Gedung Pusat"));

        showTab(main, 1);
        RecyclerView dinas = main.findViewById(R.id.rvPd);
        Await.until(() -> !rows(dinas).isEmpty());
        assertEquals(Collections.singletonList(day(0) + " 08:00:00 | 1 | Menunggu verifikasi"), rows(dinas));

        // Both lists load at once; each keeps its own session, every time.
        for (int attempt = 0; attempt < 3; attempt++) {
            // A range covering only the old day must bring just the three-day-old row into each
            // list; widening it to today brings both rows into each list.
            filter(main, old, old);
            assertEquals(1, rows(lokal).size());
            assertTrue(rows(lokal).get(0), rows(lokal).get(0).startsWith(old) && rows(lokal).get(0).endsWith(" | Masjid Kampus"));
            assertEquals(Collections.singletonList(old + " 08:00:00 | 1 | Menunggu verifikasi"), rows(dinas));
            filter(main, old, day(0));
            assertEquals(2, rows(lokal).size());
            assertEquals(2, rows(dinas).size());
        }

        main.onBackPressed(); // the attendance menu offers no date filter
        idle();
        assertNull(main.findViewById(R.id.menu_filter));
    }

    @Test
    public void withoutEntriesTheListsShowTheirEmptyStates() {
        MainActivity main = gps.openDutyTab().get();
        assertEquals(View.VISIBLE, shown(main, R.id.emptyListToday));
        assertEquals(View.GONE, shown(main, R.id.rvAttendance));
        assertEquals(View.GONE, shown(main, R.id.rvPd));

        // A range without today: the plain empty text instead of the "none today" one.
        ShadowToast.reset();
        // Ten to eight days back holds nothing and excludes today, so the plain empty text
        // replaces the "none today" one.
        filter(main, day(-10), day(-8));
        assertEquals(View.VISIBLE, shown(main, R.id.emptyList));
        assertEquals(View.GONE, shown(main, R.id.emptyListToday));
        assertEquals(View.GONE, shown(main, R.id.rvAttendance));
        // The toast comes from the duty list's empty answer, not from the regular list.
        assertEquals("Belum ada data presensi", ShadowToast.getTextOfLatestToast()); // the duty list's answer

        main.bottomNavigationView.setSelectedItemId(R.id.menu_main_menu); // the menu offers no date filter
        idle();
        assertNull(main.findViewById(R.id.menu_filter));
    }

    @Test
    public void offlineTheListsAndTakePresenceReportTheDeviceOffline() {
        // Offline before the tabs open, so the first loads already fail.
        GpsTestSupport.offline();
        MainActivity main = gps.openGpsTabs().get();
        assertEquals(View.VISIBLE, shown(main, R.id.emptyListToday));
        assertEquals(OFFLINE, ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        main.findViewById(R.id.takePresence).performClick();
        idle();
        assertEquals(OFFLINE, ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        showTab(main, 1);
        assertEquals(View.VISIBLE, shown(main, R.id.emptyListPd));
        // The duty list's progress is hidden again once the offline answer arrives.
        assertEquals(View.GONE, shown(main, R.id.progressBarPd));
        assertEquals(OFFLINE, ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        main.findViewById(R.id.takePresencePd).performClick();
        idle();
        assertEquals(OFFLINE, ShadowToast.getTextOfLatestToast());
        // Offline, take-presence shows the toast and starts no map.
        assertNull(shadowOf(main).peekNextStartedActivity());
    }

    @Test
    public void takePresenceRefusedByTheServerShowsTheWarningAndNoMap() {
        MainActivity main = gps.openGpsTabs().get();
        Await.until(() -> shown(main, R.id.emptyListToday) == View.VISIBLE);
        List<Runnable> background = GpsTestSupport.holdRequests();
        main.findViewById(R.id.takePresence).performClick();
        // First held request: the token. Resetting the server afterwards makes it refuse that
        // token on the check-point request that follows.
        background.remove(0).run(); // token
        idle();
        AttendanceServer.start().reset(); // the server drops the session: its token is refused
        background.remove(0).run(); // checkpoints
        idle();

        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        assertEquals("Token tidak valid", ((TextView) warning.findViewById(android.R.id.message)).getText().toString());
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(warning.isShowing());
        // Dismissing the refusal leaves MainActivity where it was, with no map started.
        assertNull(shadowOf(main).peekNextStartedActivity());

        main.findViewById(R.id.takePresence).performClick();
        background.remove(0).run(); // token
        idle();
        // This time the tabs are left between the token and the refusal. The attendance menu must
        // stay shown, with nothing reacting to the late answer.
        main.onBackPressed(); // the tabs are left before the refusal arrives
        idle();
        AttendanceServer.start().reset();
        background.remove(0).run(); // checkpoints: the refusal reaches a list no longer shown
        idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof PresensiFragment);
    }

    @Test
    public void leavingTheTabsBeforeTheListArrivesIsHarmless() {
        List<Runnable> background = GpsTestSupport.holdRequests();
        MainActivity main = gps.openGpsTabs().get();
        main.onBackPressed(); // back to the attendance menu while the list is loading
        idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof PresensiFragment);
        // Late answers reaching a list that is gone must show no toast.
        GpsTestSupport.runHeld(background); // the "nothing today" answer reaches a list no longer shown
        assertEquals(0, ShadowToast.shownToastCount());
    }

    private static void postLokal(Context context, String point, String lat, String lng) {
        boolean[] done = {false};
        // onFailed throws so that a refused seed fails the test with the server's message.
        new PresensiGpsLokalInsertPresenter(context, new PresensiGpsLokalInsertInterface() {
            public void onSuccess() {
                done[0] = true;
            }

            public void onFailed(String info) {
                throw new AssertionError(info);
            }
        }).addPresensi("https://portal.example/services/presensigps/presensi", new String[] {point},
                new String[] {"1.0"}, lat, lng, "0");
        // Blocks until the post is acknowledged, so later steps see the entry on the server.
        Await.until(() -> done[0]);
    }

    private static void postDinas(Context context, String time) {
        boolean[] done = {false};
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A small JPEG, 40×30 at quality 90, Base64-encoded as the photo of the duty entry.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        new PresensiGpsDinasInsertPresenter(context, new PresensiGpsDinasInsertInterface() {
            public void onSuccess() {
                done[0] = true;
            }

            public void onFailed(String info) {
                throw new AssertionError(info);
            }

            // Reaching this callback means the entry was kept on the device instead of posted,
            // which would leave the server without the seed.
            public void onFailedSyncPd(String u, String t, String la, String lo, String m, String s) {
                throw new AssertionError("kept locally");
            }
        }).addPresensiPd("https://portal.example/services/presensigps/presensi_tugas_dinas", null,
                "-7.8", "110.4", time, "1", Base64.encodeToString(jpeg.toByteArray(), Base64.DEFAULT));
        // Waits for the server's acknowledgement, like postLokal.
        Await.until(() -> done[0]);
    }
}
