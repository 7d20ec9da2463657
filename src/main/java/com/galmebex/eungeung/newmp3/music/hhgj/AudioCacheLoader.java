/*
 * Runs on the IntentService worker thread and handles one request at a time. It reads the named
 * cache file through AudioCacheMap.read and hands the resulting map to
 * AudioCacheService.registerMap.
 */
package com.galmebex.eungeung.newmp3.music.hhgj;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file for AudioCacheService. A map that was read is registered under the file's
 * name before LOADED is broadcast; FILE_NOT_FOUND and ERROR tell otherwise. Each broadcast carries
 * FILENAME and echoes MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.FILENAME");
        // Not used here; it is only echoed in the result, so the receiver gets back the flag it
        // sent.
        boolean mergeAndDelete = intent.getBooleanExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.MERGE_AND_DELETE", false);
        String action;
        try {
            // registerMap runs only after read has returned a whole map, so a failed read
            // registers nothing.
            AudioCacheService.registerMap(filename, AudioCacheMap.read(this, filename));
            action = "com.galmebex.eungeung.newmp3.music.hhgj.AudioCacheLoader.broadcast.LOADED";
        } catch (FileNotFoundException e) {
            action = "com.galmebex.eungeung.newmp3.music.hhgj.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            action = "com.galmebex.eungeung.newmp3.music.hhgj.AudioCacheLoader.broadcast.ERROR";
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.FILENAME", filename);
        result.putExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.MERGE_AND_DELETE", mergeAndDelete);
        // Sent through LocalBroadcastManager, so only receivers registered in this app's process
        // get it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
