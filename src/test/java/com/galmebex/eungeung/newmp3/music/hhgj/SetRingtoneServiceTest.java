/*
 * Tests the ringtone service by building the intent a screen's setAsSound builds, running
 * onHandleIntent directly on the test thread, and taking the last local broadcast the service
 * sent. setUp gives each test a fresh media-store stub, mounted storage, the playlist and a
 * receiver for both answer actions. Assertions check the media entry that the default uri of each
 * sound type points to, its type flag, pending state and folder, and its bytes, through the
 * content resolver.
 */
package com.galmebex.eungeung.newmp3.music.hhgj;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import stubs.MediaStoreProvider;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefix of the service's actions and extras.
     */
    private static final String P = "com.galmebex.eungeung.newmp3.music.hhgj.SetRingtoneService.";

    private Context context;
    private ContentResolver resolver;
    private MediaStoreProvider mediaStore;
    private List<Intent> broadcasts;
    /** Audio475704's list as the screen builds it: two bundled bells, a live stream and a remote file. */
    private Playlist playlist;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        resolver = context.getContentResolver();
        // A fresh provider per test; its entries list is what the tests count.
        mediaStore = Robolectric.buildContentProvider(MediaStoreProvider.class).create("media").get();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        playlist = ScreenHost.audio475704Playlist(context);
        // The filter each screen registers for the service's answers.
        broadcasts = ScreenHost.localBroadcasts(context, P, "RINGTONE_SET", "ERROR");
    }

    /** Starts the service with the intent a screen's setAsSound builds, and runs it as the host does. */
    private Intent setAsSound(AudioItem item, String folder, int soundType) {
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(P + "AUDIO_ITEM", item);
        intent.putExtra(P + "AUDIO_FOLDER", folder);
        intent.putExtra(P + "RINGTONE_TYPE", soundType);
        // onHandleIntent runs synchronously on the test thread, so its work is done when the call
        // returns, without the IntentService's worker thread.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // Idling the main looper lets the local broadcast reach the receiver.
        shadowOf(Looper.getMainLooper()).idle();
        // Only the latest answer is returned; a run that sends none fails here with an index
        // error.
        return broadcasts.get(broadcasts.size() - 1);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        // The try-with-resources closes the stream even when reading fails.
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Reads 8 KB chunks until read returns -1.
            for (int read; (read = stream.read(buffer)) != -1; ) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        }
    }

    /** The default sound of the type is a finished media entry in the type's folder, flagged for it, holding the audio. */
    private void assertDefault(int soundType, String flag, String folder, byte[] audio) throws IOException {
        // The uri the settings hold for this sound type; it is null when none was set.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, soundType);
        // Column order matters: index 0 is the type's flag, 1 the pending state, 2 the relative
        // path.
        String[] columns = {flag, MediaStore.MediaColumns.IS_PENDING, MediaStore.MediaColumns.RELATIVE_PATH};
        try (Cursor cursor = resolver.query(uri, columns, null, null, null)) {
            assertTrue(uri + " is no media entry", cursor.moveToFirst());
            assertEquals(1, cursor.getInt(0));
            // A pending value of 0 means the service finished writing the entry.
            assertEquals(0, cursor.getInt(1));
            assertEquals(folder, cursor.getString(2));
        }
        // The stored bytes must equal the source audio exactly.
        assertArrayEquals(audio, readAll(resolver.openInputStream(uri)));
    }

    @Test
    public void assetTrackBecomesTheDefaultRingtoneAndAlarm() throws Exception {
        AudioItem bell = playlist.getItem(0);
        // Reads the expected audio from the assets at the playlist folder plus the item's uri.
        byte[] audio = readAll(context.getAssets().open(playlist.folder + "/" + bell.uri));

        Intent ringtoneSet = setAsSound(bell, playlist.folder, RingtoneManager.TYPE_RINGTONE);
        Intent alarmSet = setAsSound(bell, playlist.folder, RingtoneManager.TYPE_ALARM);

        assertEquals(P + "RINGTONE_SET", ringtoneSet.getAction());
        assertEquals(context.getString(R.string.ringtone), ringtoneSet.getStringExtra(P + "RINGTONE_TYPE_NAME"));
        assertEquals(context.getString(R.string.alarm_sound), alarmSet.getStringExtra(P + "RINGTONE_TYPE_NAME"));
        // Setting one track as ringtone and then as alarm leaves two separate entries, one per
        // type.
        assertEquals(2, mediaStore.entries.size());
        assertDefault(RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.AudioColumns.IS_RINGTONE, Environment.DIRECTORY_RINGTONES, audio);
        assertDefault(RingtoneManager.TYPE_ALARM, MediaStore.Audio.AudioColumns.IS_ALARM, Environment.DIRECTORY_ALARMS, audio);
        // The notification sound stays unset, since only two types were set.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void remoteFileIsFetchedAsNotificationSound() throws Exception {
        // Port 0 takes a free port, so this server does not clash with the shared port.
        StubServer server = StubServer.start(0);
        try {
            AudioItem item = new AudioItem("Tone", "", server.url("audio/tone.wav"), AudioItem.TrackType.REMOTE_FILE);

            assertEquals(P + "RINGTONE_SET", setAsSound(item, null, RingtoneManager.TYPE_NOTIFICATION).getAction());
        } finally {
            // The server can be stopped here, since the synchronous run has already finished
            // fetching.
            server.stop();
        }
        assertDefault(RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                Environment.DIRECTORY_NOTIFICATIONS, Files.readAllBytes(Paths.get("stubs/www/audio/tone.wav")));
    }

    @Test
    public void liveStreamMissingStorageAndFailedCopyGiveErrorAndChangeNothing() throws Exception {
        String ringtone = context.getString(R.string.ringtone);
        // Item 2 is the live stream, which cannot become a sound.
        Intent error = setAsSound(playlist.getItem(2), playlist.folder, RingtoneManager.TYPE_RINGTONE);
        assertEquals(P + "ERROR", error.getAction());
        assertEquals(context.getString(R.string.unable_to_set_live_stream, ringtone),
                error.getStringExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.ERROR_MESSAGE"));

        // An asset that is missing from the folder makes the copy fail.
        assertEquals(P + "ERROR", setAsSound(new AudioItem("Gone", "", "gone.wav", AudioItem.TrackType.ASSET),
                playlist.folder, RingtoneManager.TYPE_RINGTONE).getAction());

        // Unmounted storage is the third failure case.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        error = setAsSound(playlist.getItem(0), playlist.folder, RingtoneManager.TYPE_RINGTONE);
        assertEquals(context.getString(R.string.unable_to_set_no_external_storage, ringtone),
                error.getStringExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.ERROR_MESSAGE"));

        // Three failures give three broadcasts, all of them ERROR.
        assertEquals(3, broadcasts.size());
        // No media entry is left behind, not even by the failed copy.
        assertTrue(mediaStore.entries.isEmpty());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
    }
}
