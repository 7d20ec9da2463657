/*
 * Drives the Audio475704 screen through its own rows, context menus and dialogs, then checks what
 * the playback and cache services did in response, all under Robolectric with ScreenHost as the
 * shared rule. longPress and choose work as a pair: longPress opens a row's context menu and
 * returns its titles, and choose clicks one of those titles in the same dialog, so choose must
 * always follow a longPress. Static state that outlives a test, the registered cache map and the
 * metadata data-source transform, is cleared in tearDown.
 */
package com.galmebex.eungeung.newmp3.music.hhgj;

import static com.galmebex.eungeung.newmp3.music.hhgj.ScreenHost.row;
import static com.galmebex.eungeung.newmp3.music.hhgj.ScreenHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The Audio475704 screen, used as a user uses it, with the services run as the device runs them. */
@RunWith(RobolectricTestRunner.class)
public class Audio475704Test {
    /**
     * Stream URI on the local stub server; the cache service is asked about items by this exact
     * string, so getStatus must be given it unchanged.
     */
    private static final String TONE = "http://127.0.0.1:8765/audio/tone.wav";

    @Rule
    public final ScreenHost host = new ScreenHost();

    @After
    public void tearDown() {
        // Registering null drops the cache map kept under this file name, so a later test does not
        // see this test's downloads or queued items.
        AudioCacheService.registerMap("audio_cache.dat", null);
        // Undoes the file-descriptor transform set in the track info test, which would otherwise
        // keep turning descriptors into asset keys in later tests.
        DataSource.reset();
    }

    /** Long-presses the track's row: the titles of the context menu that opens. */
    private List<String> longPress(Audio475704 screen, int track) {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        // RecyclerView keeps view holders only for laid-out rows, so the row is scrolled into view
        // and layout settled first; findViewHolderForAdapterPosition would otherwise return null
        // for an off-screen row.
        recycler.scrollToPosition(track);
        host.settle();
        assertTrue(recycler.findViewHolderForAdapterPosition(track).itemView.performLongClick());
        // The context menu shows as an AlertDialog whose ListView items are the menu titles in
        // display order, which choose later finds by index.
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.getCount(); i++) {
            titles.add(menu.getItemAtPosition(i).toString());
        }
        return titles;
    }

    /** Picks the entry of the open context menu, then lets its work run. */
    private void choose(List<String> menu, String title) {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The index comes from the titles of the same longPress, so it matches the dialog's list
        // position; settle then runs the work the entry starts.
        shadowOf(list).performItemClick(menu.indexOf(title));
        host.settle();
    }

    @Test
    public void launcherOpensTheScreenAndATappedTrackPlays() {
        Audio475704 screen = host.openScreen(1);
        assertEquals(screen.getString(R.string.Audio475704_activity_title), screen.getTitle().toString());

        // The row's title is read before the tap so the same name can be matched on the player bar
        // afterwards.
        assertEquals("Bell E", text(row(screen, 1), R.id.audio_row_title));
        row(screen, 1).performClick();
        host.advance(1200);

        assertEquals(AudioService.PlaybackState.Playing, host.service(AudioService.class).getState());
        assertEquals("Bell E", text(screen, R.id.track_title));
        // The total time is shown as minutes and seconds once the player has prepared the track.
        assertEquals("0:03", text(screen, R.id.time_total));
    }

    @Test
    public void trackInfoShowsTheTagsOfAnAssetAndTheStatusOfTheLiveStream() throws Exception {
        // The device reads the bundled bell's tags; an asset is known by where it starts in the APK.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The asset is opened only to learn its start offset, so the metadata is stored under the
        // same "asset@offset" key the transform produces when the screen hands this asset's
        // descriptor to the retriever.
        AssetFileDescriptor bell = host.app.getAssets().openFd("Audio475704/bell_a.wav");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + bell.getStartOffset()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Stub Band");
        bell.close();
        Audio475704 screen = host.openScreen(1);

        // Track 0 is the bundled asset, so its dialog reads tags through the descriptor key set up
        // above.
        choose(longPress(screen, 0), "Track info");
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Bell A", text(info.getWindow().getDecorView(), R.id.title_text));
        assertEquals("The Stub Band", text(info.getWindow().getDecorView(), R.id.artist_text));
        ((android.support.v7.app.AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A device prepares a managed dialog on every showDialog, Robolectric only when it creates it.
        screen.removeDialog(2);

        // Track 2 is the live stream: the same dialog now fills station status fields instead of
        // file tags.
        choose(longPress(screen, 2), "Track info");
        info = ShadowDialog.getLatestDialog();
        // The title field joins the station name and the now-playing line with a blank line
        // between them.
        assertEquals("Live Tone Radio\n\nStub Tones - A, Live & Loud", text(info.getWindow().getDecorView(), R.id.title_text));
        assertEquals("Station is online\nListeners: 12 of 9\nPeak listeners: 37\nMaximum listeners: 100\nBitrate: 128 kbit/s",
                text(info.getWindow().getDecorView(), R.id.shoutcast_text));
    }

    @Test
    public void downloadAndPlayFetchesTheTrackPlaysItFromTheCacheAndItsDownloadCanBeDeleted() {
        Audio475704 screen = host.openScreen(1);
        List<String> menu = longPress(screen, 3);
        // A remote track that is neither cached nor playing lists eight entries, with the three
        // download and play entries at positions 5 to 7.
        assertEquals(List.of("Track info", "Set as ringtone", "Set as notification sound", "Set as alarm sound", "Share",
                "Download and play", "Download", "Play"), menu);
        choose(menu, "Download and play");
        host.advance(1200);

        AudioCacheService cache = host.service(AudioCacheService.class);
        CacheItem downloaded = cache.getStatus(TONE);
        // Both the cache record and the file on disk are checked, since the downloaded flag alone
        // would not prove the bytes were written.
        assertTrue(downloaded.downloaded && new File(downloaded.filePath).exists());
        AudioService player = host.service(AudioService.class);
        assertEquals(AudioService.PlaybackState.Playing, player.getState());
        // Not streaming shows the player took the cached file rather than the remote URI.
        assertFalse(player.isStreaming());
        assertEquals("Tone", text(screen, R.id.track_title));

        menu = longPress(screen, 3);
        // Once the track plays from the cache, the entries from position 5 on switch to playback
        // control and deletion.
        assertEquals(List.of("Pause", "Stop", "Play from the beginning", "Delete download"), menu.subList(5, menu.size()));
        choose(menu, "Delete download");
        // No advance follows choose, so the deletion has finished by the time the menu action
        // returns.
        assertFalse(cache.getStatus(TONE).downloaded);
        assertFalse(new File(downloaded.filePath).exists());
    }

    @Test
    public void aDownloadLeftQueuedIsStartedAgainWhenTheScreenOpens() {
        // The cache of an earlier run: the app stopped before the tone's download began.
        AudioCacheMap saved = new AudioCacheMap(null);
        // Only the state is set and the map is never written to disk; registerMap hands it to the
        // service under the file name it uses.
        saved.setState(TONE, CacheItem.CacheState.QUEUED);
        AudioCacheService.registerMap("audio_cache.dat", saved);

        // No tap and no menu: opening the screen alone must pick up the queued item and finish its
        // download.
        host.openScreen(1);

        CacheItem tone = host.service(AudioCacheService.class).getStatus(TONE);
        assertTrue(tone.downloaded && new File(tone.filePath).exists());
    }

    @Test
    public void aScreenStoppedBeforeThePlayerConnectsLeavesNoBinding() {
        // create and start begin binding the player, and stop follows with no settle in between.
        ActivityController<Audio475704> screen = Robolectric.buildActivity(Audio475704.class).create().start();
        screen.stop();
        // An empty list shows stop released the binding even though the screen never got to use
        // the player.
        assertEquals(List.of(), shadowOf(host.app).getBoundServiceConnections());
        screen.destroy();
    }
}
