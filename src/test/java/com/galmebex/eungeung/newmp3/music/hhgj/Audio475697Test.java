/*
 * Drives the Audio475697 screen through ScreenHost, which opens the screen, taps and long-presses
 * its rows and chooses menu items. The checks cover the screen, the playlist manager's saved file
 * and status, the AudioService and the download cache. The first test edits the saved playlist
 * file so that a loaded list can be told apart from a rebuilt one.
 */
package com.galmebex.eungeung.newmp3.music.hhgj;

import static com.galmebex.eungeung.newmp3.music.hhgj.ScreenHost.row;
import static com.galmebex.eungeung.newmp3.music.hhgj.ScreenHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The Audio475697 screen, used as a user uses it, with the services run as the device runs them. */
@RunWith(RobolectricTestRunner.class)
public class Audio475697Test {
    /** Its tracks, the podcast feed expanded into its episodes. */
    private static final List<String> TRACKS = List.of("Low Chime", "High Chime", "Tone", "Episode 1: G", "Episode 2: B");

    @Rule
    public final ScreenHost host = new ScreenHost();

    /** The titles of the list's rows, those scrolled out of sight too (ScreenHost.rowTitles reads the laid-out rows). */
    private static List<String> rowTitles(Audio475697 screen) {
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        List<String> titles = new ArrayList<>();
        // getItem cannot return null here because i stays below getItemCount.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            titles.add(adapter.getItem(i).title);
        }
        return titles;
    }

    @Test
    public void launcherOpensItAndItsManagerBuildsSavesLoadsAndRefreshesItsPlaylist() throws Exception {
        Audio475697 screen = host.openScreen(0);

        assertEquals(screen.getString(R.string.Audio475697_activity_title), screen.getTitle().toString());
        // No list was saved yet: the manager builds it from the screen's tracks and saves it.
        assertEquals(TRACKS, rowTitles(screen));
        // The status the manager stored after its last operation; SAVED shows the built list was
        // written.
        assertEquals(PlaylistStatus.SAVED, Audio475697_PlaylistManager.readStatus(screen));
        File saved = new File(screen.getFilesDir(), "Audio475697_playlist.json");
        String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        // Marks the first title in the saved file, so a later list showing the mark can only have
        // come from the file.
        Files.write(saved.toPath(), json.replace("Low Chime", "Low Chime (saved)").getBytes(StandardCharsets.UTF_8));

        // The next visit shows the saved list, loaded by the manager.
        screen.finish();
        screen = host.openScreen(0);
        // The mark proves the manager loaded the file rather than building the list again.
        assertEquals("Low Chime (saved)", rowTitles(screen).get(0));

        // Refresh builds it anew.
        host.choose(screen, host.optionsMenu(screen), screen.getString(R.string.audio_menu_refresh));
        // The mark is gone, so refresh did not use the saved file.
        assertEquals(TRACKS, rowTitles(screen));
    }

    @Test
    public void tappedTrackPlays() {
        Audio475697 screen = host.openScreen(0);
        host.tap(row(screen, 1));
        // Lets 500 ms of host time pass so the service can start playing before its state is read.
        host.advance(500);

        AudioService player = host.service(AudioService.class);
        assertEquals(AudioService.PlaybackState.Playing, player.getState());
        assertEquals("High Chime", player.getCurrentItem().title);
        // The screen follows the service: its title label and pause button reflect the playing
        // track.
        assertEquals("High Chime", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void trackInfoReachesDialog2ThroughTheTrackListHelpers() {
        Audio475697 screen = host.openScreen(0);
        // Chooses the track info item from the first row's context menu, a path that goes through
        // PlaylistAdapter's menu listener.
        host.fromTrackMenu(screen, 0, screen.getString(R.string.audio_context_menu_track_info));

        // The bundled chime carries no tags: its title and description from the playlist.
        View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Low Chime", text(info, R.id.title_text));
        assertEquals("A bundled tone of 330 Hz", text(info, R.id.description_text));
        // With no artist tag, the artist line is hidden rather than left blank.
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void aDownloadLostWhileTheAppWasAwayIsOfferedAgain() throws Exception {
        // A new process, and the cache file of the last run says Tone was downloaded to a file
        // that is gone since.
        AudioCacheService.registerMap("audio_cache.dat", null);
        String tone = "http://127.0.0.1:8765/audio/tone.wav";
        AudioCacheMap lastRun = new AudioCacheMap(null);
        lastRun.setState(tone, CacheItem.CacheState.DOWNLOADED);
        lastRun.setDownloaded(tone, true);
        // The recorded path is under the app's files but the file is never created, so the cache
        // says downloaded while nothing is on disk.
        lastRun.setPath(tone, new File(host.app.getFilesDir(), "audio_cache/gone.wav").getPath());
        lastRun.write(host.app, "audio_cache.dat");

        Audio475697 screen = host.openScreen(0);

        // Row 2 is Tone, third in TRACKS; the long-press opens its context menu, and titles lists
        // the items offered.
        List<String> offered = ScreenHost.titles(host.longPress(row(screen, 2)));
        assertTrue(offered.contains(screen.getString(R.string.audio_context_menu_download)));
        // Offering download but not delete shows that the missing file was noticed when the screen
        // opened.
        assertFalse(offered.contains(screen.getString(R.string.audio_context_menu_delete_download)));
    }
}
