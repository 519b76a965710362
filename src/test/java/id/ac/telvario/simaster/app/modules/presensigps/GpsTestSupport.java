package id.ac.telvario.simaster.app.modules.presensigps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import id.ac.telvario.simaster.R;
import id.ac.telvario.simaster.app.Await;
import id.ac.telvario.simaster.app.models.sessions.Pref;
import id.ac.telvario.simaster.app.modules.presensigps.views.activities.PresensiGpsMapActivity;
import id.ac.telvario.simaster.app.views.activities.MainActivity;
import id.ac.telvario.simaster.stubs.AttendanceServer;

import io.realm.Realm;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Set-up and steps shared by the GPS attendance tests. */
public final class GpsTestSupport {
    private final List<ActivityController<? extends FragmentActivity>> opened = new ArrayList<>();

    /** Fresh server, session, empty local store, location permission and GPS on. */
    public static GpsTestSupport begin() throws Exception {
        AttendanceServer.start().reset();
        Pref pref = new Pref(RuntimeEnvironment.getApplication());
        pref.setBearer("BR-GPS");
        pref.setGroupMenu("7");
        pref.setName("Budi");
        pref.setMenu("[]");
        // The in-memory Realm is one instance per class loader and may outlive a test.
        Field store = Realm.class.getDeclaredField("store");
        store.setAccessible(true);
        ((Map<?, ?>) store.get(Realm.getDefaultInstance())).clear();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return new GpsTestSupport();
    }

    public static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    public static void offline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String day(int offsetDays) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, offsetDays);
        return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
    }

    public <A extends FragmentActivity> ActivityController<A> track(ActivityController<A> controller) {
        opened.add(controller);
        return controller;
    }

    /** MainActivity, bottom navigation "Presensi", then the "GPS" row: the two GPS tabs. */
    public ActivityController<MainActivity> openGpsTabs() {
        ActivityController<MainActivity> main = track(Robolectric.buildActivity(MainActivity.class).setup());
        main.get().bottomNavigationView.setSelectedItemId(R.id.menu_presensi);
        idle();
        ListView rows = main.get().findViewById(R.id.listPresensi);
        View gps = rows.getAdapter().getView(2, null, rows);
        assertEquals("GPS", ((TextView) gps.findViewById(R.id.namePresensi)).getText().toString());
        rows.performItemClick(gps, 2, 2);
        idle();
        return main;
    }

    /** The GPS tabs on the duty tab, both (empty) lists loaded one after the other. */
    public ActivityController<MainActivity> openDutyTab() {
        ActivityController<MainActivity> main = openGpsTabs();
        Await.until(() -> main.get().findViewById(R.id.emptyListToday).getVisibility() == View.VISIBLE);
        showTab(main.get(), 1);
        Await.until(() -> main.get().findViewById(R.id.emptyListPd).getVisibility() == View.VISIBLE);
        return main;
    }

    public static void showTab(MainActivity main, int position) {
        ((ViewPager) main.findViewById(R.id.viewPager)).setCurrentItem(position, false);
        idle();
    }

    /** The texts of each row the list's adapter binds. */
    public static List<String> rows(RecyclerView list) {
        List<String> out = new ArrayList<>();
        RecyclerView.Adapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            StringBuilder row = new StringBuilder();
            ViewGroup item = (ViewGroup) holder.itemView;
            for (int c = 0; c < item.getChildCount(); c++) {
                if (item.getChildAt(c) instanceof TextView) {
                    row.append(row.length() > 0 ? " | " : "").append(((TextView) item.getChildAt(c)).getText());
                }
            }
            out.add(row.toString());
        }
        return out;
    }

    /** AsyncTasks started from now on wait in the returned queue until the test runs them. */
    public static List<Runnable> holdRequests() {
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        return held;
    }

    /** Runs the held tasks (and those they start) one at a time, then lets tasks run freely. */
    public static void runHeld(List<Runnable> held) {
        while (!held.isEmpty()) {
            held.remove(0).run();
            idle();
        }
        ShadowPausedAsyncTask.overrideExecutor(null);
    }

    /**
     * The "filter" action in the action bar, as a user taps it: start date, then end date. Both
     * lists then load at once; this waits until their answers have arrived.
     */
    public static void filter(MainActivity main, String from, String to) {
        View action = main.findViewById(R.id.menu_filter);
        assertTrue("the filter action shows", action != null && action.isShown());
        action.performClick();
        idle();
        for (String date : new String[] {from, to}) {
            DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
            String[] ymd = date.split("-");
            picker.updateDate(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]) - 1, Integer.parseInt(ymd[2]));
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
        }
        settle();
    }

    /** A fix from the GPS provider, past the activity's minimum update interval. */
    public static void fix(double lat, double lng, boolean mock) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        location.setMock(mock);
        shadowOf(locationManager()).simulateLocation(location);
        idle();
    }

    /** Runs the requests started so far, and those their answers start, to their screens. */
    public static void settle() {
        for (int round = 0; round < 10; round++) {
            CountDownLatch drained = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(drained::countDown);
            try {
                drained.await(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            if (shadowOf(Looper.getMainLooper()).isIdle()) break;
            idle();
        }
    }

    /**
     * Lets the requests still running reach their screens, then destroys every activity opened
     * and waits for the map clock threads to end, so nothing arrives in the next test.
     */
    public void end() throws InterruptedException {
        settle();
        for (ActivityController<? extends FragmentActivity> c : opened) {
            Lifecycle.State state = c.get().getLifecycle().getCurrentState();
            if (state == Lifecycle.State.DESTROYED) continue;
            if (state.isAtLeast(Lifecycle.State.RESUMED)) c.pause();
            if (state.isAtLeast(Lifecycle.State.STARTED)) c.stop();
            c.destroy();
        }
        idle();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getClass().getName().startsWith(PresensiGpsMapActivity.class.getName() + "$")) t.join(3000);
        }
    }
}
