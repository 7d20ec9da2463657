/*
 * Applies one finished download to a cache file and saves it, on an IntentService worker thread. A
 * map registered with AudioCacheService is changed in place, so its callbacks see the update.
 * Otherwise the map comes from the file, or is new, and has no callbacks. The foreground start
 * works as in AudioCacheSaver.
 */
package com.galmebex.eungeung.newmp3.music.hhgj;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (KEY downloaded to PATH) in the cache file AUDIO_CACHE_FILENAME,
 * which is not the current one: in its registered map, else in the map read from the file (a new
 * one when there is none), and saves that file. The result, SAVED or ERROR, carries the request's
 * extras, so KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT come back. It is started as a foreground
 * service, so each start posts its notification on the "audio_cache" channel.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.KEY");
        String path = intent.getStringExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.PATH");
        String action = "com.galmebex.eungeung.newmp3.music.hhgj.AudioCacheUpdater.broadcast.ERROR";
        // Any other action, or an empty filename, key or path, skips all work and sends ERROR.
        if ("com.galmebex.eungeung.newmp3.music.hhgj.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())
                && !TextUtils.isEmpty(filename) && !TextUtils.isEmpty(key) && !TextUtils.isEmpty(path)) {
            try {
                AudioCacheMap map = AudioCacheService.findMap(filename);
                if (map == null) {
                    try {
                        map = AudioCacheMap.read(this, filename);
                    } catch (FileNotFoundException e) {
                        // A missing file is not an error: a new map is started, and writing it
                        // creates the file.
                        map = new AudioCacheMap(null);
                    }
                }
                // The path is set first, so isInCache already sees both the flag and the path when
                // setDownloaded and setState report. setPath also deletes a different older file
                // recorded for this key.
                map.setPath(key, path);
                map.setDownloaded(key, true);
                map.setState(key, CacheItem.CacheState.DOWNLOADED);
                // If this write fails, a registered map keeps the changes in memory, but ERROR is
                // broadcast.
                map.write(this, filename);
                action = "com.galmebex.eungeung.newmp3.music.hhgj.AudioCacheUpdater.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the request, including ones this service does not read.
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
