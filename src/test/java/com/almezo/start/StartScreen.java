/*
 * Starts the app through AppRun and lets it run for about 5 s by draining the main looper every
 * 100 ms. It then prints the server address, whether the background service exists, and the main
 * screen's title and texts. Finally it draws the main window into target/start.png using native
 * graphics.
 */
package com.almezo.start;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.almezo.AppRun;
import com.almezo.app.Almezo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** What the start runs: MainActivity as a device brings it up, shown and drawn. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {

    @Test
    public void show() throws Exception {
        AppRun run = AppRun.start();
        System.out.println("Stand-in dispatch server: " + run.server.getAddress());
        // Real time has to pass so work scheduled by the app can come due; idle() then runs
        // whatever has been posted.
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            AppRun.idle();
            Thread.sleep(100);
        }
        System.out.println("Service running: " + (Almezo.backgroundService != null));
        View screen = run.main().getWindow().getDecorView();
        System.out.println("Screen: " + run.main().getTitle());
        System.out.print(AppRun.texts(screen));
        // Both sizes are raised to at least 1, because createBitmap rejects a zero width or
        // height, as an unlaid-out view would give.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(screen.getWidth(), 1), Math.max(screen.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        // This creates the target directory if it is absent, so the stream can open the file.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png.getAbsolutePath());
        run.stop();
    }
}
