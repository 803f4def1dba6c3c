package com.landeza.canbusanalyzer;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The app's start under Robolectric, its host here: mvn -B test -Dtest=StartApp. Plugs in the
 * stand-in adapter with permission, launches the main screen, lets it run until the adapter is on,
 * prints the log view and saves the screen to target/screen-main.png. Not a test: the suite skips
 * it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        CTestEnv.reset();
        CTestEnv.attachAdapter(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        CTestEnv.waitFor(() -> CAdapter.getInstance().isStateOn(), 5000);
        // Runs tasks posted to the main looper, such as billing and ad answers, so they land
        // before the log and screen are taken.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        System.out.println(((TextView) activity.findViewById(R.id.tvLog)).getText());

        View root = activity.getWindow().getDecorView();
        // createBitmap throws on a zero width or height, so setup() must already have laid out the
        // decor view.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Relative to the working directory, and target must already exist.
        try (FileOutputStream out = new FileOutputStream("target/screen-main.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        CTestEnv.closeAdapter();
    }
}
