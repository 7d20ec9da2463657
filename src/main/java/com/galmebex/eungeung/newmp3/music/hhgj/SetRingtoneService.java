/*
 * Handles each request on the IntentService worker thread. The requested RingtoneManager type is
 * mapped to a display name, a shared folder and a media store flag column. Live streams and
 * unmounted storage are rejected. The audio is then copied through insertSound, and the resulting
 * media store URI becomes the default for that type. Every exit after the intent check sends
 * exactly one local broadcast, RINGTONE_SET or ERROR, and both carry the type so a receiver can
 * match them to its request.
 */
package com.galmebex.eungeung.newmp3.music.hhgj;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sets a playlist track as the default ringtone, notification sound or alarm. The track's audio (a
 * bundled asset of the playlist's folder, or a remote file fetched over HTTP) is copied into the
 * shared folder of its sound type, entered in the media store with the flag of that type and made
 * the default through RingtoneManager. The outcome is broadcast locally as RINGTONE_SET (with the
 * type and its name) or ERROR (with a message).
 */
public class SetRingtoneService extends IntentService {
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no track, so nothing is done and nothing is broadcast.
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra("com.galmebex.eungeung.newmp3.music.hhgj.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.galmebex.eungeung.newmp3.music.hhgj.SetRingtoneService.AUDIO_FOLDER");
        // The value is -1 when the extra is missing; that matches no case below and ends in the
        // invalid-parameters error.
        int type = intent.getIntExtra("com.galmebex.eungeung.newmp3.music.hhgj.SetRingtoneService.RINGTONE_TYPE", -1);

        int nameRes;
        String directory;
        String flagColumn;
        // Each type picks three things that must agree: the name shown to the user, the public
        // folder the copy goes into, and the column that marks the entry as usable for that type.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameRes = R.string.ringtone;
                directory = Environment.DIRECTORY_RINGTONES;
                flagColumn = MediaStore.Audio.AudioColumns.IS_RINGTONE;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameRes = R.string.notification_sound;
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                flagColumn = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameRes = R.string.alarm_sound;
                directory = Environment.DIRECTORY_ALARMS;
                flagColumn = MediaStore.Audio.AudioColumns.IS_ALARM;
                break;
            default:
                broadcastError(type, getString(R.string.error_invalid_parameters));
                return;
        }
        String typeName = getString(nameRes);

        if (item.type.isLiveStream()) {
            broadcastError(type, getString(R.string.unable_to_set_live_stream, typeName));
            return;
        }
        // The copy goes to shared external storage, so nothing can be written unless it is
        // mounted.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            broadcastError(type, getString(R.string.unable_to_set_no_external_storage, typeName));
            return;
        }

        Uri soundUri;
        try {
            // Assets need the playlist's folder to be found; remote files are fetched from
            // item.uri itself.
            soundUri = item.isAsset() ? copyAsset(item, folder, directory, flagColumn)
                    : copyRemoteFile(item, directory, flagColumn);
        } catch (IOException | IllegalArgumentException | SecurityException e) {
            e.printStackTrace();
            broadcastError(type, getString(R.string.unable_to_copy_sound, typeName));
            return;
        }

        // Reached only after a successful copy, so the default always points at an entry that was
        // just written.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);

        Intent set = new Intent("com.galmebex.eungeung.newmp3.music.hhgj.SetRingtoneService.RINGTONE_SET");
        set.addCategory(Intent.CATEGORY_DEFAULT);
        set.putExtra("com.galmebex.eungeung.newmp3.music.hhgj.SetRingtoneService.RINGTONE_TYPE", type);
        set.putExtra("com.galmebex.eungeung.newmp3.music.hhgj.SetRingtoneService.RINGTONE_TYPE_NAME", typeName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(set);
    }

    private void broadcastError(int type, String message) {
        Intent error = new Intent("com.galmebex.eungeung.newmp3.music.hhgj.SetRingtoneService.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra("com.galmebex.eungeung.newmp3.music.hhgj.SetRingtoneService.RINGTONE_TYPE", type);
        error.putExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(error);
    }

    /** The asset is named by the track's uri inside the playlist's folder (none: the assets root). */
    private Uri copyAsset(AudioItem item, String folder, String directory, String flagColumn) throws IOException {
        // An empty folder means the asset sits at the assets root; otherwise folder "sounds" and
        // uri "chime.mp3" open "sounds/chime.mp3".
        String path = TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri;
        try (InputStream in = getAssets().open(path)) {
            return insertSound(item, in, directory, flagColumn);
        }
    }

    private Uri copyRemoteFile(AudioItem item, String directory, String flagColumn) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
        try {
            // getResponseCode performs the request; any code other than 200 is treated as a
            // failure.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + item.uri);
            }
            try (InputStream in = connection.getInputStream()) {
                return insertSound(item, in, directory, flagColumn);
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Writes the audio into the shared folder of its type and returns its media store entry, which
     * carries the type's flag. From Android 10 the media store makes the file (pending until it is
     * written); before, the file is written to the public folder and then entered by its path. A
     * failed copy leaves neither file nor entry.
     */
    private Uri insertSound(AudioItem item, InputStream in, String directory, String flagColumn) throws IOException {
        ContentResolver resolver = getContentResolver();
        // The file name is the last segment of the track's uri, for example "tone.wav" for
        // ".../audio/tone.wav"; assets and remote files are named the same way.
        String name = Uri.parse(item.uri).getLastPathSegment();
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(item.uri).toLowerCase());
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, TextUtils.isEmpty(item.title) ? name : item.title);
        if (mimeType != null) {
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        }
        // This is the flag column chosen in onHandleIntent, so the sound appears as a choice for
        // the matching type.
        values.put(flagColumn, true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            // IS_PENDING hides the new entry from other apps until the copy is complete.
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            Uri uri = resolver.insert(MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
            if (uri == null) {
                throw new IOException("The media store refused " + name);
            }
            try (OutputStream out = resolver.openOutputStream(uri)) {
                if (out == null) {
                    throw new IOException("No stream to write " + uri);
                }
                copy(in, out);
            } catch (IOException e) {
                // Removes the pending entry, so a failed write leaves no half-written file behind.
                resolver.delete(uri, null, null);
                throw e;
            }
            // Cleared so the update changes only IS_PENDING instead of rewriting every column; the
            // output stream is already closed at this point.
            values.clear();
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            resolver.update(uri, values, null, null);
            return uri;
        }

        File dir = Environment.getExternalStoragePublicDirectory(directory);
        File file = new File(dir, name);
        // Creates the public folder if it is missing; the result is ignored because the write
        // below fails anyway if the folder could not be made.
        dir.mkdirs();
        // FileOutputStream replaces a file of the same name, which is why the old media store
        // entry is removed below.
        try (OutputStream out = new FileOutputStream(file)) {
            copy(in, out);
        } catch (IOException e) {
            file.delete();
            throw e;
        }
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        // The collection is picked from the file's path, so the entry lands on the volume that
        // holds the file.
        Uri collection = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
        // A file set before under the same name replaces its old entry.
        resolver.delete(collection, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
        Uri uri = resolver.insert(collection, values);
        if (uri == null) {
            file.delete();
            throw new IOException("The media store refused " + file);
        }
        return uri;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        // read returns -1 at the end of the stream, and only the bytes actually read are written;
        // a last chunk of 1000 bytes writes 1000 bytes, not 8192.
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }
}
