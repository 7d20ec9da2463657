package com.galmebex.eungeung.newmp3.music.hhgj;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The Audio475737 screen, used as a user uses it, with the services run as the device runs them. */
@RunWith(RobolectricTestRunner.class)
public class Audio475737Test {
    @Rule
    public final ScreenHost host = new ScreenHost();

    /** The launcher's fourth entry opens the screen. */
    private Audio475737 openScreen() {
        MainActivity launcher = host.launcher();
        ListView list = launcher.findViewById(android.R.id.list);
        shadowOf(list).performItemClick(3);
        return host.follow(launcher);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static List<String> rowTitles(Audio475737 screen) {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            titles.add(text(recycler.getChildAt(i), R.id.audio_row_title));
        }
        return titles;
    }

    @Test
    public void launcherOpensTheScreenWithItsTracks() {
        Audio475737 screen = openScreen();

        assertEquals(screen.getString(R.string.Audio475737_activity_title), screen.getTitle().toString());
        assertEquals(List.of("Beep", "Tone", "Live Tone Radio"), rowTitles(screen));
        assertEquals("No track", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals("0:00", text(screen.getWindow().getDecorView(), R.id.time_total));
    }

    @Test
    public void tappingATrackPlaysIt() {
        Audio475737 screen = openScreen();
        View decor = screen.getWindow().getDecorView();
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        recycler.getChildAt(0).performClick();
        host.advance(1200);

        AudioService player = host.service(AudioService.class);
        assertEquals(AudioService.PlaybackState.Playing, player.getState());
        assertEquals("Beep", text(decor, R.id.track_title));
        assertEquals("0:01", text(decor, R.id.time_current));
        assertEquals("0:03", text(decor, R.id.time_total));
    }
}
