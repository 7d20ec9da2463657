/*
 * Tracks cached audio downloads in a per-file map and coordinates the background services that
 * download files and that save, load and merge those maps, talking to them through intents and
 * process-local broadcasts. Requests arrive as intent actions in onStartCommand or as direct calls
 * such as selectFile and enqueueDownload. Replies come back to four inner receivers registered in
 * onCreate, which update cacheMap, the pending-download set and the active-download count, then
 * rebroadcast AudioCache events. A static registry shares maps by cache-file name, and
 * SharedPreferences remembers names whose cache file was not found. The foreground notification is
 * dropped, after saving unsaved changes, once the active-download count reaches zero.
 */
package com.galmebex.eungeung.newmp3.music.hhgj;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The same download, delete, save and load operations can be reached by binding and calling the
 * public methods, or by sending the matching intent action to onStartCommand.
 */
public class AudioCacheService extends Service implements CachePlaybackTask {
    /**
     * Prefix that keeps not-found flags apart from other keys in the store; a cache file named
     * "song1" is flagged under the key "notfound_song1".
     */
    private static final String PREF_PREFIX_NOTFOUND = "notfound_";
    /**
     * Store name shared by markNotFound and scheduleMerge, so a flag written while handling a
     * loader reply is read back before the next merge request.
     */
    private static final String PREF_NAME = "AudioCacheService";

    /**
     * Static registry from cache-file name to its map, shared by every instance in the process. It
     * is created lazily by registerMap, so findMap must cope with null before the first
     * registration. ConcurrentHashMap rejects null values, which is why registerMap removes the
     * entry instead of storing a null map.
     */
    private static Map<String, AudioCacheMap> mapRegistry;

    /**
     * Flags filename as having no cache file, writing with apply, which updates the in-memory
     * preferences at once and the disk later. Null or empty names are ignored. This class has no
     * code that clears the flag, so scheduleMerge skips the name from then on.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(PREF_PREFIX_NOTFOUND + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Returns false when prefs is null or the key is absent, so an unknown name is treated as
     * possibly present.
     */
    private static boolean isNotFound(SharedPreferences prefs, String filename) {
        return (prefs != null && prefs.getBoolean(PREF_PREFIX_NOTFOUND + filename, false));
    }

    /**
     * Stores map under filename, or removes the entry when map is null; a null or empty name
     * changes nothing.
     */
    public static void registerMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (mapRegistry == null) mapRegistry = new ConcurrentHashMap<>();
            if (mapRegistry != null) {
                if (map != null) mapRegistry.put(filename, map);
                else mapRegistry.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before anything has been registered, or when no map
     * is stored under the name.
     */
    public static AudioCacheMap findMap(String filename) {
        if (filename != null && filename.length() > 0 && mapRegistry != null)
            return mapRegistry.get(filename);
        else return null;
    }

    /**
     * Handed to every map this service adopts. A successful delete is rebroadcast as DELETED with
     * the key and path; a failed one becomes an ERROR whose message is the localized text built
     * from the path.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public final void onDelete(String uri, String path, boolean isDeleted) {
            if (isDeleted) broadcastDeleted(uri, path);
            else broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Initial map, built during field initialization so it exists before onCreate runs; its status
     * callback is attached in onCreate rather than here.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteCallback);

    /**
     * Used both to receive the worker services' replies and to announce AudioCache events. It is
     * assigned in onCreate, so the broadcast helpers depend on onCreate having run.
     */
    LocalBroadcastManager localBroadcaster;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the file whose save is running, or empty. startSaver refuses a second save of the
     * same name, and saver replies naming any other file are ignored.
     */
    private String savingFile;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the file whose load is running, or empty. startLoader refuses a repeat request for
     * this name, and loader CANCELLED, FILE_NOT_FOUND and ERROR replies act only when their name
     * matches.
     */
    private String loadingFile;
    /**
     * currentFile names the map in use and is stamped into every download and cancel request so
     * replies can be matched back to it. A non-empty pendingFile is handed to the loader when a
     * save finishes.
     */
    private String currentFile = "", pendingFile = "";
    /**
     * Optional listener that receives each status change after it has been broadcast; null means
     * nobody is notified.
     */
    private CachePlaybackTask.CacheStatusCallback statusCallback;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads started by enqueueDownload that have not yet finished. Each finishing
     * path decrements it and clamps it at zero, and reaching zero saves changes and leaves the
     * foreground.
     */
    private int activeDownloads;
    /**
     * Unsaved changes exist exactly when lastChangeTime > lastSaveTime. Both start at 0, so a
     * fresh service reports no changes until a status change or load happens. A save counts from
     * saveStartTime, when it was started, so changes made while it runs stay unsaved.
     */
    private long lastChangeTime, lastSaveTime, saveStartTime;
    /**
     * Keys of downloads in flight, or null when there are none. Every removal replaces an emptied
     * set with null, so the set is either null or non-empty.
     */
    private Set<String> pendingDownloads;

    /**
     * Handles replies from AudioCacheUpdater, which is sent SET_DOWNLOADED when a download
     * finishes for a cache file other than currentFile.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // SAVED fires any autoplay intent and rebroadcasts DOWNLOADED. Only a key that was
            // pending is removed and counted as finished; an unknown key is still announced but
            // leaves the counter alone.
            if ("com.galmebex.eungeung.newmp3.music.hhgj.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.KEY");
                if (fileName != null && fileName.length() > 0) {
                    String path = intent.getStringExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.PATH");
                    // Start autoplay if requested
                    if (intent.getBooleanExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                // Sending a PendingIntent that has been cancelled throws
                                // CanceledException; catching it lets the bookkeeping below still
                                // run.
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Autoplay intent was cancelled; ignored
                            }
                        }
                    }
                    if (isPending(fileName)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fileName);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(fileName, path);
                        activeDownloads--;
                        // With two downloads active, the first completion leaves 1 and keeps the
                        // notification; the second brings the count to 0, starts a save if changes
                        // are newer than the last save, and stopForeground(true) also removes the
                        // notification.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fileName, path);
                    }
                }
            } else if ("com.galmebex.eungeung.newmp3.music.hhgj.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // CANCELLED from the updater only releases the pending key and the counter; no
                // DOWNLOADED or CANCELLED broadcast is sent.
                String fileName = intent.getStringExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.KEY");
                if (fileName != null && fileName.length() > 0 && isPending(fileName)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fileName);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.galmebex.eungeung.newmp3.music.hhgj.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // ERROR from the updater is handled like CANCELLED, and no error broadcast is sent
                // from here.
                String fileName = intent.getStringExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.KEY");
                if (fileName != null && fileName.length() > 0 && isPending(fileName)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fileName);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. Each action is applied to the map only when the reply's
     * cache name equals currentFile or the current map tracks the key. DOWNLOADED also forwards
     * downloads recorded under another cache name to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The cache name comes back from the downloader as it was when the request was made,
            // so a reply whose name still equals currentFile belongs to the map in use even if
            // that map does not track the key.
            String cacheFileName = intent.getStringExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.AUDIO_CACHE_FILENAME");
            // True if this is related to the currently selected file
            boolean isCurrentFile = (cacheFileName != null && cacheFileName.equals(currentFile));
            // DOWNLOADING marks the item and adds its key to the pending set; a key already
            // present stays once, and the counter is not changed here.
            if ("com.galmebex.eungeung.newmp3.music.hhgj.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fileName = intent.getStringExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && (isCurrentFile || cacheMap.isTracked(fileName))) {
                    String path = intent.getStringExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.TO_PATH");
                    cacheMap.setState(fileName, CacheItem.CacheState.DOWNLOADING);
                    addPending(fileName);
                    broadcastDownloading(fileName, path);
                }
            }
            // An intent carries one action, so starting a new if here rather than continuing with
            // else still runs at most one branch.
            if ("com.galmebex.eungeung.newmp3.music.hhgj.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0) {
                    if (isCurrentFile || cacheMap.isTracked(fileName)) {
                        String path = intent.getStringExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.TO_PATH");
                        // The downloaded flag and the DOWNLOADED state are both recorded on the
                        // current map before any autoplay intent is sent.
                        cacheMap.setDownloaded(fileName, true);
                        cacheMap.setState(fileName, CacheItem.CacheState.DOWNLOADED);
                        // Start autoplay if requested
                        if (intent.getBooleanExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Autoplay intent was cancelled; ignored
                                }
                            }
                        }
                        // See how many active downloads remain and
                        // stop if none remain.
                        boolean wasPending = isCurrentFile || isPending(fileName);
                        // wasPending is taken before the key is removed. A reply for the current
                        // cache file counts as pending even if its key was never added, so it
                        // still decrements the counter.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fileName);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(fileName, path);
                        if (wasPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Save the downloaded file key to the appropriate
                    // audio cache, if the current cache is not the
                    // appropriate one.
                    if (!isCurrentFile) {
                        // Reached when the reply's cache name is not currentFile, including when
                        // it is null; the check below then requires a non-empty cache name, key
                        // and path before forwarding.
                        String path = intent.getStringExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.TO_PATH");
                        if (cacheFileName != null && !cacheFileName.isEmpty() && fileName != null &&
                            !fileName.isEmpty() && path != null && !path.isEmpty()) {
                            // The reply's extras are copied first, so flags such as AUTOPLAY
                            // travel with the request, then the cache name, key and path are
                            // written under the names the updater reads. It is started as a
                            // foreground service.
                            Intent updateIntent = new Intent("com.galmebex.eungeung.newmp3.music.hhgj.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(),
                                                             AudioCacheUpdater.class);
                            if (intent != null) updateIntent.putExtras(intent.getExtras());
                            updateIntent.putExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                            updateIntent.putExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.KEY", fileName);
                            updateIntent.putExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            } else if ("com.galmebex.eungeung.newmp3.music.hhgj.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // PROGRESS updates the shared download notification with the file's name and the
                // byte counts; the map itself is not changed.
                String fileName = intent.getStringExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 &&
                    (isCurrentFile || cacheMap.isTracked(fileName))) {
                    long progressBytes = intent.getLongExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.PROGRESS_BYTES", 0),
                            totalBytes = intent.getLongExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.TO_PATH"), name = "";
                    // Extract the filename from the complete path
                    if (path != null) {
                        // Takes the text after the last '/' or, failing that, the last '\';
                        // "/files/audio_cache/x.mp3" gives "x.mp3". A path with neither separator
                        // is shown whole, and a null path leaves the text empty.
                        int index = path.lastIndexOf('/');
                        if (index < 0) index = path.lastIndexOf('\\');
                        if (index >= 0) name = path.substring(index + 1);
                        else name = path;
                    }
                    Notification notification;
                    // Byte counts are cast to int for the progress bar; the same builder is
                    // reused, so only the content text and progress change between updates.
                    notification =
                            getNotificationBuilder().setContentText(name).
                                                                                setProgress((int)totalBytes, (int)progressBytes, false).
                                                                                build();
                    // Posts under the same id that startForeground uses, so it replaces the
                    // foreground notification instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.galmebex.eungeung.newmp3.music.hhgj.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // CANCELLED sets the state, then releases the pending key and counter only for
                // downloads this service counted, so replies for other downloads leave
                // activeDownloads alone.
                String fileName = intent.getStringExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 &&
                    (isCurrentFile || cacheMap.isTracked(fileName))) {
                    cacheMap.setState(fileName, CacheItem.CacheState.CANCELLED);
                    if (isCurrentFile || isPending(fileName)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fileName);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.galmebex.eungeung.newmp3.music.hhgj.FileDownloader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 &&
                    (isCurrentFile || cacheMap.isTracked(fileName))) {
                    // The downloader's message is broadcast when it has one; otherwise a plain
                    // ERROR with an empty FILE extra is sent. The counter is then released as for
                    // CANCELLED.
                    cacheMap.setState(fileName, CacheItem.CacheState.ERROR);
                    String message = intent.getStringExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) broadcastErrorMessage(message);
                    else broadcastError();
                    if (isCurrentFile || isPending(fileName)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fileName);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver replies for the save named in savingFile. Every outcome clears
     * savingFile and then starts the loader for any non-empty pendingFile, so a waiting load runs
     * whether the save succeeded, was cancelled or failed.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galmebex.eungeung.newmp3.music.hhgj.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // Saved; start any pending load task
                String filename = intent.getStringExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // The save counts from when it began, not when it ended: a save started at
                    // 1000 with a change at 1500 and this reply at 2000 sets lastSaveTime to 1000,
                    // and 1500 > 1000 keeps hasPendingChanges true.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(filename);
                    // Cleared before the loader starts so that a later save of the same name is
                    // not refused by startSaver.
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.galmebex.eungeung.newmp3.music.hhgj.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // Not an error, but do start a load task
                String filename = intent.getStringExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.FILENAME");
                // lastSaveTime is left unchanged, so any changes still count as unsaved and the
                // next saveIfChanged repeats the save.
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.galmebex.eungeung.newmp3.music.hhgj.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // An error, but go ahead and load the file
                String filename = intent.getStringExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.FILENAME");
                // As with CANCELLED, lastSaveTime stays unchanged, so the failed save's changes
                // remain pending.
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader replies. A plain LOADED activates the map for currentFile; a
     * merge-and-delete LOADED folds the map in use into the loaded file's map, adopts it, deletes
     * that file and flags its name not-found.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galmebex.eungeung.newmp3.music.hhgj.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.MERGE_AND_DELETE", false);
                    // A plain load is applied only if its name is still currentFile; a reply for a
                    // file the user has switched away from is dropped.
                    if (!mergeAndDelete) {
                        // Activate the newly-loaded file
                        if (filename.equals(currentFile)) {
                            // Adopts the map registered under this name and merges the entries of
                            // the map in use into it; if none is registered, a fresh empty map is
                            // created and registered instead.
                            switchToFile(filename, true);
                            if (filename.equals(pendingFile)) pendingFile = "";
                            // Counts the load as a change so that saveIfChanged later writes the
                            // merged result.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFile = "";
                        }
                    } else {
                        // A merge of the current file itself is skipped, as is one whose map is
                        // not in the registry.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
                            AudioCacheMap otherMap = AudioCacheService.findMap(filename);
                            if (otherMap != null) {
                                if (otherMap != null) {
                                    otherMap.deleteCallback = deleteCallback;
                                    otherMap.statusCallback = statusBroadcaster;
                                    // Entries of the map in use are merged into the loaded map,
                                    // which then replaces it and is registered under currentFile;
                                    // both names point at it until the loaded name is removed
                                    // below.
                                    if (otherMap != cacheMap && cacheMap != null)
                                        otherMap.mergeFrom(cacheMap);
                                    cacheMap = otherMap;
                                    AudioCacheService.registerMap(currentFile, cacheMap);
                                }
                                // Delete the temporary file for this download cache
                                File f = getFileStreamPath(filename);
                                String path = f.getAbsolutePath();
                                if (f.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.ResultCallback() {
                                        @Override
                                        public final void onResult(boolean result) {
                                            // Result is ignored
                                        }
                                    });
                                    deleteTask.execute(path);
                                }
                                // Flagging the name makes later scheduleMerge calls skip it, and
                                // removing it from the registry stops findMap from returning the
                                // merged map under that name.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && mapRegistry != null)
                                    mapRegistry.remove(filename);
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    }
                }
            } else if ("com.galmebex.eungeung.newmp3.music.hhgj.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Not an error, and no further action
                String filename = intent.getStringExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.FILENAME");
                // A cancelled load is announced only if it is the load being tracked; nothing else
                // is changed.
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.galmebex.eungeung.newmp3.music.hhgj.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // Store this fact in SharedPreferences
                String filename = intent.getStringExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.FILENAME");
                // scheduleMerge does not set loadingFile, so a missing merge file is only flagged
                // and produces no error broadcast; a missing file for the tracked load is reported
                // as an error.
                boolean mergeAndDelete = intent.getBooleanExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFile)) {
                    // A real error, but send out an error broadcast
                    // and continue
                    broadcastError();
                    loadingFile = "";
                }
            } else if ("com.galmebex.eungeung.newmp3.music.hhgj.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.MERGE_AND_DELETE", false);
                // Errors during a merge are dropped silently; only the tracked load reports one
                // and clears loadingFile.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFile)) {
                        // A real error
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Sets up the broadcaster, the cache directory, the notification channel and all four
     * receivers. Each receiver is created and registered only while its field is null, so a second
     * pass on the same instance does not register it twice.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcaster = LocalBroadcastManager.getInstance(this);
        // AudioCacheMap.directory is static, so it holds the audio_cache folder under this app's
        // files directory for every map in the process.
        AudioCacheMap.directory = new File(getFilesDir(), "audio_cache").getPath();
        // Make sure we have a notification channel
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; the id "audio_cache" must match the one
        // given to the builder in getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel chan =
                    new NotificationChannel("audio_cache",
                                            getString(R.string.audio_manager_notification_channel),
                                            NotificationManager.IMPORTANCE_LOW);
            // Low importance, hidden on the lock screen, with no badge, lights or vibration, so
            // frequent progress updates stay quiet.
            chan.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            chan.setShowBadge(false);
            chan.enableLights(false);
            chan.enableVibration(false);
            notificationManager.createNotificationChannel(chan);
        }

        // Select an empty map
        if (cacheMap == null || cacheMap == AudioCacheMap.emptyMap)
            cacheMap = new AudioCacheMap(deleteCallback);
        // The shared emptyMap placeholder is swapped for a private map, and status changes are
        // routed through statusBroadcaster, which is initialized by the time onCreate runs.
        cacheMap.statusCallback = statusBroadcaster;
        // Register broadcast receiver
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galmebex.eungeung.newmp3.music.hhgj.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.galmebex.eungeung.newmp3.music.hhgj.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.galmebex.eungeung.newmp3.music.hhgj.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.galmebex.eungeung.newmp3.music.hhgj.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.galmebex.eungeung.newmp3.music.hhgj.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcaster.registerReceiver(downloaderReceiver,
                                                  filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galmebex.eungeung.newmp3.music.hhgj.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.galmebex.eungeung.newmp3.music.hhgj.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.galmebex.eungeung.newmp3.music.hhgj.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcaster.registerReceiver(saverReceiver, filter);
                // savingFile and loadingFile are reset together with registration, so no leftover
                // name blocks the first save or load.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galmebex.eungeung.newmp3.music.hhgj.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.galmebex.eungeung.newmp3.music.hhgj.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.galmebex.eungeung.newmp3.music.hhgj.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.galmebex.eungeung.newmp3.music.hhgj.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcaster.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galmebex.eungeung.newmp3.music.hhgj.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.galmebex.eungeung.newmp3.music.hhgj.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.galmebex.eungeung.newmp3.music.hhgj.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcaster.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Dispatches the command by action. Every path returns START_NOT_STICKY, so the system does
     * not recreate the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.galmebex.eungeung.newmp3.music.hhgj.AudioCache.action.START")) {
            // This action does nothing except make certain that
            // onCreate is activated to start things up.
        } else if (action.equals("com.galmebex.eungeung.newmp3.music.hhgj.AudioCache.action.SAVE_CACHE")) {
            // An empty FILENAME falls back to currentFile; if both are empty, startSaver receives
            // an empty name and does nothing.
            String filename = intent.getStringExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.FILENAME");
            if ((filename == null || filename.length() == 0) &&
                currentFile != null && currentFile.length() > 0)
                filename = currentFile;
            // With ONLY_IF_CHANGED set, the save runs only when some change is newer than the last
            // completed save.
            boolean onlyIfChanged = intent.getBooleanExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.ONLY_IF_CHANGED",
                                                           false);
            if (!onlyIfChanged || hasPendingChanges())
                startSave(filename);
        } else if (action.equals("com.galmebex.eungeung.newmp3.music.hhgj.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.FILENAME");
            if ((filename == null || filename.length() == 0) &&
                currentFile != null && currentFile.length() > 0)
                filename = currentFile;
            // Uses the same fallback as SAVE_CACHE; startLoader ignores empty names and repeats of
            // the load already running.
            startLoader(filename);
        } else if (action.equals("com.galmebex.eungeung.newmp3.music.hhgj.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        } else if (action.equals("com.galmebex.eungeung.newmp3.music.hhgj.AudioCache.action.DOWNLOAD")) {
            String fileName = intent.getStringExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.OVERWRITE",
                                                       false);
            boolean autoplay = intent.getBooleanExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.AUTOPLAY",
                                                      false);
            PendingIntent autoplayIntent =
                    intent.getParcelableExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.AUTOPLAY_INTENT");
            // The autoplay intent may be absent; enqueueDownload then forwards no AUTOPLAY_INTENT
            // extra.
            enqueueDownload(fileName, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.galmebex.eungeung.newmp3.music.hhgj.AudioCache.action.DELETE")) {
            String fileName = intent.getStringExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.FROM_URI");
            deleteCachedFile(fileName);
        }
        // Don't restart the service if it is killed
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Returning true makes the system call onRebind, rather than onBind, when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // Allow rebinding
        return true;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Receivers are unregistered before the final save, so this instance does not receive the
     * saver's reply and lastSaveTime stays as it was.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The save is started while cacheMap is still set; the callbacks are then detached so a
        // map left in the static registry no longer calls into this destroyed service.
        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.statusCallback = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Saves only under currentFile; with no current file, startSaver ignores the empty name.
     */
    private void saveIfChanged() {
        if (hasPendingChanges()) {
            startSaver(currentFile, cacheMap);
        }
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.galmebex.eungeung.newmp3.music.hhgj.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.FILENAME", filename);
        localBroadcaster.sendBroadcast(intent);
    }

    void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.galmebex.eungeung.newmp3.music.hhgj.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.FILENAME", filename);
        localBroadcaster.sendBroadcast(intent);
    }

    void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.galmebex.eungeung.newmp3.music.hhgj.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.FILENAME", filename);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Sends ERROR with an empty FILE extra and no ERROR_MESSAGE.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.galmebex.eungeung.newmp3.music.hhgj.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.FILE", "");
        localBroadcaster.sendBroadcast(intent);
    }

    // The message is sent in the FILE extra
    private void broadcastErrorMessage(String message) {
        Intent intent = new Intent();
        intent.setAction("com.galmebex.eungeung.newmp3.music.hhgj.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.FILE", message);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Unlike the one-argument overload, the message goes in ERROR_MESSAGE and the key in FILE.
     */
    void broadcastErrorMessage(String fileName, String message) {
        Intent intent = new Intent();
        intent.setAction("com.galmebex.eungeung.newmp3.music.hhgj.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.FILE", fileName);
        localBroadcaster.sendBroadcast(intent);
    }

    void broadcastDownloaded(String fileName, String path) {
        Intent intent = new Intent();
        intent.setAction("com.galmebex.eungeung.newmp3.music.hhgj.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.FROM_URI", fileName);
        intent.putExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.TO_PATH", path);
        localBroadcaster.sendBroadcast(intent);
    }

    private void broadcastDownloading(String fileName, String path) {
        Intent intent = new Intent();
        intent.setAction("com.galmebex.eungeung.newmp3.music.hhgj.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.FROM_URI", fileName);
        intent.putExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.TO_PATH", path);
        localBroadcaster.sendBroadcast(intent);
    }

    void broadcastDeleted(String fileName, String path) {
        Intent intent = new Intent();
        intent.setAction("com.galmebex.eungeung.newmp3.music.hhgj.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.FROM_URI", fileName);
        intent.putExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.TO_PATH", path);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * STATUS carries the enum constant's name as text; a null status throws NullPointerException
     * before anything is sent.
     */
    private void broadcastStatusChange(String fileName, CacheItem.CacheState status) {
        Intent intent = new Intent();
        intent.setAction("com.galmebex.eungeung.newmp3.music.hhgj.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.STATUS", status.name());
        intent.putExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.FILE", fileName);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Built once and reused, so later calls only change the content text and progress;
     * setOnlyAlertOnce keeps repeated updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private boolean hasPendingChanges() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Switches to another cache file. With a current file set, its map is registered and saved
     * under the old name, then the new file is selected without merging. With none set yet,
     * entries gathered so far are merged into the new file's map. Selecting the current file
     * again, or an empty name, does nothing; a null name throws on length().
     */
    public void selectFile(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFile)) return;
                // Save the current cache, if there is one, to its
                // appropriate file.
                if (currentFile != null && currentFile.length() > 0) {
                    registerMap(currentFile, cacheMap);
                    startSave(currentFile);
                } else {
                    switchToFile(filename, true);
                    return;
                }
            }
            switchToFile(filename, false);
        }
    }

    /**
     * When no map is registered for filename, a new empty map is registered and a load is
     * requested to fill it, replacing the old map without merging. Otherwise the registered map is
     * adopted with its callbacks rebound here and, if merge is set, the old map's entries merged
     * in. currentFile is updated last in both cases.
     */
    private void switchToFile(String filename, boolean merge) {
        AudioCacheMap newMap = AudioCacheService.findMap(filename);
        if (newMap == null) {
            cacheMap = new AudioCacheMap(deleteCallback);
            cacheMap.statusCallback = statusBroadcaster;
            AudioCacheService.registerMap(filename, cacheMap);
            startLoader(filename);
        } else {
            newMap.deleteCallback = deleteCallback;
            newMap.statusCallback = statusBroadcaster;
            if (merge && cacheMap != null && newMap != cacheMap) {
                newMap.mergeFrom(cacheMap);
            }
            cacheMap = newMap;
        }
        currentFile = filename;
    }

    /**
     * Asks AudioCacheLoader to load filename in merge-and-delete mode unless it is the current
     * file or already flagged not-found; the LOADED branch of AudioCacheLoaderReceiver applies the
     * result. loadingFile is not set, so a merge can run alongside a normal load.
     */
    public void scheduleMerge(String filename) {
        if (filename.length() > 0) {
            // Make sure we haven't already determined that there is no
            // cache file for this media item.
            boolean notFound = false;
            int size = filename.length();
            if (size > 0) {
                SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
                notFound = isNotFound(prefs, filename);
            }
            if (!notFound && !filename.equals(currentFile)) {
                // Start the task to merge the specified file into
                // the cache.
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.FILENAME", filename);
                intent.putExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * A repeat request for the name already loading is ignored. pendingFile is cleared when it
     * names this file, since the load it was waiting for is now running.
     */
    void startLoader(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.FILENAME", filename);
            loadingFile = filename;
            startService(intent);
            if (filename.equals(pendingFile)) pendingFile = "";
        }
    }

    private void startSave(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * The map is registered under filename before AudioCacheSaver starts, and the saver's intent
     * carries only the name. saveStartTime is stamped here and copied to lastSaveTime when SAVED
     * arrives; a save of a name already being saved is refused.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            AudioCacheService.registerMap(filename, map);
            intent.putExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.FILENAME", filename);
            savingFile = filename;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Attached to every map this service adopts. Each status change stamps lastChangeTime, which
     * marks unsaved changes, then broadcasts STATUS_CHANGE and forwards to statusCallback when one
     * is set.
     */
    private CachePlaybackTask.CacheStatusCallback statusBroadcaster = new CachePlaybackTask.CacheStatusCallback() {
        @Override
        public final void onStatusChanged(String fileName, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(fileName, status);
            if (statusCallback != null) statusCallback.onStatusChanged(fileName, status);
        }
    };

    /**
     * False for a null key or when no downloads are pending.
     */
    boolean isPending(String fileName) {
        return (pendingDownloads != null && fileName != null && pendingDownloads.contains(fileName));
    }

    private void addPending(String fileName) {
        if (pendingDownloads == null) pendingDownloads = new ArraySet<String>();
        pendingDownloads.add(fileName);
    }

    /**
     * Downloads with no overwrite and no autoplay, returning the same result as enqueueDownload.
     */
    public boolean startDownload(String fileName) {
        return enqueueDownload(fileName, false, false, null);
    }

    /**
     * A key already pending returns true without counting again. Otherwise the counter is raised
     * and the service enters the foreground when the download is handed to FileDownloader. Returns
     * false when there is no map, the name is empty, or caching is disabled.
     */
    public boolean enqueueDownload(String fileName, boolean overwrite, boolean autoplay,
                                   PendingIntent autoplayIntent) {
        if (isPending(fileName)) return true;
        if (cacheMap != null && fileName != null && fileName.length() > 0) {
            // Unless overwrite is set, a key the map holds whose file still exists is set READY
            // and reported as ALREADY_IN_CACHE, with no download; if the file is gone, a fresh
            // download is queued.
            if (!overwrite && cacheMap.isInCache(fileName)) {
                String path = cacheMap.getFilePath(fileName);
                if (new File(path).exists()) {
                    cacheMap.setState(fileName, CacheItem.CacheState.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.galmebex.eungeung.newmp3.music.hhgj.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.FROM_URI", fileName);
                    intent.putExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.TO_PATH", path);
                    localBroadcaster.sendBroadcast(intent);
                    return true;
                }
            }
            // With caching disabled nothing is queued, and false is returned.
            if (CacheSettings.isEnabled()) {
                String path;
                cacheMap.setState(fileName, CacheItem.CacheState.QUEUED);
                // The Cache directory might not exist
                File f = new File(cacheMap.getDirectory());
                f.mkdirs();
                // A new path is created and stored for the key before the request is built, so
                // TO_PATH is read back from the map.
                path = cacheMap.createPath(fileName);
                cacheMap.setPath(fileName, path);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.FROM_URI", fileName);
                intent.putExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.TO_PATH", cacheMap.getFilePath(fileName));
                intent.putExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.AUTOPLAY", autoplay);
                // The current cache name travels with the request and returns in the downloader's
                // replies, where FileDownloaderReceiver compares it with currentFile.
                intent.putExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    intent.putExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.AUTOPLAY_INTENT",
                                    autoplayIntent);
                // OVERWRITE is sent as false even when the overwrite argument is true; that
                // argument only decides whether the in-cache check above is skipped.
                intent.putExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.UNACCEPTABLE_MIME_TYPES",
                                               unacceptableMimeTypes);
                // Request a notification indicating that at least one file is
                // being downloaded.
                Notification notification;
                notification = getNotificationBuilder().setContentText("").build();
                // Each download raises activeDownloads once; the matching decrement comes from a
                // DOWNLOADED, CANCELLED or ERROR reply.
                activeDownloads++;
                startForeground(R.id.audio_download_notification, notification);
                startService(intent);
                addPending(fileName);
                return true;
            }
        }
        return false;
    }

    /**
     * Only QUEUED or DOWNLOADING items get a CANCEL request; the pending key and counter are
     * released when the downloader's CANCELLED broadcast arrives, not here.
     */
    public void cancelDownload(String fileName) {
        if (cacheMap != null && fileName != null && fileName.length() > 0) {
            CacheItem.CacheState state = cacheMap.getState(fileName);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.galmebex.eungeung.newmp3.music.hhgj.FileDownloader.action.CANCEL", null, getApplicationContext(),
                                           FileDownloader.class);
                intent.putExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.FROM_URI", fileName);
                intent.putExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }

    /**
     * Returns true whenever caching is enabled and the key is in the cache, even if its path is
     * empty or the file is already gone. A missing file is reset at once to not-downloaded and
     * READY with no broadcast. An existing file is deleted asynchronously, and the callback either
     * resets the item and broadcasts DELETED or broadcasts ERROR with the path.
     */
    public boolean deleteCachedFile(String fileName) {
        if (cacheMap != null && fileName != null && fileName.length() > 0) {
            if (CacheSettings.isEnabled() && cacheMap.isInCache(fileName)) {
                final String path = cacheMap.getFilePath(fileName);
                if (path != null && path.length() > 0) {
                    if (new File(path).exists()) {
                        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.ResultCallback() {
                            @Override
                            public final void onResult(boolean result) {
                                // Send a broadcast about the deleted file
                                if (result) {
                                    cacheMap.setDownloaded(fileName, false);
                                    cacheMap.setState(fileName, CacheItem.CacheState.READY);
                                    broadcastDeleted(fileName, path);
                                } else {
                                    broadcastErrorMessage(fileName,
                                                          getString(R.string.unable_to_delete_file,
                                                                    path));
                                }
                            }
                        });
                        deleteTask.execute(path);
                        return true;
                    } else {
                        cacheMap.setDownloaded(fileName, false);
                        cacheMap.setState(fileName, CacheItem.CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Without a map this returns CacheItem.empty() rather than null.
     */
    public CacheItem getStatus(String fileName) {
        if (cacheMap != null) return cacheMap.getItem(fileName);
        else return CacheItem.empty();
    }

    /**
     * These queries delegate to the current map and return false or an empty string once onDestroy
     * has set cacheMap to null.
     */
    public boolean isTracked(String fileName) {
        if (cacheMap  != null) return cacheMap.isTracked(fileName);
        else return false;
    }

    public boolean isInCache(String filename) {
        if (cacheMap != null) return cacheMap.isInCache(filename);
        else return false;
    }

    public String getFilePath(String filename) {
        if (cacheMap != null) return cacheMap.getFilePath(filename);
        else return "";
    }

    /**
     * The setters do nothing once cacheMap is null after onDestroy.
     */
    public void setStatus(String fileName, CacheItem.CacheState newStatus) {
        if (cacheMap != null) cacheMap.setState(fileName, newStatus);
    }

    public void setProgress(String fileName, int progress) {
        if (cacheMap != null) cacheMap.setProgress(fileName, progress);
    }

    public void setDownloaded(String fileName, boolean downloaded) {
        if (cacheMap != null) cacheMap.setDownloaded(fileName, downloaded);
    }
}
