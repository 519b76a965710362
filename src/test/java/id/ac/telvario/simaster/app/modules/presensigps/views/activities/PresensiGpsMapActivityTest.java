/*
 * Drives PresensiGpsMapActivity under Robolectric through the shared GpsTestSupport harness, which
 * setUp begins and tearDown ends for each test. Tests either open the map straight from a "dinas"
 * intent, or reach it as a user does: click take-presence in MainActivity, capture the started
 * intent, pause MainActivity, then build the map from that intent. Fixes are pushed with fix, and
 * the tests then read the activity's dialogs and circles. A submit is confirmed by its toast, by
 * the activity finishing and by the rows MainActivity lists once resumed. Holding requests lets a
 * test step through the token and post calls one at a time.
 */
package id.ac.telvario.simaster.app.modules.presensigps.views.activities;

import static id.ac.telvario.simaster.app.modules.presensigps.GpsTestSupport.day;
import static id.ac.telvario.simaster.app.modules.presensigps.GpsTestSupport.fix;
import static id.ac.telvario.simaster.app.modules.presensigps.GpsTestSupport.idle;
import static id.ac.telvario.simaster.app.modules.presensigps.GpsTestSupport.rows;
import static id.ac.telvario.simaster.app.modules.presensigps.GpsTestSupport.showTab;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Circle;

import id.ac.telvario.simaster.R;
import id.ac.telvario.simaster.app.Await;
import id.ac.telvario.simaster.app.modules.presensigps.GpsTestSupport;
import id.ac.telvario.simaster.app.modules.presensigps.models.realm.PresensiGpsDinasRealm;
import id.ac.telvario.simaster.app.modules.presensigps.views.fragments.PresensiGpsTabFragment;
import id.ac.telvario.simaster.app.views.activities.MainActivity;
import id.ac.telvario.simaster.stubs.AttendanceServer;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The GPS attendance map: check-points, sheets, submits, the camera and the server clock. */
@RunWith(RobolectricTestRunner.class)
public class PresensiGpsMapActivityTest {
    /**
     * Expected fill of a check-point circle the current fix lies outside of; GREEN is the fill of
     * the circle that contains it. Both are compared as raw ints with Circle.getFillColor.
     */
    private static final int RED = 0x55BA000D;
    private static final int GREEN = 0x558BC34A;
    private GpsTestSupport gps;

    @Before
    public void setUp() throws Exception {
        gps = GpsTestSupport.begin();
    }

    @After
    public void tearDown() throws Exception {
        gps.end();
    }

    private PresensiGpsMapActivity openMap(Intent intent) {
        // setup runs create, start, resume and visible. track registers the controller so the
        // harness can close it later, and idle runs work posted during startup, such as the map
        // handover, before the test looks at the activity.
        PresensiGpsMapActivity map = gps.track(Robolectric.buildActivity(PresensiGpsMapActivity.class, intent).setup()).get();
        idle();
        return map;
    }

    private static Intent dinas() {
        // The "tag" extra picks the activity's mode: these tests use "dinas" for duty attendance
        // and "presensi" for regular attendance.
        return new Intent(RuntimeEnvironment.getApplication(), PresensiGpsMapActivity.class).putExtra("tag", "dinas");
    }

    /** The map the activity draws on (the stand-in fragment always hands over the same one). */
    private static GoogleMap drawnMap(PresensiGpsMapActivity map) {
        // A one-element array because a lambda cannot assign a local. If the callback was not
        // delivered by the idle below, drawn[0] stays null.
        GoogleMap[] drawn = new GoogleMap[1];
        ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> drawn[0] = m);
        idle();
        return drawn[0];
    }

    /** Takes the map intent MainActivity started, checking its mode. */
    private static Intent startedMap(MainActivity main, String tag) {
        // getNextStartedActivity consumes the intent, so each call returns the following one, or
        // null when none is left.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PresensiGpsMapActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(tag, intent.getStringExtra("tag"));
        return intent;
    }

    private static void installCamera() throws Exception {
        // Registers an activity that answers ACTION_IMAGE_CAPTURE in the default category, so the
        // activity's camera intent resolves to a handler.
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(camera, filter);
    }

    /** Answers the camera request as the camera app does: a thumbnail in the "data" extra. */
    private static void takePhoto(PresensiGpsMapActivity map) {
        // Consumes the pending start-for-result. receiveResult then sends the thumbnail back to
        // the activity under that same request.
        ShadowActivity.IntentForResult camera = shadowOf(map).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Bitmap thumbnail = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        shadowOf(map).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", thumbnail));
    }

    /** The submit's answer: the success toast (or the server's refusal) and the map closed. */
    private static void assertSubmitted(PresensiGpsMapActivity map) {
        // Polls because the submit completes off the main thread. The tests reset toasts just
        // before submitting, so an earlier toast cannot satisfy this wait.
        Await.until(() -> ShadowToast.shownToastCount() > 0);
        assertEquals("Presensi berhasil disimpan", ShadowToast.getTextOfLatestToast());
        assertTrue(map.isFinishing());
    }

    @Test
    public void regularAttendanceInsideOneCheckpointPostsThatCheckpointOnly() {
        ActivityController<MainActivity> main = gps.openGpsTabs();
        Await.until(() -> main.get().findViewById(R.id.emptyListToday).getVisibility() == View.VISIBLE);
        main.get().findViewById(R.id.takePresence).performClick();
        Await.until(() -> shadowOf(main.get()).peekNextStartedActivity() != null);
        Intent intent = startedMap(main.get(), "presensi");
        // Pausing MainActivity mirrors the map being opened on top of it; resuming it later makes
        // the list load again.
        main.pause();
        PresensiGpsMapActivity map = openMap(intent);

        List<String> circles = new ArrayList<>();
        for (Circle c : drawnMap(map).getCircles()) {
            // Each circle is written as "lat,lng rRADIUS" with the radius truncated to an int. The
            // expected list is in the order the circles come back from the map, so check-point
            // order matters.
            circles.add(c.getCenter().latitude + "," + c.getCenter().longitude + " r" + (int) c.getRadius());
        }
        assertEquals(Arrays.asList("-7.7713,110.3776 r100", "-7.77,110.379 r60", "-7.775,110.3745 r80"), circles);

        // The false argument makes this a non-mock fix. Outside all three radii, the plain dialog
        // shows instead of the on-area sheet.
        fix(-7.7600, 110.3600, false); // outside every radius
        assertTrue(map.dialog.isShowing());
        assertFalse(map.dialogOnArea.isShowing());

        fix(-7.7701, 110.3791, false); // about 15 m from CP-02 only
        // After the click, only the middle circle, CP-02, is filled green, and the on-area sheet
        // has replaced the plain dialog.
        map.findViewById(R.id.fabMap).performClick();
        assertFalse(map.dialog.isShowing());
        assertTrue(map.dialogOnArea.isShowing());
        assertArrayEquals(new int[] {RED, GREEN, RED}, new int[] {map.mapCircle[0].getFillColor(),
                map.mapCircle[1].getFillColor(), map.mapCircle[2].getFillColor()});

        ShadowToast.reset();
        map.dialogOnArea.findViewById(R.id.buttonTake).performClick();
        assertSubmitted(map);

        main.resume();
        RecyclerView list = main.get().findViewById(R.id.rvAttendance);
        Await.until(() -> !rows(list).isEmpty());
        // A single row ending with "Perpustakaan" shows that only the check-point containing the
        // fix was posted.
        assertEquals(1, rows(list).size());
        assertTrue(rows(list).get(0), rows(list).get(0).endsWith(" | Perpustakaan"));
    }

    @Test
    public void theProgressStaysUpUntilTheLastCheckpointIsPosted() {
        PresensiGpsMapActivity map = openMap(dinas());
        // Lets the server-clock requests from startup finish first, so the held queue below holds
        // only the submit's own requests.
        GpsTestSupport.settle(); // the server clock's requests
        List<Runnable> held = GpsTestSupport.holdRequests();
        // Two entries are posted in one call; the progress dialog must cover both of them, not
        // just the first.
        map.presensiGpsLokalInsertPresenter.addPresensi("", new String[] {"CP-02", "CP-02"},
                new String[] {"15", "15"}, "-7.7701", "110.3791", "0");
        // The newest dialog right after addPresensi is the progress the presenter shows.
        Dialog progress = ShadowDialog.getLatestDialog();
        // Each held request runs only when taken from the list, and the idle after it delivers its
        // answer. The steps are chained: token, post, next token, and so on.
        held.remove(0).run(); // first token; its answer starts the first post
        idle();
        held.remove(0).run(); // first post; its answer starts the second token
        idle();
        // After two steps, the second entry's token is only queued, so the progress must still be
        // visible.
        assertTrue("the second entry is still being posted", progress.isShowing());
        ShadowToast.reset();
        // Draining the remaining requests finishes the second entry; only then does the progress
        // close and the success toast appear.
        GpsTestSupport.runHeld(held);
        assertFalse(progress.isShowing());
        assertSubmitted(map);
    }

    @Test
    public void aFixBeforeTheMapIsReadyWaitsForTheMap() {
        // Without visible, setup is not called and the map has not been delivered, so the fix
        // below arrives before the activity has a map.
        PresensiGpsMapActivity map = gps.track(Robolectric.buildActivity(PresensiGpsMapActivity.class, dinas())
                .create().start().resume()).get();
        Location early = new Location(LocationManager.GPS_PROVIDER);
        early.setLatitude(-7.8);
        early.setLongitude(110.4);
        map.onLocationChanged(early); // the map has not been handed over yet
        idle();
        // After idle hands over the map, a fix at the same point shows the on-area sheet. The
        // early fix must not block this.
        fix(-7.8, 110.4, false);
        assertTrue(map.dialogOnArea.isShowing());
    }

    @Test
    public void dutyAttendanceAsksForTheCameraThenPostsThePhoto() throws Exception {
        installCamera();
        ActivityController<MainActivity> main = gps.openDutyTab();
        main.get().findViewById(R.id.takePresencePd).performClick();
        Intent intent = startedMap(main.get(), "dinas");
        main.pause();
        PresensiGpsMapActivity map = openMap(intent);
        fix(-7.8, 110.4, false);
        assertTrue(map.dialogOnArea.isShowing());

        View take = map.dialogOnArea.findViewById(R.id.buttonTake);
        // Without the CAMERA permission, the first click only requests it. Robolectric records
        // that request as a started ACTION_REQUEST_PERMISSIONS intent.
        take.performClick();
        assertArrayEquals(new String[] {Manifest.permission.CAMERA},
                shadowOf(map).getLastRequestedPermission().requestedPermissions);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, // no camera yet
                shadowOf(map).getNextStartedActivityForResult().intent.getAction());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // With the permission granted, the same button now starts the camera request that
        // takePhoto answers.
        take.performClick();
        ShadowToast.reset();
        takePhoto(map);
        assertSubmitted(map);

        main.resume();
        RecyclerView list = main.get().findViewById(R.id.rvPd);
        Await.until(() -> !rows(list).isEmpty());
        assertEquals(1, rows(list).size());
        // The duty row is today's date, then status "1" and the pending-verification text.
        assertTrue(rows(list).get(0), rows(list).get(0).startsWith(day(0))
                && rows(list).get(0).endsWith(" | 1 | Menunggu verifikasi"));
    }

    @Test
    public void dutyAttendanceOfflineIsKeptOnTheDeviceAndListedAsUnsent() throws Exception {
        installCamera();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<MainActivity> main = gps.openDutyTab();
        main.get().findViewById(R.id.takePresencePd).performClick();
        Intent intent = startedMap(main.get(), "dinas");
        main.pause();
        PresensiGpsMapActivity map = openMap(intent);
        fix(-7.8, 110.4, false);
        // Going offline after the fix but before the submit makes the activity keep the photo
        // entry on the device.
        GpsTestSupport.offline();
        map.dialogOnArea.findViewById(R.id.buttonTake).performClick();
        takePhoto(map);
        idle();
        assertTrue(map.isFinishing());

        PresensiGpsDinasRealm kept = Realm.getDefaultInstance().where(PresensiGpsDinasRealm.class).findFirst();
        // Sync "0" marks the entry as not sent; the metadata must hold something, the photo data
        // among it.
        assertEquals("0", kept.getSync());
        assertEquals("1", kept.getStatus());
        assertTrue(kept.getMetadata().length() > 0);

        main.resume();
        // Replacing the tab fragment with a new one makes both lists build again, the device-kept
        // list included.
        main.get().getSupportFragmentManager().beginTransaction()
                .replace(R.id.frame_container, new PresensiGpsTabFragment()).commitNow();
        idle();
        showTab(main.get(), 1);
        assertTrue(kept.getPresenceTime().startsWith(day(0)));
        // The unsent row shows the stored time, "Belum terkirim" and the fix's coordinates.
        assertEquals(Collections.singletonList(kept.getPresenceTime() + " | Belum terkirim | -7.8, 110.4"),
                rows(main.get().findViewById(R.id.rvLokalPd)));
    }

    @Test
    public void theClockShowsDeviceTimePlusTheServersOffset() {
        // Two hours in milliseconds; the clock must show device time shifted by this amount.
        long offset = 2 * 3600 * 1000L;
        AttendanceServer.start().setClockOffset(offset);
        TextView clock = openMap(dinas()).findViewById(R.id.timestamp);
        // Polls until the server offset has reached the display, allowing 2 seconds for the
        // clock's ticking.
        Await.until(() -> secondsOff(clock.getText().toString(), offset) <= 2);
    }

    /** How far (in seconds of the day) the shown "HH:mm:ss z" is from device time plus offset. */
    private static long secondsOff(String shown, long offset) {
        // Long.MAX_VALUE while the text is not yet "HH:mm:ss …", so the polling wait keeps going.
        if (!shown.matches("\\d\\d:\\d\\d:\\d\\d .*")) return Long.MAX_VALUE;
        String[] hms = shown.substring(0, 8).split(":");
        long seconds = Long.parseLong(hms[0]) * 3600 + Long.parseLong(hms[1]) * 60 + Long.parseLong(hms[2]);
        Calendar want = Calendar.getInstance();
        want.setTimeInMillis(System.currentTimeMillis() + offset);
        long wanted = want.get(Calendar.HOUR_OF_DAY) * 3600L + want.get(Calendar.MINUTE) * 60L + want.get(Calendar.SECOND);
        // The distance is taken around the day. For example, shown 23:59:59 against wanted
        // 00:00:01 gives 86398, and min(86398, 86400 − 86398) is 2 seconds.
        long off = Math.abs(seconds - wanted) % 86400;
        return Math.min(off, 86400 - off);
    }

    @Test
    public void aMockFixShowsOnlyTheWarningAndItsOkClosesTheMap() {
        PresensiGpsMapActivity map = openMap(dinas());
        // The true argument marks the fix as mock.
        fix(-7.8, 110.4, true);
        assertTrue(map.alertDialog.isShowing());
        assertEquals("Lokasi palsu (fake GPS) terdeteksi. Presensi tidak dapat dilakukan.",
                ((TextView) map.alertDialog.findViewById(android.R.id.message)).getText().toString());
        // A mock fix gets the warning alone, with no sheet to submit from.
        assertFalse("no sheet to submit from a mock fix", map.dialogOnArea.isShowing());
        map.alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The warning's OK button finishes the activity.
        assertTrue(map.isFinishing());
    }
}
