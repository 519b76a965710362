package id.ac.telvario.simaster.app.modules.presensi;

import static id.ac.telvario.simaster.app.modules.presensi.PresensiScreen.click;
import static id.ac.telvario.simaster.app.modules.presensi.PresensiScreen.current;
import static id.ac.telvario.simaster.app.modules.presensi.PresensiScreen.presensiTab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import id.ac.telvario.simaster.R;
import id.ac.telvario.simaster.app.Await;
import id.ac.telvario.simaster.app.modules.presensi.views.fragments.PresensiFragment;
import id.ac.telvario.simaster.app.modules.presensigps.views.fragments.PresensiGpsTabFragment;
import id.ac.telvario.simaster.app.modules.presensiqr.views.activities.PresensiQrEntrantScanActivity;
import id.ac.telvario.simaster.app.modules.presensiqr.views.fragments.PresensiQrOrganizerListFragment;
import id.ac.telvario.simaster.app.views.activities.MainActivity;
import id.ac.telvario.simaster.app.views.fragments.WebviewFragment;
import id.ac.telvario.simaster.stubs.AttendanceServer;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PresensiFragmentTest {

    @Before
    public void server() {
        AttendanceServer.start().reset();
    }

    /** The Presensi tab lists the four methods and each row opens its flow. */
    @Test
    public void presensiTabRowsOpenTheirFlows() {
        MainActivity activity = PresensiScreen.main();
        ListView list = presensiTab(activity);
        assertTrue(current(activity) instanceof PresensiFragment);
        assertEquals(List.of("QR - Penyelenggara/Pengajar", "QR - Peserta/Mahasiswa", "GPS", "Kode"),
                PresensiScreen.rows(list, R.id.namePresensi));

        click(list, 0);
        assertTrue(current(activity) instanceof PresensiQrOrganizerListFragment);
        PresensiScreen.awaitLoaded();

        click(presensiTab(activity), 1);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PresensiQrEntrantScanActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("peserta", started.getStringExtra("tag"));

        click(presensiTab(activity), 2);
        assertTrue(current(activity) instanceof PresensiGpsTabFragment);
        // Its first tab loads today's list; let that request end before the tab is left.
        View gps = current(activity).getView();
        Await.until(() -> gps.findViewById(R.id.progressBar) != null
                && gps.findViewById(R.id.progressBar).getVisibility() == View.GONE);

        click(presensiTab(activity), 3);
        assertTrue(current(activity) instanceof WebviewFragment);
        WebView web = current(activity).getView().findViewById(R.id.webView);
        assertEquals("https://portal.example/services/portal/ongoing?sesId=BR-1&groupMenu=7&menu=273",
                shadowOf(web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, activity.frameMain.getVisibility());
        assertEquals(View.INVISIBLE, activity.frameMenu.getVisibility());
    }
}
