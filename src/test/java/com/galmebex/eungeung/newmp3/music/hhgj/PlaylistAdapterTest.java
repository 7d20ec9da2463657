/*
 * Builds the Audio475737 playlist from its resource arrays and shows it in a RecyclerView through
 * PlaylistAdapter. It then checks each row's title and description, the marker on the current row,
 * and that taps and long presses reach the two listeners. taps and menus collect the positions and
 * item ids the adapter passes on. The view is measured and laid out by hand, since without that it
 * would create no rows.
 */
package com.galmebex.eungeung.newmp3.music.hhgj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {
    private final List<Integer> taps = new ArrayList<>();
    private final List<Integer> menus = new ArrayList<>();

    @Test
    public void rowsShowTracksAndPassTapsAndLongPressesToTheScreen() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(activity);
        // The path must be set before fromResources builds the list; it has the same form as the
        // other screens' playlist ids.
        builder.path = "Audio475737/playlist_906139_702461_475737";
        Playlist playlist = builder.fromResources(activity, R.array.Audio475737_track_files, R.array.Audio475737_track_titles,
                R.array.Audio475737_track_descriptions, R.array.Audio475737_track_types).build();
        // With index 1 current, row 1 shows the marker and row 0 hides it as INVISIBLE rather than
        // GONE.
        playlist.setCurrentIndex(1);

        RecyclerView recyclerView = new RecyclerView(activity);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setAdapter(new PlaylistAdapter(activity,
                new PlaylistAdapter.ItemClickListener() {
                    @Override
                    public void onItemClick(int position) {
                        taps.add(position);
                    }
                },
                new PlaylistAdapter.ItemMenuListener() {
                    @Override
                    public void onCreateItemMenu(ContextMenu menu, int itemId) {
                        menus.add(itemId);
                        menu.add(6, itemId, 0, "Track info");
                    }
                },
                playlist, R.layout.audio_list_row_audio475737));
        activity.setContentView(recyclerView);
        // A fixed 480 × 800 pixel measure and layout is what makes the adapter bind its rows; all
        // three fit in that height.
        recyclerView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recyclerView.layout(0, 0, 480, 800);

        assertEquals(3, recyclerView.getChildCount());
        View row = recyclerView.getChildAt(1);
        assertEquals("Tone", ((TextView) row.findViewById(R.id.audio_row_title)).getText().toString());
        assertEquals("A tone to download", ((TextView) row.findViewById(R.id.audio_row_description)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.audio_row_current).getVisibility());
        assertEquals(View.INVISIBLE, recyclerView.getChildAt(0).findViewById(R.id.audio_row_current).getVisibility());

        // Tapping row 2 passes position 2 to onItemClick. Long-pressing row 1 builds the context
        // menu with itemId 1, so the item id is the row position.
        recyclerView.getChildAt(2).performClick();
        assertTrue(row.performLongClick());
        assertEquals("[2]", taps.toString());
        assertEquals("[1]", menus.toString());
    }
}
