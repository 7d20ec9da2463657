package com.galmebex.eungeung.newmp3.music.hhgj;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubs.StubServer;

/** The Audio475721 screen, whose list is a bundled track and a podcast feed on the stub server. */
@RunWith(RobolectricTestRunner.class)
public class Audio475721Test {
    private static final String EPISODE1 = "http://127.0.0.1:8765/audio/episode1.wav";

    @Rule
    public final ScreenHost host = new ScreenHost();

    private Audio475721 screen;

    /** The launcher's third entry opens the screen. */
    private void openScreen() {
        MainActivity launcher = host.launcher();
        ListView list = launcher.findViewById(android.R.id.list);
        shadowOf(list).performItemClick(2);
        screen = host.follow(launcher);
    }

    private String text(int id) {
        return ((TextView) screen.getWindow().getDecorView().findViewById(id)).getText().toString();
    }

    private View row(int index) {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        return recycler.getLayoutManager().findViewByPosition(index);
    }

    private List<String> rowTitles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; row(i) != null; i++) {
            titles.add(((TextView) row(i).findViewById(R.id.audio_row_title)).getText().toString());
        }
        return titles;
    }

    /** Long-presses the track's row and picks the entry from its context menu. */
    private void fromTrackMenu(int index, String entry) {
        host.choose(screen, host.longPress(row(index)), entry);
    }

    @Test
    public void launcherOpensTheListExpandedFromTheFeedAndATappedEpisodePlays() {
        openScreen();

        assertEquals(screen.getString(R.string.Audio475721_activity_title), screen.getTitle().toString());
        assertEquals(List.of("Intro", "Episode 1: G", "Episode 2: B"), rowTitles());

        row(1).performClick();
        host.advance(1200);
        assertEquals(AudioService.PlaybackState.Playing, host.service(AudioService.class).getState());
        assertEquals(EPISODE1, host.service(AudioService.class).getCurrentItem().uri);
        assertEquals("Episode 1: G", text(R.id.track_title));
        assertEquals("0:03", text(R.id.time_total));
    }

    @Test
    public void refreshExpandsTheFeedOnceItsHostAnswersAgain() throws Exception {
        // The feed's host is out of service when the screen opens: the expansion fails, the list stays empty.
        host.server.stop();
        HttpServer down = HttpServer.create(new InetSocketAddress("127.0.0.1", StubServer.DEFAULT_PORT), 0);
        down.createContext("/", exchange -> exchange.sendResponseHeaders(503, -1));
        down.start();
        openScreen();
        down.stop(0);
        host.server = StubServer.start(StubServer.DEFAULT_PORT);
        assertEquals(List.of(), rowTitles());

        Menu menu = host.optionsMenu(screen);
        host.choose(screen, menu, "Refresh");
        assertEquals(List.of("Intro", "Episode 1: G", "Episode 2: B"), rowTitles());
        assertNull(menu.findItem(R.id.refresh).getActionView());
    }

    @Test
    public void trackInfoOfAnEpisodeShowsTheTagsOfItsFile() {
        ShadowMediaMetadataRetriever.addMetadata(EPISODE1, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Stub Band");
        ShadowMediaMetadataRetriever.addMetadata(EPISODE1, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Test Tones");
        ShadowMediaMetadataRetriever.addMetadata(EPISODE1, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        openScreen();

        fromTrackMenu(1, "Track info");
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("A tone of 392 Hz.", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("The Stub Band", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("Test Tones", ((TextView) info.findViewById(R.id.album_text)).getText().toString());
        assertEquals("2024", ((TextView) info.findViewById(R.id.year_text)).getText().toString());
    }

    @Test
    public void anEpisodeIsDownloadedWithoutPlaying() throws Exception {
        openScreen();
        assertEquals(List.of("Download and play", "Download", "Play"), ScreenHost.titles(host.longPress(row(1))).subList(5, 8));

        fromTrackMenu(1, "Download");
        AudioCacheService cache = host.service(AudioCacheService.class);
        assertTrue(cache.getStatus(EPISODE1).downloaded);
        assertArrayEquals(Files.readAllBytes(new File("stubs/www/audio/episode1.wav").toPath()),
                Files.readAllBytes(new File(cache.getFilePath(EPISODE1)).toPath()));
        assertFalse(host.service(AudioService.class).isPlaying());
        assertEquals(List.of("Play", "Delete download"), ScreenHost.titles(host.longPress(row(1))).subList(5, 7));
    }
}
