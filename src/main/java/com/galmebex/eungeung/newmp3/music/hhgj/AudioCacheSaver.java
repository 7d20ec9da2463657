/*
 * Writes one registered cache map to its file on an IntentService worker thread and reports the
 * outcome by local broadcast. AudioCacheUpdater also uses buildNotification, so both services show
 * the same ongoing notification while they work.
 */
package com.galmebex.eungeung.newmp3.music.hhgj;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that cache file, then broadcasts SAVED, or ERROR
 * when there is no such map or the write fails. It is started as a foreground service, so each
 * start posts its notification on the "audio_cache" channel.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The notification of the cache services that write cache files. */
    static Notification buildNotification(Context context) {
        // Ongoing and without a timestamp; on this channel id the system can post it only if the
        // app has created a channel with that id.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_downloads))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.ic_popup_sync)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs for every start before super queues the intent, so the service is in the foreground
        // before onHandleIntent runs.
        startForeground(R.id.audio_cache_saver_notification, buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.FILENAME");
        // Only a map already registered with AudioCacheService is written; no file is read here.
        AudioCacheMap map = AudioCacheService.findMap(filename);
        // Starts as ERROR and changes only after write returns normally.
        String action = "com.galmebex.eungeung.newmp3.music.hhgj.AudioCacheSaver.broadcast.ERROR";
        if (map != null) {
            try {
                map.write(this, filename);
                action = "com.galmebex.eungeung.newmp3.music.hhgj.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.FILENAME", filename);
        // Unlike AudioCacheLoader's result, this one carries only FILENAME.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
