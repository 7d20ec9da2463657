/*
 * Tests AudioCacheService directly, with the test doing the host's part of starting services:
 * runUntil idles the main looper, hands each started intent to one instance per service class and
 * waits for work off the main thread. The cache service is either made by newCacheService or built
 * on its first start, and every instance goes into running so stopAll can destroy them and
 * unregister their receivers. Cache broadcasts are reduced to their last name part in broadcasts,
 * and autoplay is seen as broadcasts of the PLAY action, counted by plays.
 */
package com.galmebex.eungeung.newmp3.music.hhgj;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix used to build the cache's action, extra and broadcast names.
     */
    private static final String P = "com.galmebex.eungeung.newmp3.music.hhgj.";
    /**
     * Action of the autoplay broadcast; plays counts sent broadcasts that carry it.
     */
    private static final String PLAY = "test.PLAY";

    private StubServer server;
    private Application app;
    /** The running instance of each service, as the device keeps one per class. */
    private final Map<String, Service> running = new HashMap<>();
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * Grows over all starts in a test, so each onStartCommand gets a new start id as on a device.
     */
    private int startId;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            // Keeps only the part after the last dot, so an action ending in ".broadcast.SAVED" is
            // stored as "SAVED".
            broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
    };

    @Before
    public void setUp() throws Exception {
        // With port 0 the URIs must come from server.url rather than a fixed address.
        server = StubServer.start(0);
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"SAVED", "LOADED", "DOWNLOADED", "DELETED", "ERROR"}) {
            filter.addAction(P + "AudioCache.broadcast." + name);
        }
        // An intent matches a filter only if the filter holds all of the intent's categories, so
        // adding the default category lets broadcasts that carry it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        stopAll();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop();
        // Clearing every map file a test uses keeps the static registry from handing one test's
        // map to the next.
        for (String file : new String[]{"audio_cache.dat", "a.dat", "b.dat"}) {
            AudioCacheService.registerMap(file, null);
        }
    }

    /** LocalBroadcastManager outlives a test, so the services unregister their receivers. */
    private void stopAll() {
        // onDestroy is called directly since these services are never stopped through the
        // platform.
        for (Service service : running.values()) service.onDestroy();
        running.clear();
    }

    private AudioCacheService newCacheService() {
        // Built and created but not started; the test drives it through its methods, and runUntil
        // routes started intents for this class to this same instance.
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        running.put(AudioCacheService.class.getName(), service);
        return service;
    }

    private PendingIntent play() {
        // Sending it records a PLAY broadcast on the application, which plays counts.
        return PendingIntent.getBroadcast(app, 1, new Intent(PLAY), PendingIntent.FLAG_IMMUTABLE);
    }

    /** The intent a screen starts for a download, with a play request when autoplay is wanted. */
    private Intent download(String uri, boolean autoplay) {
        Intent intent = new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class);
        intent.putExtra(P + "extra.FROM_URI", uri);
        intent.putExtra(P + "extra.AUTOPLAY", autoplay);
        // Without autoplay no play intent is attached, so such a download adds nothing to plays.
        if (autoplay) intent.putExtra(P + "extra.AUTOPLAY_INTENT", play());
        return intent;
    }

    /** Does the host's part: hands each started intent to its service until done holds. */
    @SuppressWarnings("unchecked")
    private void runUntil(BooleanSupplier done) throws Exception {
        // At most 400 rounds with a 25 ms sleep each, so a condition that never holds fails after
        // about ten seconds of sleeping.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                String name = started.getComponent().getClassName();
                Service service = running.get(name);
                if (service == null) {
                    // A service no test code created yet is built with the intent that starts it
                    // and kept for later starts.
                    service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), started).create().get();
                    running.put(name, service);
                }
                service.onStartCommand(started, 0, ++startId);
                // Services that stop themselves are destroyed as on a device, but the cache
                // service is kept so the test's reference and its state stay the running ones.
                if (shadowOf(service).isStoppedBySelf() && !(service instanceof AudioCacheService)) {
                    service.onDestroy();
                    running.remove(name);
                }
            }
            // The sleep gives work running off the main thread time to progress before the looper
            // is idled again.
            Thread.sleep(25);
        }
        // A final idle delivers anything posted during the last round before done is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    private int plays() {
        int plays = 0;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (PLAY.equals(intent.getAction())) plays++;
        }
        return plays;
    }

    @Test
    public void downloadIsRecordedSavedLoadedBackAndDeleted() throws Exception {
        String uri = server.url("audio/tone.wav");
        AudioCacheService cache = newCacheService();
        cache.selectFile("audio_cache.dat");
        app.startService(download(uri, true));
        // SAVED is awaited rather than DOWNLOADED so the map file is on disk before the restart
        // below.
        runUntil(() -> broadcasts.contains("SAVED"));

        String path = cache.getFilePath(uri);
        assertTrue(cache.isInCache(uri));
        // Downloaded files are placed under an audio_cache folder in the app's files directory.
        assertTrue(path.startsWith(new File(app.getFilesDir(), "audio_cache").getPath()));
        assertArrayEquals(Files.readAllBytes(new File("stubs/www/audio/tone.wav").toPath()), Files.readAllBytes(new File(path).toPath()));
        // One PLAY broadcast shows the autoplay intent was sent exactly once.
        assertEquals(1, plays());

        // A new process: the registry is empty and a new service loads the saved map.
        stopAll();
        AudioCacheService.registerMap("audio_cache.dat", null);
        AudioCacheService loaded = newCacheService();
        loaded.selectFile("audio_cache.dat");
        // The saved map is loaded in the background, so the test waits for the item to appear.
        runUntil(() -> loaded.isInCache(uri));
        assertEquals(path, loaded.getFilePath(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, loaded.getStatus(uri).state);
        // Asked for again while cached: nothing is downloaded, so no download notification shows.
        assertTrue(loaded.startDownload(uri));
        assertNull(shadowOf(loaded).getLastForegroundNotification());

        // Deletion goes through a started DELETE intent, which runUntil routes to the loaded
        // instance.
        app.startService(new Intent(P + "AudioCache.action.DELETE", null, app, AudioCacheService.class).putExtra(P + "extra.FROM_URI", uri));
        runUntil(() -> broadcasts.contains("DELETED"));
        assertFalse(new File(path).exists());
        // Both the cache lookup and the item's downloaded flag are cleared.
        assertFalse(loaded.isInCache(uri) || loaded.getStatus(uri).downloaded);
    }

    @Test
    public void downloadFinishedAfterACacheSwitchIsRecordedInItsOwnFile() throws Exception {
        String uri = server.url("audio/tone.wav");
        AudioCacheService cache = newCacheService();
        cache.selectFile("a.dat");
        // Queued while a.dat is selected; the switch to b.dat comes before the download can
        // finish.
        cache.enqueueDownload(uri, false, true, play());
        cache.selectFile("b.dat");
        runUntil(() -> broadcasts.contains("DOWNLOADED"));

        // Read back from disk, a.dat holds the item, so the finished download was recorded in the
        // map it was queued in.
        assertTrue(AudioCacheMap.read(app, "a.dat").isInCache(uri));
        // b.dat, the selected map, never tracks it.
        assertFalse(cache.isTracked(uri));
        // Autoplay still fires once despite the switch.
        assertEquals(1, plays());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        String uri = server.url("live/stream");
        AudioCacheService cache = newCacheService();
        app.startService(download(uri, false));
        // The test relies on the stream still being fetched once DOWNLOADING is seen, so the
        // cancel below meets a running download.
        runUntil(() -> cache.getStatus(uri).state == CacheItem.CacheState.DOWNLOADING);
        String path = cache.getFilePath(uri);

        cache.cancelDownload(uri);
        // Cancelling is complete only when the state is CANCELLED and the partial file with the
        // ".part" suffix has been removed.
        runUntil(() -> cache.getStatus(uri).state == CacheItem.CacheState.CANCELLED && !new File(path + ".part").exists());
        assertFalse(cache.isInCache(uri) || new File(path).exists());
        // A cancelled download sends no ERROR broadcast.
        assertFalse(broadcasts.contains("ERROR"));
    }
}
