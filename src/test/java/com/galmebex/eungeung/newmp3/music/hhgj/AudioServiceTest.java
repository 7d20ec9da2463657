/*
 * Drives AudioService under Robolectric the way its screen would. setUp creates the service with a
 * START intent, takes the live instance out of the binder and builds the Audio475704 playlist.
 * Each test then sends play, pause, next, previous or stop intents through send and moves the main
 * looper with eventsAfter. The local broadcasts recorded by ScreenHost.localBroadcasts are the
 * only view of what happened; they are flattened into states, now-playing texts, "@" positions and
 * error messages, and cleared on every read. ShadowMediaPlayer gives every source 3000 ms of
 * length and 200 ms of preparation, so every expected timing is exact looper time, not a wait.
 */
package com.galmebex.eungeung.newmp3.music.hhgj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix shared by every action and extra name the service understands; a typo here makes the
     * service ignore the extra without any failure.
     */
    private static final String P = "com.galmebex.eungeung.newmp3.music.hhgj.";
    /**
     * The uri of the playlist's third track (index 2), used to make opening that track fail.
     */
    private static final String LIVE = "http://127.0.0.1:8765/live/stream";

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver registered in setUp and emptied by each eventsAfter call.
     */
    private List<Intent> broadcasts;
    private AudioService audioService;
    private Playlist playlist;

    @Before
    public void setUp() {
        // Every track (two bundled bells, a live stream, a remote file) lasts 3 s and prepares in 0.2 s.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 200));
        // Only these five actions under this prefix are recorded; any other broadcast never
        // reaches the list.
        broadcasts = ScreenHost.localBroadcasts(context, P + "broadcast.",
                "STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR");

        // The screen binds with START and reads the service from the binder.
        Intent bind = new Intent(P + "audio.action.START", null, context, AudioService.class);
        bind.putExtra(P + "extra.PLAYER_TYPE", 0);
        // The service is only created, not started; onBind returns a ServiceBinder whose
        // serviceReference leads to the instance every test then calls directly.
        AudioService created = Robolectric.buildService(AudioService.class, bind).create().get();
        audioService = (AudioService) ((ServiceBinder) created.onBind(bind)).serviceReference.get();
        playlist = ScreenHost.audio475704Playlist(context);
    }

    /** The screen's startService, with the host's delivery of the recorded intent. */
    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, context, audioService.getClass());
        if (trackIndex != Integer.MIN_VALUE) {
            intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
            intent.putExtra(P + "extra.PLAYER_TYPE", 0);
        }
        // Under Robolectric startService only records the intent; the next line takes that
        // recorded intent and hands it to onStartCommand by hand, so the service sees exactly what
        // was recorded, always with startId 1.
        context.startService(intent);
        audioService.onStartCommand(shadowOf(context).getNextStartedService(), 0, 1);
    }

    /** The play button: this screen's playlist from its current index (-1 when none). */
    private void pressPlay() {
        // The same playlist object is set on every press, and in the first test a press after
        // pause still continues from 1000 ms, so neither this call nor startPosition 0 rewinds a
        // loaded track.
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        // Before the first play the index is -1, which PlaylistTest shows for a fresh playlist;
        // after it the first test finds index 0 current.
        send(audioService.getPlayAction(), playlist.getCurrentIndex());
    }

    /** What the broadcasts of the time told: states, now-playing texts, "@" positions and errors. */
    private List<String> eventsAfter(long millisecs) {
        // idleFor advances the looper clock and runs everything due by then, so eventsAfter(0)
        // reports only what was posted at once, and preparation, position reports and completion
        // show up only once their time has passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millisecs));
        List<String> seen = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // The event is the action's last dot-separated segment; TRACK_CHANGED is received but
            // falls through every branch, so it never appears in the lists.
            String name = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
            if (name.equals("STATE_CHANGED")) {
                seen.add(intent.getStringExtra(P + "extra.STATE"));
            } else if (name.equals("NOW_PLAYING_TEXT_CHANGED")) {
                seen.add(intent.getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
            } else if (name.equals("POSITION_CHANGED")) {
                // The -1 default would show up as "@-1" if a position broadcast lacked its extra.
                seen.add("@" + intent.getIntExtra(P + "extra.SEEK_POSITION", -1));
            } else if (name.equals("ERROR")) {
                seen.add(intent.getStringExtra(P + "extra.ERROR_MESSAGE"));
            }
        }
        // Clearing makes each call report only what happened since the previous call.
        broadcasts.clear();
        return seen;
    }

    @Test
    public void playReportsPreparingThenPlayingAndThePosition_pauseAndResume() {
        pressPlay();

        // At time 0 the title is sent before Preparing; Playing follows once the 200 ms of
        // preparation have passed.
        assertEquals(List.of("Bell A", "Preparing"), eventsAfter(0));
        assertEquals(List.of("Playing"), eventsAfter(200));
        // Playback began at 200 ms, so at 1200 ms exactly 1000 ms have played, and exactly one
        // position report falls in this window.
        assertEquals(List.of("@1000"), eventsAfter(1000));
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(3000, audioService.getDuration());
        assertTrue(audioService.hasTrackLoaded() && !audioService.isStreaming());

        // The foreground notification's content intent opens Audio475704 and marks the launch with
        // fromNotification.
        Notification notification = shadowOf(audioService).getLastForegroundNotification();
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("com.galmebex.eungeung.newmp3.music.hhgj.Audio475704", open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));

        send(audioService.getPauseAction(), Integer.MIN_VALUE);
        // While paused, 1000 ms of idle time bring no position report, the position stays at 1000
        // and the service leaves the foreground.
        assertEquals(List.of("Paused"), eventsAfter(1000));
        assertEquals(1000, audioService.getCurrentPosition());
        assertTrue(shadowOf(audioService).isForegroundStopped());

        pressPlay();
        // Resuming skips Preparing because the track stays loaded, and the position goes on from
        // 1000 to 2000.
        assertEquals(List.of("Playing", "@2000"), eventsAfter(1000));
    }

    @Test
    public void nextAndPreviousPlayTheNeighbouringTracks() {
        pressPlay();
        // Discards the first track's events so the next assertions see only the skip.
        eventsAfter(500);

        // Each skip loads the neighbouring track: title, Preparing, and Playing 200 ms later.
        // Index 2 is the live stream, hence isStreaming; previous from there returns to index 1.
        send(audioService.getNextAction(), Integer.MIN_VALUE);
        assertEquals(List.of("Bell E", "Preparing", "Playing"), eventsAfter(200));
        assertEquals(1, playlist.getCurrentIndex());
        send(audioService.getNextAction(), Integer.MIN_VALUE);
        assertEquals(List.of("Live Tone Radio", "Preparing", "Playing"), eventsAfter(200));
        assertTrue(audioService.isStreaming());
        send(audioService.getPreviousAction(), Integer.MIN_VALUE);
        assertEquals(List.of("Bell E", "Preparing", "Playing"), eventsAfter(200));
        assertEquals("Bell E", audioService.getCurrentItem().title);
    }

    @Test
    public void theEndOfTheLastTrackFollowsTheRepeatMode() {
        // Pairs of repeat mode and expected events plus final index. Play starts at the last track
        // (index 3): Playing at 200 ms, end at 3200 ms. The first idle stops at 2500 ms and the
        // second at 3500 ms, so the end falls inside the asserted window. OFF stops and stays at
        // 3; ALL_TRACKS wraps to 0 and announces Bell A, playing by 3400 ms; ONE_TRACK prepares
        // index 3 again with no new title.
        String[] expected = {
            "OFF", "[Stopped] 3",
            "ALL_TRACKS", "[Bell A, Preparing, Playing] 0",
            "ONE_TRACK", "[Preparing, Playing] 3",
        };
        for (int i = 0; i < expected.length; i += 2) {
            audioService.setPlaylist(playlist);
            audioService.setRepeatMode(Playlist.RepeatMode.valueOf(expected[i]));
            send(audioService.getPlayAction(), 3);
            eventsAfter(2500);

            // Position reports are filtered out because how many fall in the window does not
            // matter here; the mode name serves as the failure message.
            assertEquals(expected[i], expected[i + 1], eventsAfter(1000).stream()
                    .filter(e -> !e.startsWith("@")).toList() + " " + playlist.getCurrentIndex());
            // Stopping between rounds and discarding its broadcasts lets each round start with an
            // empty event list.
            send(audioService.getStopAction(), Integer.MIN_VALUE);
            eventsAfter(0);
        }
    }

    @Test
    public void aTrackThatCannotBeOpenedStopsWithAnError() {
        // ShadowMediaPlayer throws this IOException when LIVE is set as the data source, so
        // opening track 2 fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(LIVE), new java.io.IOException("refused"));
        audioService.setPlaylist(playlist);
        send(audioService.getPlayAction(), 2);

        // The failure is reported at once with no Preparing: the title, then Stopped, then a
        // message naming the track.
        assertEquals(List.of("Live Tone Radio", "Stopped", "Unable to play Live Tone Radio"), eventsAfter(0));
        assertTrue(audioService.isStopped());
    }

    @Test
    public void aDelayedPlayLoadsItsPlaylistThroughTheManagerFirst() throws Exception {
        // The screen's play-after-download intent, for a playlist the service does not hold.
        new Playlist.PlaylistLoader(playlist).save(context, "Audio475704_playlist.json");
        Intent play = new Intent(P + "audio.action.PLAY", null, context, AudioService.class);
        play.putExtra(P + "extra.TRACK_INDEX", 1);
        play.putExtra(P + "extra.PLAYER_TYPE", 0);
        // setPlaylist is never called in this test, so the service holds no playlist with this id.
        // It broadcasts nothing yet and instead starts the PendingIntent's load request.
        play.putExtra(P + "extra.PLAYLIST_ID", playlist.id);
        play.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1,
                Audio475704_PlaylistManager.createLoadIntent(context, "Audio475704_playlist.json"), PendingIntent.FLAG_IMMUTABLE));
        audioService.onStartCommand(play, 0, 1);
        assertEquals(List.of(), eventsAfter(0));

        // The host's part: the started load intent goes to a newly built manager, and once its
        // load is done the service plays index 1.
        Intent load = shadowOf(context).getNextStartedService();
        Audio475704_PlaylistManager manager = Robolectric.buildIntentService(Audio475704_PlaylistManager.class, load).create().get();
        manager.onHandleIntent(load);

        assertEquals(List.of("Bell E", "Preparing", "Playing"), eventsAfter(200));
        assertEquals(playlist.id, audioService.getPlaylist().id);
    }
}
