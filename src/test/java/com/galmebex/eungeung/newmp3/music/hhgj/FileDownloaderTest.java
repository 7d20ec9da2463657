/*
 * Runs FileDownloader against a StubServer that serves the files under stubs/www, and checks the
 * outcome through recorded local broadcasts (DOWNLOADING, DOWNLOADED, ERROR, CANCELLED) and
 * through the files left behind. Each test builds its intent with download() and handles it either
 * at once on the test thread with onHandleIntent, or through onStartCommand's queue, which runs on
 * the service's own worker thread. A fresh server is started for each test and stopped in
 * tearDown.
 */
package com.galmebex.eungeung.newmp3.music.hhgj;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private static final String P = "com.galmebex.eungeung.newmp3.music.hhgj.";

    private StubServer server;
    private List<Intent> broadcasts;
    private File target;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server pick a free port; server.url builds addresses on whatever port it
        // got.
        server = StubServer.start(0);
        Context context = RuntimeEnvironment.getApplication();
        // The tests also check that no file with this path plus ".part" is left after a failure or
        // a cancel.
        target = new File(context.getFilesDir(), "cache/tone.wav");
        broadcasts = ScreenHost.localBroadcasts(context, P + "FileDownloader.broadcast.",
                "DOWNLOADING", "DOWNLOADED", "ERROR", "CANCELLED");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The intent that AudioCacheService sends for a download. */
    private Intent download(String path) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class);
        intent.putExtra(P + "extra.FROM_URI", server.url(path));
        intent.putExtra(P + "extra.TO_PATH", target.getPath());
        // OVERWRITE is false, and text/html is the one refused type; the second error case depends
        // on that list.
        intent.putExtra(P + "extra.OVERWRITE", false);
        intent.putStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Collections.singletonList("text/html")));
        return intent;
    }

    private void handle(Intent intent) {
        // onHandleIntent runs on the test thread, so the download is finished when this returns;
        // its broadcasts still wait for the main looper.
        Robolectric.buildIntentService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
    }

    private String last() {
        // Idling the main looper delivers the posted broadcasts; with none recorded, the get below
        // throws.
        shadowOf(Looper.getMainLooper()).idle();
        String action = broadcasts.get(broadcasts.size() - 1).getAction();
        return action.substring(action.lastIndexOf('.') + 1);
    }

    @Test
    public void downloadsTheFileAndBroadcastsItsPath() throws Exception {
        handle(download("audio/tone.wav"));

        assertEquals("DOWNLOADED", last());
        assertEquals(target.getAbsolutePath(), broadcasts.get(broadcasts.size() - 1).getStringExtra(P + "extra.TO_PATH"));
        // The expected bytes are read from stubs/www relative to the working directory, so the
        // test must run from the folder that holds stubs.
        assertArrayEquals(Files.readAllBytes(new File("stubs/www/audio/tone.wav").toPath()), Files.readAllBytes(target.toPath()));

        // A folder as the target: the file is named after the address.
        File folder = new File(target.getParentFile(), "folder");
        folder.mkdirs();
        // TO_PATH now names an existing folder, and the file is saved inside it under the
        // address's last segment.
        handle(download("audio/tone.wav").putExtra(P + "extra.TO_PATH", folder.getPath()));
        assertEquals("DOWNLOADED", last());
        assertEquals(new File(folder, "tone.wav").getAbsolutePath(), broadcasts.get(broadcasts.size() - 1).getStringExtra(P + "extra.TO_PATH"));
    }

    @Test
    public void serverErrorAndDisallowedTypeGiveErrorAndLeaveNoFile() {
        handle(download("audio/missing.wav"));
        assertEquals("ERROR", last());
        // The server's 404 status has to appear in the error text.
        assertTrue(broadcasts.get(broadcasts.size() - 1).getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));

        File page = new File(RuntimeEnvironment.getApplication().getFilesDir(), "page.html");
        try {
            // The page exists on the server only during this one download and is removed in
            // finally even if handle throws.
            Files.write(new File("stubs/www/page.html").toPath(), "<html></html>".getBytes());
            handle(download("page.html"));
        } catch (Exception e) {
            throw new AssertionError(e);
        } finally {
            new File("stubs/www/page.html").delete();
        }
        assertEquals("ERROR", last());
        assertFalse(target.exists() || page.exists());
        assertFalse(new File(target.getPath() + ".part").exists());
    }

    @Test
    public void cancelStopsTheRunningDownloadAndLeavesTheQueuedOneToRun() throws Exception {
        FileDownloader service = Robolectric.buildIntentService(FileDownloader.class).create().get();
        // Both downloads are queued through onStartCommand, so the worker runs the endless live
        // stream first and the tone only after it ends.
        service.onStartCommand(download("live/stream"), 0, 1);
        File next = new File(target.getParentFile(), "next.wav");
        service.onStartCommand(download("audio/tone.wav").putExtra(P + "extra.TO_PATH", next.getPath()), 0, 2);
        File part = new File(target.getPath() + ".part");
        // Waits up to 5 s (100 × 50 ms) until the stream has written bytes to its .part file, so
        // the cancel hits a download that is running.
        for (int i = 0; i < 100 && part.length() == 0; i++) {
            Thread.sleep(50);
        }
        Intent cancel = new Intent(P + "FileDownloader.action.CANCEL");
        cancel.putExtra(P + "extra.FROM_URI", server.url("live/stream"));
        // The cancel names the running download by its FROM_URI; right after it the service has
        // not stopped itself, since work is still queued.
        service.onStartCommand(cancel, 0, 3);
        assertFalse(shadowOf(service).isStoppedBySelf());

        // The service works through its queue: the stream, the tone, then the cancel request.
        for (int i = 0; i < 400 && shadowOf(service).getStopSelfId() != 3; i++) {
            Thread.sleep(25);
        }
        // Called only to idle the main looper so the worker's broadcasts are delivered; its result
        // is not needed.
        last();
        service.onDestroy();
        List<String> actions = new ArrayList<>();
        broadcasts.forEach(b -> actions.add(b.getAction().substring(b.getAction().lastIndexOf('.') + 1)));
        // The cancel request itself adds no broadcast after the tone's DOWNLOADED.
        assertEquals(List.of("DOWNLOADING", "CANCELLED", "DOWNLOADING", "DOWNLOADED"), actions);
        assertTrue(next.exists());
        // A cancelled download leaves neither its target nor its .part file.
        assertFalse(target.exists() || part.exists());
    }
}
