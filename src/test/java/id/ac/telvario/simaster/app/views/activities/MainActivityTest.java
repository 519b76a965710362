package id.ac.telvario.simaster.app.views.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import id.ac.telvario.simaster.R;
import id.ac.telvario.simaster.app.models.sessions.Pref;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void session() {
        Pref pref = new Pref(RuntimeEnvironment.getApplication());
        pref.setBearer("BR-1");
        pref.setImgr("7");
        pref.setName("Budi");
        pref.setGroup("Mahasiswa");
        pref.setMenu("[{\"id\":42,\"name\":\"Jadwal Kuliah\"},{\"id\":1,\"name\":\"Akademik\",\"sub\":[{\"id\":43,\"name\":\"Nilai\"}]}]");
    }

    static void texts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    @Test
    public void startsOnTheSessionMenu() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        List<String> shown = new ArrayList<>();
        texts(activity.frameMenu, shown);
        System.out.println(shown);
        assertTrue(shown.contains("Jadwal Kuliah"));
        assertTrue(shown.contains("Akademik"));
        assertTrue(shown.contains("Ganti Grup"));
        assertEquals(View.VISIBLE, activity.frameMenu.getVisibility());
    }
}
