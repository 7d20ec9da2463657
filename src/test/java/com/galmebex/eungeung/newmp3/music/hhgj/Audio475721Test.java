/*
 * Checks the Audio475721 screen, whose list joins a bundled track with episodes read from a
 * podcast feed served by the stub server. Each test opens the screen through ScreenHost, which
 * also runs the stub server and the services, then acts on rows, the options menu or a track's
 * context menu. The feed is fetched when the screen opens, so the refresh test swaps the server
 * out before opening and restores it afterwards, and metadata stubs are registered before
 * openScreen so they are in place when the screen reads them.
 */
package com.galmebex.eungeung.newmp3.music.hhgj;

import static com.galmebex.eungeung.newmp3.music.hhgj.ScreenHost.row;
import static com.galmebex.eungeung.newmp3.music.hhgj.ScreenHost.rowTitles;
import static com.galmebex.eungeung.newmp3.music.hhgj.ScreenHost.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.view.Menu;
import android.view.Window;

import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;

import stubs.StubServer;

/** The Audio475721 screen, whose list is a bundled track and a podcast feed on the stub server. */
@RunWith(RobolectricTestRunner.class)
public class Audio475721Test {
    /**
     * The first episode's media URI; tests match it against the player's current item, the
     * metadata stub and the cache record.
     */
    private static final String EPISODE1 = "http://127.0.0.1:8765/audio/episode1.wav";

    @Rule
    public final ScreenHost host = new ScreenHost();

    @Test
    public void launcherOpensTheListExpandedFromTheFeedAndATappedEpisodePlays() {
        Audio475721 screen = host.openScreen(2);

        assertEquals(screen.getString(R.string.Audio475721_activity_title), screen.getTitle().toString());
        // Row 0 is the bundled track and rows 1 and 2 come from the feed, so row 1 below is the
        // first episode.
        assertEquals(List.of("Intro", "Episode 1: G", "Episode 2: B"), rowTitles(screen));

        row(screen, 1).performClick();
        host.advance(1200);
        assertEquals(AudioService.PlaybackState.Playing, host.service(AudioService.class).getState());
        // The player's current item carries the episode's URI, proving the row was mapped to the
        // feed item and not to the bundled track.
        assertEquals(EPISODE1, host.service(AudioService.class).getCurrentItem().uri);
        assertEquals("Episode 1: G", text(screen, R.id.track_title));
        assertEquals("0:03", text(screen, R.id.time_total));
    }

    @Test
    public void theNotificationOfAPlayingEpisodeOpensTheScreen() throws Exception {
        Audio475721 screen = host.openScreen(2);
        row(screen, 1).performClick();
        host.advance(1200);

        Notification playing = shadowOf(host.service(AudioService.class)).getLastForegroundNotification();
        // Sending the content intent is what tapping the notification does; the activity it starts
        // is then read from the application's queue.
        playing.contentIntent.send();
        Intent opened = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Audio475721.class.getName(), opened.getComponent().getClassName());
        // The extra tells the screen it was opened from the notification.
        assertTrue(opened.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void refreshExpandsTheFeedOnceItsHostAnswersAgain() throws Exception {
        // The feed's host is out of service when the screen opens: the expansion fails, the list stays empty.
        host.server.stop();
        // A bare HTTP server takes the stub server's port and answers every path with 503 and no
        // body, a response length of -1, so fetching the feed fails.
        HttpServer down = HttpServer.create(new InetSocketAddress("127.0.0.1", StubServer.DEFAULT_PORT), 0);
        down.createContext("/", exchange -> exchange.sendResponseHeaders(503, -1));
        down.start();
        Audio475721 screen = host.openScreen(2);
        // Stopping with a delay of 0 frees the port at once, so the stub server can start on it
        // again.
        down.stop(0);
        host.server = StubServer.start(StubServer.DEFAULT_PORT);
        // With the fetch failed the list has no rows at all, not even the bundled track.
        assertEquals(List.of(), rowTitles(screen));

        Menu menu = host.optionsMenu(screen);
        // Refresh asks the restored server again, and the three rows then appear.
        host.choose(screen, menu, "Refresh");
        assertEquals(List.of("Intro", "Episode 1: G", "Episode 2: B"), rowTitles(screen));
        // No action view is left on the refresh item once the refresh has finished.
        assertNull(menu.findItem(R.id.refresh).getActionView());
    }

    @Test
    public void trackInfoOfAnEpisodeShowsTheTagsOfItsFile() {
        // The tags are keyed by the episode's URI, so they reach the dialog only if the retriever
        // is given that URI as its source.
        ShadowMediaMetadataRetriever.addMetadata(EPISODE1, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Stub Band");
        ShadowMediaMetadataRetriever.addMetadata(EPISODE1, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Test Tones");
        ShadowMediaMetadataRetriever.addMetadata(EPISODE1, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        Audio475721 screen = host.openScreen(2);

        host.fromTrackMenu(screen, 1, "Track info");
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("A tone of 392 Hz.", text(info.getWindow().getDecorView(), R.id.title_text));
        assertEquals("The Stub Band", text(info.getWindow().getDecorView(), R.id.artist_text));
        assertEquals("Test Tones", text(info.getWindow().getDecorView(), R.id.album_text));
        assertEquals("2024", text(info.getWindow().getDecorView(), R.id.year_text));
    }

    @Test
    public void anEpisodeIsDownloadedWithoutPlaying() throws Exception {
        Audio475721 screen = host.openScreen(2);
        // Positions 5 to 7 of the episode's context menu are the download and play entries while
        // nothing is cached.
        assertEquals(List.of("Download and play", "Download", "Play"), ScreenHost.titles(host.longPress(row(screen, 1))).subList(5, 8));

        host.fromTrackMenu(screen, 1, "Download");
        AudioCacheService cache = host.service(AudioCacheService.class);
        assertTrue(cache.getStatus(EPISODE1).downloaded);
        // The cached file must match the served file byte for byte.
        assertArrayEquals(Files.readAllBytes(new File("stubs/www/audio/episode1.wav").toPath()),
                Files.readAllBytes(new File(cache.getFilePath(EPISODE1)).toPath()));
        // A plain Download leaves the player idle.
        assertFalse(host.service(AudioService.class).isPlaying());
        // Once cached, positions 5 and 6 offer playing and deleting instead.
        assertEquals(List.of("Play", "Delete download"), ScreenHost.titles(host.longPress(row(screen, 1))).subList(5, 7));
    }

    @Test
    public void trackInfoOfTheBundledTrackSurvivesARotationWhileItLoads() {
        Audio475721 screen = host.openScreen(2);
        // The screen turns before the file's tags are read: the playlist is loaded anew.
        screen.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, ScreenHost.find(host.longPress(row(screen, 0)), "Track info"));
        screen = host.recreate(screen);

        Dialog info = ShadowDialog.getLatestDialog();
        // The dialog must belong to the new instance and be showing; one still owned by the
        // destroyed screen fails the identity check.
        assertTrue(info.getOwnerActivity() == screen && info.isShowing());
        assertEquals("Intro", text(info.getWindow().getDecorView(), R.id.title_text));
    }

    @Test
    public void aScreenStoppedBeforeThePlayerConnectsLeavesNoBinding() {
        // create and start begin binding the player, and stop follows before anything is settled.
        ActivityController<Audio475721> screen = Robolectric.buildActivity(Audio475721.class).create().start();
        screen.stop();
        // An empty list of bound connections means stop released the binding that start began.
        assertEquals(List.of(), shadowOf(host.app).getBoundServiceConnections());
        screen.destroy();
    }
}
