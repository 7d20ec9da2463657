/*
 * Checks that the package's launch intent names MainActivity, that its list shows the four
 * screens' titles in order, and that tapping each row starts the matching screen.
 */
package com.galmebex.eungeung.newmp3.music.hhgj;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String P = "com.galmebex.eungeung.newmp3.music.hhgj.";

    @Test
    public void launcherListsTheScreensAndOpensTheTappedOne() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(P + "MainActivity", launch.getComponent().getClassName());

        MainActivity launcher = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        ListView list = launcher.findViewById(android.R.id.list);
        // Parallel arrays: row i must show titles[i] and open screens[i].
        String[] screens = {"Audio475697", "Audio475704", "Audio475721", "Audio475737"};
        int[] titles = {R.string.Audio475697_activity_title, R.string.Audio475704_activity_title,
                R.string.Audio475721_activity_title, R.string.Audio475737_activity_title};
        assertEquals(screens.length, list.getCount());
        // getNextStartedActivity removes the intent it returns, so each loop step sees exactly the
        // activity started by its own tap.
        for (int i = screens.length - 1; i >= 0; i--) {
            assertEquals(launcher.getString(titles[i]), ((TextView) list.getChildAt(i)).getText().toString());
            shadowOf(list).performItemClick(i);
            Intent started = shadowOf(launcher).getNextStartedActivity();
            assertEquals(P + screens[i], started.getComponent().getClassName());
        }
    }
}
