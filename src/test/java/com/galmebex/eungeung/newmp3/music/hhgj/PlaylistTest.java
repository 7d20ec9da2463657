/*
 * Tests Playlist, its builder and loader, and AudioItem against the app's resource arrays for the
 * Audio475704 and Audio475721 screens. They cover building a list from arrays, saving it to a file
 * and reading it back with its save time, expanding the feed-type playlist over the stub server,
 * and how next and previous move the index under each repeat and shuffle mode.
 * ScreenHost.audio475704Playlist returns a fresh four-track list on every call, with no current
 * index.
 */
package com.galmebex.eungeung.newmp3.music.hhgj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void screenBuildsItsPlaylistFromItsArrays() throws IOException {
        // Whether a playlist is expandable is decided from its types and files arrays: false for
        // Audio475704's, true for Audio475721's.
        assertFalse(Playlist.isExpandable(context, R.array.Audio475704_track_types, R.array.Audio475704_track_files));
        assertTrue(Playlist.isExpandable(context, R.array.Audio475721_track_types, R.array.Audio475721_track_files));

        Playlist playlist = ScreenHost.audio475704Playlist(context);
        assertEquals("Audio475704/playlist_906139_702461_475704", playlist.id);
        assertEquals("Audio475704", playlist.folder);
        assertEquals(4, playlist.size());
        AudioItem bell = playlist.getItem(0);
        assertEquals("Bell A", bell.title);
        assertTrue(bell.isAsset() && !bell.hasShareableUrl());
        // Opening folder + "/" + uri from the assets would throw if the bundled file were missing;
        // close only releases the stream.
        context.getAssets().open(playlist.folder + "/" + bell.uri).close();
        AudioItem live = playlist.getItem(2);
        // The live stream has a shareable url but is not cacheable.
        assertTrue(live.type.isLiveStream() && live.hasShareableUrl() && !live.isCacheable());
        assertEquals(2, playlist.indexOfUri("http://127.0.0.1:8765/live/stream"));
        // An index past the end gives null rather than throwing, and a fresh list has no current
        // index (-1).
        assertNull(playlist.getItem(4));
        assertEquals(-1, playlist.getCurrentIndex());
    }

    @Test
    public void savedPlaylistLoadsBackWithItsSaveTime() throws IOException {
        Playlist playlist = ScreenHost.audio475704Playlist(context);
        playlist.setCurrentIndex(1);
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(playlist).save(context, "Audio475704_playlist.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "Audio475704_playlist.json");
        assertFalse(loader.isCancelled() || loader.hasFailed());
        // The loader's timestamp is the save time, bounded by clock reads taken before the save
        // and after the load.
        assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
        Playlist loaded = loader.read(context);
        // Besides the tracks, the current index 1, the track type and the folder survive the round
        // trip.
        assertTrue(loaded.contentEquals(playlist));
        assertEquals("Bell E", loaded.getCurrentItem().title);
        assertEquals(AudioItem.TrackType.LIVE_STREAM, loaded.getItem(2).type);
        assertEquals("Audio475704", loaded.folder);

        try {
            // A file that was never saved raises FileNotFoundException from load itself, not a
            // failed loader state.
            new Playlist.PlaylistLoader().load(context, "Audio475737_playlist.json");
            fail("A missing file must raise FileNotFoundException");
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void managerExpandsTheFeedFromTheStubServer() throws Exception {
        // The Audio475721 arrays point at the stub server, so it has to run during the expansion.
        StubServer server = ScreenHost.startServer();
        try {
            // The skeleton that Audio475721 hands its manager, then the manager's expansion.
            Playlist.PlaylistBuilder screenBuilder = new Playlist.PlaylistBuilder(context);
            screenBuilder.path = "Audio475721/playlist_906139_702461_475721";
            Playlist skeleton = screenBuilder.build();
            assertEquals(0, skeleton.size());

            // The expander takes the skeleton's id and name, which makes isSamePlaylist hold; the
            // folder matches the part of the id before the slash.
            Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(skeleton.id, skeleton.name);
            String[] files = context.getResources().getStringArray(R.array.Audio475721_track_files);
            String[] titles = context.getResources().getStringArray(R.array.Audio475721_track_titles);
            String[] descriptions = context.getResources().getStringArray(R.array.Audio475721_track_descriptions);
            String[] types = context.getResources().getStringArray(R.array.Audio475721_track_types);
            Playlist playlist = expander.addTracks(files, titles, descriptions, types).build();

            assertTrue(playlist.isSamePlaylist(skeleton));
            assertEquals("Audio475721", playlist.folder);
            assertEquals(3, playlist.size());
            assertTrue(playlist.getItem(0).isAsset());
            // Item 2 is a remote episode: its uri is on the stub server and, unlike the live
            // stream, it is cacheable.
            AudioItem episode = playlist.getItem(2);
            assertEquals("Episode 2: B", episode.title);
            assertEquals("A tone of 494 Hz.", episode.description);
            assertEquals("http://127.0.0.1:8765/audio/episode2.wav", episode.uri);
            assertTrue(episode.isCacheable());
            assertEquals("Two short tones, one episode each.", playlist.description);

            Playlist.PlaylistBuilder cancelled = new Playlist.PlaylistBuilder(skeleton.id, skeleton.name);
            // Cancelling before addTracks makes build return null and leaves isCancelled true.
            cancelled.cancel();
            assertNull(cancelled.addTracks(files, titles, descriptions, types).build());
            assertTrue(cancelled.isCancelled());
        } finally {
            server.stop();
        }
    }

    @Test
    public void previousAndNextFollowTheRepeatMode() {
        Playlist playlist = ScreenHost.audio475704Playlist(context);
        // With no current index, a manual next gives the first track. Under repeat OFF, completion
        // at the last index (3) gives null and leaves the index at 3; previous from 3 gives 2, and
        // previous at 0 gives null.
        assertEquals("Bell A", playlist.next(Playlist.AdvanceReason.MANUAL).title);
        playlist.setCurrentIndex(3);
        assertNull(playlist.next(Playlist.AdvanceReason.TRACK_COMPLETED));
        assertEquals(3, playlist.getCurrentIndex());
        assertEquals(2, playlist.indexOf(playlist.previous()));
        playlist.setCurrentIndex(0);
        assertNull(playlist.previous());

        // ONE_TRACK only affects completion, which replays index 0; a manual next still moves on
        // to 1.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertEquals(0, playlist.indexOf(playlist.next(Playlist.AdvanceReason.TRACK_COMPLETED)));
        assertEquals(1, playlist.indexOf(playlist.next(Playlist.AdvanceReason.MANUAL)));

        // ALL_TRACKS wraps both ways: completion at 3 goes to 0, and previous from 0 goes back to
        // 3.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(3);
        assertEquals(0, playlist.indexOf(playlist.next(Playlist.AdvanceReason.TRACK_COMPLETED)));
        assertEquals(3, playlist.indexOf(playlist.previous()));
    }

    @Test
    public void shuffleVisitsEveryTrackOnceFromTheCurrentOne() {
        Playlist playlist = ScreenHost.audio475704Playlist(context);
        Playlist other = ScreenHost.audio475704Playlist(context);
        // Two fresh lists start with the same order, which the shuffle then breaks for one of
        // them.
        assertTrue(playlist.hasSameOrder(other));
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(1);
        // The shuffle starts at current index 1. Completions under repeat OFF then return each
        // other track once until null, so the set grows to all four indexes with no repeat.
        playlist.shuffle();

        Set<Integer> played = new HashSet<>();
        played.add(playlist.getCurrentIndex());
        AudioItem item;
        while ((item = playlist.next(Playlist.AdvanceReason.TRACK_COMPLETED)) != null) {
            assertTrue(played.add(playlist.indexOf(item)));
        }
        assertEquals(4, played.size());
        // Once the shuffled order is used up, ALL_TRACKS makes a manual next return to index 1,
        // the track the shuffle began with.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertEquals(1, playlist.indexOf(playlist.next(Playlist.AdvanceReason.MANUAL)));
        assertSame(playlist.getCurrentItem(), playlist.getItem(1));
        assertNotEquals(-1, playlist.getCurrentIndex());
    }
}
