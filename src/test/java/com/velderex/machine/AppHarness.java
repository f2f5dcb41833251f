/*
 * Runs the app end to end under Robolectric on a landscape 1024 by 600 dp screen. A SchoolServer
 * is started, the app is launched to its main activity, the paused main looper is driven for a set
 * time, and the window is drawn to a PNG. The last toast text and the image path are printed.
 */
package com.velderex.machine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.velderex.machine.view.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;
import school.SchoolServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Not a test: the host harness behind the README's start command (start.sh). It starts the school
 * server stand-in on stubs/server/data, then the app from its launcher, keeps the main looper running for -Dharness.seconds and saves the main
 * window as target/main-window.png. MainActivity is never destroyed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestMachineApplication.class, qualifiers = "w1024dp-h600dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class AppHarness {

    @Test
    public void run() throws Exception {
        // Started before launch so that the app's first requests can reach it.
        SchoolServer.start(new File("stubs/server/data"), 8090, 80, 443);
        MainActivity main = Apps.main(Apps.launch());
        // The run time in seconds comes from the harness.seconds property, 20 by default. For
        // example, -Dharness.seconds=5 ends the loop after 5000 ms.
        long end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(Long.getLong("harness.seconds", 20));
        while (System.currentTimeMillis() < end) {
            // In PAUSED mode the main looper runs tasks only when idled. Each step runs what is
            // due within 100 ms of looper time, and the real sleep lets background threads make
            // progress.
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
        View window = main.getWindow().getDecorView();
        // The window is drawn after the loop, so the image shows its final state.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File png = new File("target/main-window.png");
        FileOutputStream out = new FileOutputStream(png);
        // PNG is lossless, so the quality value 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // Prints null when no toast was shown.
        System.out.println("last toast: " + ShadowToast.getTextOfLatestToast());
        System.out.println("main window saved: " + png.getAbsolutePath());
    }
}
