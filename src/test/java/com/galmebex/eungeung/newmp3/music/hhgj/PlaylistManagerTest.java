/*
 * Sends Audio475704_PlaylistManager the LOAD, EXPAND, SAVE and CANCEL intents its screen sends.
 * The results are read in three places: the local broadcasts (action suffix plus an optional
 * STATUS), the status from readStatus, and the current playlist from getCurrentPlaylist. handle
 * plays the host: the intent recorded by startService goes to a newly built manager each time.
 * Anything that carries from one call to the next therefore goes through the static
 * setCurrentPlaylist, getCurrentPlaylist and readStatus, or through the saved file.
 */
package com.galmebex.eungeung.newmp3.music.hhgj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Audio475704_PlaylistManager, sent the intents that Audio475704 sends it. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Action names carry the Audio475704 screen prefix while extra names do not; both must match
     * the manager exactly or it ignores the intent.
     */
    private static final String PM = "com.galmebex.eungeung.newmp3.music.hhgj.Audio475704.PlaylistManager.";
    private static final String EXTRA = "com.galmebex.eungeung.newmp3.music.hhgj.PlaylistManager.extra.";
    private static final String FILENAME = "Audio475704_playlist.json";
    /**
     * 86,400,000 ms, the freshness limit used for loads.
     */
    private static final long ONE_DAY = 1000L * 60L * 60L * 24L;

    private final Application context = RuntimeEnvironment.getApplication();
    private List<Intent> broadcasts;

    @Before
    public void setUp() {
        broadcasts = ScreenHost.localBroadcasts(context, PM + "broadcast.",
                "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR");
    }

    /** The host's part: the started intent is handled by a new manager; its broadcasts, with their status. */
    private List<String> handle(Intent intent) {
        // startService only records the intent; the next line takes the recorded one so the
        // manager sees exactly what the host would deliver.
        context.startService(intent);
        Intent started = shadowOf(context).getNextStartedService();
        Audio475704_PlaylistManager manager = Robolectric.buildIntentService(Audio475704_PlaylistManager.class, started).create().get();
        manager.onHandleIntent(started);
        return seen();
    }

    /** The broadcasts sent since the last call, with their status. */
    private List<String> seen() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> seen = new ArrayList<>();
        for (Intent broadcast : broadcasts) {
            String action = broadcast.getAction();
            String status = broadcast.getStringExtra(EXTRA + "STATUS");
            // For example a NOT_LOADED broadcast with status NOT_FOUND becomes
            // "PLAYLIST_NOT_LOADED NOT_FOUND"; with no status only the suffix is kept.
            seen.add(action.substring(action.lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
        }
        broadcasts.clear();
        return seen;
    }

    /** Audio475704.loadPlaylist. */
    private Intent load(long maxAge) {
        Intent intent = new Intent(PM + "action.LOAD", null, context, Audio475704_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", FILENAME);
        // A file older than this is reported STALE instead of loaded; the last load test shows 0
        // accepting that same old file.
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        return intent;
    }

    /** Audio475704.expandPlaylist. */
    private Intent expand() {
        Intent expand = new Intent(PM + "action.EXPAND", null, context, Audio475704_PlaylistManager.class);
        expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio475704_track_files);
        expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio475704_track_titles);
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio475704_track_descriptions);
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio475704_track_types);
        expand.putExtra(EXTRA + "FILENAME", FILENAME);
        // With this flag one EXPAND yields two broadcasts, expanded and then saved.
        expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return expand;
    }

    private PlaylistStatus status() {
        return Audio475704_PlaylistManager.readStatus(context);
    }

    @Test
    public void expandThenSaveBroadcastsBothAndLeavesTheFile() {
        // Audio475704.expandPlaylist: the skeleton is registered, then EXPAND is sent.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.path = "Audio475704/playlist_906139_702461_475704";
        builder.ownerClassName = "com.galmebex.eungeung.newmp3.music.hhgj.Audio475704";
        // The skeleton registered here has an id but no tracks; EXPAND fills in the four tracks
        // from the arrays and keeps the id.
        Audio475704_PlaylistManager.setCurrentPlaylist(builder.build());

        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), handle(expand()));
        assertEquals(PlaylistStatus.SAVED, status());
        Playlist expanded = Audio475704_PlaylistManager.getCurrentPlaylist();
        assertEquals(4, expanded.size());
        assertEquals("Audio475704/playlist_906139_702461_475704", expanded.id);

        // Audio475704.savePlaylistFile: the manager saves its current list.
        Intent save = new Intent(PM + "action.SAVE", null, context, Audio475704_PlaylistManager.class);
        save.putExtra(EXTRA + "FILENAME", FILENAME);
        assertEquals(List.of("PLAYLIST_SAVED"), handle(save));
        assertTrue(new File(context.getFilesDir(), FILENAME).exists());
    }

    @Test
    public void loadTellsAFreshFileFromAnOldAndAMissingOne() throws Exception {
        // With no file yet, the manager reports NOT_FOUND both in the broadcast and in the status.
        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND"), handle(load(ONE_DAY)));
        assertEquals(PlaylistStatus.NOT_FOUND, status());

        new Playlist.PlaylistLoader(ScreenHost.audio475704Playlist(context)).save(context, FILENAME);

        assertEquals(List.of("PLAYLIST_LOADED"), handle(load(ONE_DAY)));
        assertEquals(PlaylistStatus.FRESH, status());
        // A successful load replaces the manager's current playlist with the file's contents.
        assertEquals("Bell E", Audio475704_PlaylistManager.getCurrentPlaylist().getItem(1).title);

        // The same file, saved two days ago.
        File file = new File(context.getFilesDir(), FILENAME);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        // Only the timestamp field changes: two days back makes the file older than ONE_DAY while
        // its tracks stay the same.
        json.put("timestamp", System.currentTimeMillis() - 2 * ONE_DAY);
        Files.write(file.toPath(), json.toString().getBytes("UTF-8"));

        assertEquals(List.of("PLAYLIST_NOT_LOADED STALE"), handle(load(ONE_DAY)));
        assertEquals(PlaylistStatus.STALE, status());
        assertEquals(List.of("PLAYLIST_LOADED"), handle(load(0L)));
    }

    @Test
    public void anExpandAfterACancelIsReportedCancelledOnce() {
        Audio475704_PlaylistManager.setCurrentPlaylist(ScreenHost.audio475704Playlist(context));
        Audio475704_PlaylistManager manager = Robolectric.buildIntentService(Audio475704_PlaylistManager.class).create().get();
        // CANCEL goes only through onStartCommand, while EXPAND is handled directly on the same
        // instance, so the cancel is already set when the expand runs. The result is a single
        // ERROR with CANCELLED_EXPANDING, with no EXPANDED or SAVED.
        manager.onStartCommand(new Intent(PM + "action.CANCEL", null, context, Audio475704_PlaylistManager.class), 0, 1);
        manager.onHandleIntent(expand());

        assertEquals(List.of("ERROR CANCELLED_EXPANDING"), seen());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
    }
}
