package id.ac.telvario.simaster;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import id.ac.telvario.simaster.app.models.sessions.Pref;
import id.ac.telvario.simaster.app.views.activities.MainActivity;
import id.ac.telvario.simaster.stubs.AttendanceServer;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: brings up the server stand-in, launches MainActivity with a sample session (the
 * login that stores one is not part of this app), prints the texts on the screen and writes
 * target/start-screen.png. Run with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        AttendanceServer.start();
        Pref pref = new Pref(RuntimeEnvironment.getApplication());
        pref.setBearer("DEMO-SESSION");
        pref.setGroupMenu("1");
        pref.setName("Pengguna Demo");
        pref.setGroup("Mahasiswa");
        pref.setMenu("[{\"id\":101,\"name\":\"Jadwal Kuliah\"},{\"id\":102,\"name\":\"Kartu Hasil Studi\"},"
                + "{\"id\":1,\"name\":\"Akademik\",\"sub\":[{\"id\":103,\"name\":\"Transkrip\"}]}]");

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        View screen = activity.getWindow().getDecorView();
        print(screen);

        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen written to target/start-screen.png");
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("screen: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
