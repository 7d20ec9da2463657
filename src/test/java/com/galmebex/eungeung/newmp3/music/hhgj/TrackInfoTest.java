/*
 * Tests the AsyncTasks that fetch a live stream's status figures and that read the tags of assets
 * and files; each task is handed a listener that appends whatever it receives to answers. Every
 * test has its own StubServer on a free port, started and stopped around it. await() clears
 * answers, blocks on the task's background result for up to 20 s, then idles the main looper so
 * the result is delivered. For the retriever cases the tags or an exception are registered with
 * ShadowMediaMetadataRetriever for each data source beforehand.
 */
package com.galmebex.eungeung.newmp3.music.hhgj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private StubServer server;
    /**
     * Callbacks in the order they arrive: metadata objects, and path reports as strings.
     */
    private final List<Object> answers = new ArrayList<>();

    /** What a screen's stream listener hears: the answer, then any failure report. */
    private final TrackResolveListener streamListener = new TrackResolveListener() {
        @Override
        public void onTrackLoaded(StreamMetadata metadata) {
            answers.add(metadata);
        }

        @Override
        public void onPathReported(String path, int result) {
            // A report reads as the path, a space, then the result code, which is the form the
            // assertions compare.
            answers.add(path + " " + result);
        }
    };

    private final MetadataCallback tagsCallback = new MetadataCallback() {
        @Override
        public void onMetadataLoaded(TrackMetadata metadata) {
            answers.add(metadata);
        }
    };

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Waits for the background work, then lets the main thread deliver the result alone. */
    private void await(AsyncTask<?, ?, ?> task) throws Exception {
        // Cleared first, so answers holds only this task's callbacks.
        answers.clear();
        task.get(20, TimeUnit.SECONDS);
        // The result is posted to the main looper, so idling it is what runs the listener.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void statusPageOfTheLiveStreamIsParsedIntoItsFigures() throws Exception {
        // Every figure asserted below comes from the status page the stub server serves for
        // live/stream.
        await(new MetadataTask(streamListener).execute(server.url("live/stream")));

        assertEquals(1, answers.size());
        StreamMetadata status = (StreamMetadata) answers.get(0);
        assertEquals(12, status.currentListeners);
        assertEquals(1, status.streamStatus);
        assertEquals(37, status.peakListeners);
        assertEquals(100, status.maxListeners);
        assertEquals(9, status.uniqueListeners);
        assertEquals(128, status.bitrate);
        assertEquals("Stub Tones - A, Live & Loud", status.getNowPlaying());
    }

    @Test
    public void failedLookupStillAnswersAndReportsTheStreamUrl() throws Exception {
        // An empty temporary folder as root gives a server with no status page.
        File root = Files.createTempDirectory("nostatus").toFile();
        StubServer noStatusPage = StubServer.start(0, root);
        String withoutPage = noStatusPage.url("stream");
        await(new MetadataTask(streamListener).execute(withoutPage));
        // Stopped after the first lookup, so the second one finds nothing listening on that port.
        noStatusPage.stop();
        root.delete();
        assertEquals(2, answers.size());
        // assertSame shows that a failure answers with the one shared empty instance before it
        // reports the path.
        assertSame(StreamMetadata.empty(), answers.get(0));
        assertEquals(withoutPage + " -3", answers.get(1));

        // The server is gone now: nothing answers on its port.
        await(new MetadataTask(streamListener).execute(withoutPage));
        assertSame(StreamMetadata.empty(), answers.get(0));
        // With nothing listening, the reported code differs from the case of the missing page.
        assertEquals(withoutPage + " -1", answers.get(1));
    }

    @Test
    public void tagsOfAnAssetAndOfAFileAreReadThroughTheRetriever() throws Exception {
        // As a screen opens an asset of its playlist's folder: a stretch of the APK.
        AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets().openFd("Audio475737/beep.wav");
        // The source is built from the descriptor, offset and length, so the tags planted below
        // are found when the task reads the same stretch.
        DataSource assetSource = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Stub Band");
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
        // The task receives the descriptor itself.
        await(new AssetInfoTask(tagsCallback).execute(asset));
        TrackMetadata tags = (TrackMetadata) answers.get(0);
        assertEquals("The Stub Band", tags.artist);
        assertEquals("Tone", tags.getTitle());
        // No album was planted, so it stays null.
        assertNull(tags.album);

        String file = server.url("audio/tone.wav");
        // For a file the tags are keyed by its URL string.
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tests");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER, "3/12");
        await(new FileMetadataLoader(tagsCallback).execute(file));
        tags = (TrackMetadata) answers.get(0);
        assertEquals("Tests", tags.album);
        assertEquals("2024", tags.year);
        // From "3/12" only the part before the slash is kept as the track number.
        assertEquals("3", tags.getTrackNumber());

        // A file the device cannot read still answers, with no tags.
        String broken = server.url("audio/broken.mp3");
        // The retriever throws for this source, yet the task still answers.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken), new IllegalArgumentException());
        await(new FileMetadataLoader(tagsCallback).execute(broken));
        // The answer is a TrackMetadata with no album.
        assertNull(((TrackMetadata) answers.get(0)).album);
    }
}
