/*
 * Renders the launcher and the screen its entry at index 3 opens, through ScreenHost's launcher()
 * and follow(), and draws each window's decor view into a PNG under target; the NATIVE graphics
 * mode makes drawing produce real pixels.
 */
package com.galmebex.eungeung.newmp3.music.hhgj;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Starts the app under Robolectric (`mvn test -Dtest=StartApp`): opens the launcher, then its
 * Audio475737 entry, and saves what each shows as target/launcher.png and target/Audio475737.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Rule
    public final ScreenHost host = new ScreenHost();

    @Test
    public void startTheApp() throws IOException {
        MainActivity launcher = host.launcher();
        screenshot(launcher, "launcher");

        // Index 3 is the fourth entry; follow() casts the opened screen to Audio475737, so any
        // other class fails there.
        shadowOf((ListView) launcher.findViewById(android.R.id.list)).performItemClick(3);
        Audio475737 screen = host.follow(launcher);
        screenshot(screen, "Audio475737");
    }

    private static void screenshot(Activity activity, String name) throws IOException {
        View decor = activity.getWindow().getDecorView();
        // The decor's size after layout sets the bitmap's size; a zero size would make
        // createBitmap fail.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist.
        File file = new File("target", name + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            // compress returns false when encoding fails, which fails the test; PNG is lossless,
            // so the quality value has no effect.
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
    }
}
