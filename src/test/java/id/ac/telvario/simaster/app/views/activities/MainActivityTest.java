/*
 * Tests MainActivity's session menu and page navigation under Robolectric. Each test first stores
 * a session in Pref, builds the activity and idles the main looper. The session holds a bearer,
 * group menu, name, group, intro flag and a JSON menu with one nested entry. Three helpers work on
 * the view tree. texts collects the texts of visible TextViews depth first. clickRow clicks the
 * innermost clickable view that shows a text. page returns the WebView of the WebviewFragment in
 * frame_container. The tests cover the start menu, opening a page and backing out of it, a
 * sub-menu entry, a group change with restart, and logout.
 */
package id.ac.telvario.simaster.app.views.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import id.ac.telvario.simaster.R;
import id.ac.telvario.simaster.app.models.sessions.Pref;
import id.ac.telvario.simaster.app.views.fragments.WebviewFragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Pref pref;
    private MainActivity activity;

    @Before
    public void startWithSession() {
        pref = new Pref(RuntimeEnvironment.getApplication());
        pref.setBearer("BR-1");
        pref.setGroupMenu("7");
        pref.setName("Budi");
        pref.setGroup("Mahasiswa");
        pref.setIntro(true);
        // The menu holds entry 42 and a group "Akademik" whose sub list holds entry 43; these ids
        // appear as the menu= parameter in the page URLs asserted below.
        pref.setMenu("[{\"id\":42,\"name\":\"Jadwal Kuliah\"},{\"id\":1,\"name\":\"Akademik\",\"sub\":[{\"id\":43,\"name\":\"Nilai\"}]}]");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling runs work posted during setup, so the menu is built before the tests read it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Texts of the visible views under view, in screen order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // A view that is not visible prunes its whole subtree, so children of GONE or INVISIBLE
        // parents are never collected.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** Clicks the row of the embedded menu that shows the given text. */
    private void clickMenu(String name) {
        clickRow(activity.frameMenu, name);
        // Idling applies the fragment transactions and posted work that the click started.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the innermost clickable view that shows the text. */
    private static boolean clickRow(View view, String name) {
        // Children are tried before the view itself, so the deepest clickable match wins over a
        // clickable container that also holds the text.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (clickRow(((ViewGroup) view).getChildAt(i), name)) return true;
            }
        }
        // The view is clicked only when it is clickable and its visible texts contain the name;
        // the result is performClick's return value.
        return view.isClickable() && texts(view).contains(name) && view.performClick();
    }

    private WebView page() {
        // This is valid only after a menu entry has opened a page in frame_container.
        WebviewFragment fragment = (WebviewFragment) activity.getSupportFragmentManager().findFragmentById(R.id.frame_container);
        return fragment.getView().findViewById(R.id.webView);
    }

    @Test
    public void startsOnTheSessionMenu() {
        List<String> shown = texts(activity.frameMenu);
        // Besides the stored entries, the menu also shows the "Ganti Grup" and "Keluar" rows.
        assertTrue(shown.containsAll(List.of("Jadwal Kuliah", "Akademik", "Ganti Grup", "Keluar")));
        // The account header with the stored name and group stands above the menu entries.
        assertTrue(shown.indexOf("Budi") >= 0 && shown.indexOf("Budi") < shown.indexOf("Jadwal Kuliah"));
        assertTrue(shown.indexOf("Mahasiswa") >= 0 && shown.indexOf("Mahasiswa") < shown.indexOf("Jadwal Kuliah"));
        assertEquals(View.VISIBLE, activity.frameMenu.getVisibility());
        // At start the page frame is INVISIBLE, not GONE, while the menu frame is shown.
        assertEquals(View.INVISIBLE, activity.frameMain.getVisibility());
    }

    @Test
    public void menuItemOpensItsPageAndBackReturnsToTheMenu() {
        // The activity's own drawer is kept in step by a selection in code: it must not open the
        // page a second time.
        int[] pagesOpened = {0};
        // The second argument, false, limits the count to fragments of this manager and leaves out
        // child fragment managers.
        activity.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentCreated(FragmentManager fm, Fragment f, Bundle savedInstanceState) {
                if (f instanceof WebviewFragment) pagesOpened[0]++;
            }
        }, false);
        clickMenu("Jadwal Kuliah");
        // The URL carries sesId from the bearer BR-1, groupMenu 7 from the stored group menu, and
        // menu 42 from the clicked entry.
        assertEquals("https://simaster.telvario.ac.id/services/simaster/ongoing?sesId=BR-1&groupMenu=7&menu=42",
                shadowOf(page()).getLastLoadedUrl());
        assertEquals(View.VISIBLE, activity.frameMain.getVisibility());
        assertEquals(View.INVISIBLE, activity.frameMenu.getVisibility());
        assertEquals(1, pagesOpened[0]);

        shadowOf(page()).setCanGoBack(true);
        // While the WebView has history, back steps back inside the page, and the page frame stays
        // shown.
        activity.onBackPressed();
        assertEquals(1, shadowOf(page()).getGoBackInvocations());
        assertEquals(View.VISIBLE, activity.frameMain.getVisibility());

        shadowOf(page()).setCanGoBack(false);
        // Without history, back returns to the menu instead of finishing the activity.
        activity.onBackPressed();
        assertEquals(View.VISIBLE, activity.frameMenu.getVisibility());
        assertEquals(View.INVISIBLE, activity.frameMain.getVisibility());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void subMenuItemOpensItsPage() {
        // Clicking the group shows its sub entries, and "Nilai" then opens entry 43.
        clickMenu("Akademik");
        clickMenu("Nilai");
        assertTrue(shadowOf(page()).getLastLoadedUrl().endsWith("&menu=43"));
    }

    @Test
    public void changeGroupStoresTheNewGroupAndRestarts() {
        clickMenu("Ganti Grup");
        assertEquals("https://simaster.telvario.ac.id/ugmfw/change_group?sesId=BR-1", shadowOf(page()).getLastLoadedUrl());

        WebView webView = page();
        // Handled by the app: the page is not loaded, so onPageStarted starts no second activity.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
                "https://simaster.telvario.ac.id/ugmfw/change_group/change_group_proses?groupMenu=9&groupMenuNama=Dosen&userTipeNomor=2"));
        // The three stored values come from the groupMenu, groupMenuNama and userTipeNomor query
        // parameters of the intercepted URL.
        assertEquals("9", pref.getGroupMenu());
        assertEquals("Dosen", pref.getGroup());
        assertEquals("2", pref.getType());
        assertTrue(activity.isFinishing());
        // The activity finishes itself and starts a fresh MainActivity.
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // Building the activity from that intent shows the new group "Dosen" in the menu header.
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(texts(restarted.frameMenu).contains("Dosen"));
    }

    @Test
    public void logOutClearsTheSessionButKeepsTheIntroFlag() {
        clickMenu("Keluar");
        // Bearer, menu and name are cleared to empty strings, while the intro flag stays true.
        assertEquals("", pref.getBearer());
        assertEquals("", pref.getMenu());
        assertEquals("", pref.getName());
        assertTrue(pref.isIntro());
        assertTrue(activity.isFinishing());
    }
}
