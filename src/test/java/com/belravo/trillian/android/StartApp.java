package com.belravo.trillian.android;

import static org.junit.Assume.assumeTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app the way a launcher does: the manifest's launcher activity (InitialAppLoadingScreen)
 * under Robolectric with native graphics. Prints the visible text of the screen shown and writes a
 * PNG of it to target/start-screen.png. Runs only when asked for (see the README):
 * mvn -B -o test -Dtest=StartApp -Dtrillian.start=true
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        assumeTrue(Boolean.getBoolean("trillian.start"));

        Activity activity = Robolectric.buildActivity(InitialAppLoadingScreen.class).setup().get();
        // The application starts on its own thread; the splash hands over to the next screen
        // once that is done.
        long until = System.currentTimeMillis() + 15000;
        do {
            Thread.sleep(50);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        } while (TrillianApplication.getInstance().isStartingUp() && System.currentTimeMillis() < until);
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }

        Activity shown = ActivityQueue.getInstance().getTopActivity() != null ? ActivityQueue.getInstance().getTopActivity() : activity;
        View root = shown.getWindow().getDecorView();
        System.out.println("Screen: " + shown.getClass().getSimpleName());
        List<String> texts = new ArrayList<String>();
        collectText(root, texts);
        for (String t : texts) {
            System.out.println("  " + t);
        }

        int w = root.getWidth() > 0 ? root.getWidth() : 1080;
        int h = root.getHeight() > 0 ? root.getHeight() : 1920;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/start-screen.png");
        out.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        System.out.println("Wrote " + out.getAbsolutePath());
    }

    private static void collectText(View v, List<String> out) {
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.toString().trim().length() > 0) {
                out.add(t.toString().trim());
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collectText(g.getChildAt(i), out);
            }
        }
    }
}
