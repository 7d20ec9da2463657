/*
 * Runs playlist load, expand and save requests one at a time on a background worker and reports
 * each outcome in two ways. One is a status name committed to private preferences, which the
 * static is* queries read back. The other is a local broadcast whose action is the shared prefix
 * plus a result suffix. Loading and expanding replace the static current playlist that later
 * expand and save requests read, so those requests only have data after a load or a
 * setCurrentPlaylist call. Cancel requests act on arrival rather than after queued work, by
 * setting volatile fields that the worker checks between steps.
 */
package com.galmebex.eungeung.newmp3.music.hhgj;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService hands each start intent to onHandleIntent on a single worker thread and stops
 * itself once its queue is empty.
 */
public class Audio475737_PlaylistManager extends IntentService {

    public Audio475737_PlaylistManager() {
        super("Audio475737_PlaylistManager");
    }

    /**
     * Builds a LOAD request with a maximum age of 0, which turns off the staleness check in
     * loadPlaylist; without this extra the one-day default would apply.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(Audio475737_PlaylistManager.getActionPrefix() + ACTION_LOAD, null,
                context, Audio475737_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the named file into a playlist. Returns null when the file is stale, missing or
     * unreadable, or when the loader was cancelled or failed. The new loader goes into the field
     * before loading so that onStartCommand and onDestroy can mark it cancelled mid-load. On the
     * cancelled or failed path no status is set here, so the stored status stays LOADING from
     * onHandleIntent.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        PlaylistStatus status;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before the load, so time spent loading is not counted in the
                // playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long playlistAgeMillis = now - loader.timestamp;
                    // A positive limit turns the check on, and a negative age (a timestamp ahead
                    // of the clock) also counts as stale. Example: with a limit of 86400000 and a
                    // timestamp 90000000 ms before now, the age is 90000000, which is over the
                    // limit, so the result is STALE and null.
                    if (maxAgeMillis > 0L && (playlistAgeMillis < 0L || playlistAgeMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = loader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the playlist here, before onHandleIntent checks for
                    // cancellation and makes it current.
                    AudioService.onPlaylistLoaded(playlist);
                }
                return playlist;
            } catch (FileNotFoundException fnfe) {
                status = PlaylistStatus.NOT_FOUND;
            } catch (IOException ioe) {
                ioe.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(status);
        }
        return playlist;
    }

    /**
     * Reads the status last committed by setStatus and returns UNKNOWN when none is stored. The
     * stored text must be a PlaylistStatus name, because valueOf throws IllegalArgumentException
     * for any other.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.
                getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PLAYLIST_STORE_STATUS)) {
            status =
                    PlaylistStatus.valueOf(prefs.getString(PLAYLIST_STORE_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Every request and broadcast action is this prefix followed by one of the ACTION_ suffixes
     * below, so senders, receivers and onHandleIntent must all build names this way.
     */
    public static String getActionPrefix() {
        return "com.galmebex.eungeung.newmp3.music.hhgj.Audio475737.PlaylistManager.";
    }

    /**
     * Replaces the shared playlist that EXPAND and SAVE requests work on; onHandleIntent also
     * assigns it after a successful load or expand.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist to the named file and reports either SAVED with a saved broadcast or
     * ERROR_SAVING with an error broadcast. A null playlist, a null or empty name, or an
     * IOException all reach the error path, because savedFile stays false. The loader field is
     * replaced by one wrapping this playlist, so a cancel arriving now targets the save's loader.
     */
    private void savePlaylist(Playlist playlist, String fileName){
        boolean savedFile = false;
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    savedFile = true;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(Audio475737_PlaylistManager.getActionPrefix() + ACTION_PLAYLIST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcaster.sendBroadcast(savedIntent);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            } else {
                return;
            }
        }
        if (!savedFile){
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Keeps the field, which broadcastError and the not-loaded broadcast read, in step with the
     * preference that getStatus reads. commit writes synchronously, so a getStatus call after this
     * returns sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus){
        status = newStatus;
        SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_STORE_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status field, so each caller sets the failure status
     * first. The file name and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String fileName, String currentPlaylistId){
        Intent errIntent = new Intent();
        errIntent.setAction(Audio475737_PlaylistManager.getActionPrefix() + ACTION_ERROR);
        errIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            errIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (currentPlaylistId != null) {
            errIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylistId);
        }
        broadcaster.sendBroadcast(errIntent);
    }

    static Playlist getCurrentPlaylist(){
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context){
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, since an EXPAND request may save
     * its result before it finishes.
     */
    static boolean isLoading(ContextWrapper context){
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context){
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent reaches onHandleIntent, because every result path
        // broadcasts through it.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy(){
        // A running or pending loader is left alone while a save is under way, so that save is not
        // marked cancelled; a running builder is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null &&
                    (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (this.expander != null &&
                (this.expander.isRunning() || this.expander.isExpanding())) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one intent at a time in arrival order. CANCEL intents are
        // acted on in onStartCommand and do nothing here.
        if (intent != null) {
            final String action = intent.getAction();
            if ((Audio475737_PlaylistManager.getActionPrefix() + ACTION_LOAD).equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without this extra the age limit is one day.
                long maxAgeMilliSecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);
                if (filename != null &&
                        !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Any cancellation, whether by the flag, the loader or the builder, turns the
                    // outcome into CANCELLED_LOADING even when a playlist was read, and that
                    // playlist is then not made current.
                    if (cancelled ||
                            loader != null &&
                                    loader.isCancelled() ||
                            this.expander != null &&
                                    this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction(Audio475737_PlaylistManager.getActionPrefix() + ACTION_PLAYLIST_LOADED);
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                Audio475737_PlaylistManager.currentPlaylist = playlist;
                                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(loadedIntent);
                            }
                        } else {
                            // Reached after a stale, missing, unreadable or failed load. The
                            // status extra tells these cases apart, and it still reads LOADING
                            // when the loader failed without an exception.
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(Audio475737_PlaylistManager.getActionPrefix() + ACTION_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(notLoadedIntent);
                        }
                    }
                } else {
                    // A null or empty file name fails at once, without creating a loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ((Audio475737_PlaylistManager.getActionPrefix() + ACTION_EXPAND).equals(action)) {
                // Expansion rebuilds the current playlist with the same id and name and its
                // metadata copied over, plus the tracks listed in four string-array resources.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist currentPlaylist = Audio475737_PlaylistManager.currentPlaylist;
                if (currentPlaylist != null) {
                    String oldPlaylistId = currentPlaylist.id;
                    // Resource ids of the string arrays that describe the tracks
                    final int fileListId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final String[] filesList;
                    final int titleListId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final String[] titlesList;
                    final int descriptionListId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final String[] descriptionsList;
                    final int trackTypeListId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String[] trackTypesList;
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveOnExpansion = false;
                    // "".equals(null) is false, so a missing file name still reads the save flag;
                    // savePlaylist then fails on the null name with ERROR_SAVING.
                    if (!"".equals(fileName)) {
                        saveOnExpansion = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    Playlist playlist = null;
                    // A cancel that arrived earlier stops the expansion before any resources are
                    // read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else {
                        if (currentPlaylist != null) {

                            Resources resources = getResources();
                            if (resources != null) {
                                // Stored in the field before building so that a CANCEL arriving
                                // meanwhile can call cancel on it.
                                this.expander = new Playlist.PlaylistBuilder(currentPlaylist.id,
                                    currentPlaylist.name);

                                if (this.expander != null) {
                                    filesList = resources.getStringArray(fileListId);
                                    titlesList = resources.getStringArray(titleListId);
                                    descriptionsList = resources.getStringArray(descriptionListId);
                                    trackTypesList = resources.getStringArray(trackTypeListId);
                                    this.expander.description = currentPlaylist.description;
                                    this.expander.genre = currentPlaylist.genre;
                                    this.expander.author = currentPlaylist.author;
                                    this.expander.coverArt = currentPlaylist.coverArt;
                                    playlist =
                                        this.expander.addTracks(filesList, titlesList, descriptionsList, trackTypesList).build();
                                }
                            }
                        }
                    }
                    // Builder cancellation is checked after build, so a cancel during addTracks or
                    // build throws away the result.
                    if (this.expander != null &&
                        this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // This receives the expanded playlist; the static field is replaced
                            // with it just below.
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                Intent expandedIntent = new Intent();
                                expandedIntent.setAction(Audio475737_PlaylistManager.getActionPrefix() + ACTION_PLAYLIST_EXPANDED);
                                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                Audio475737_PlaylistManager.currentPlaylist = playlist;
                                expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(expandedIntent);
                            }
                            // The save runs after the field is replaced and the broadcast is sent,
                            // so the file holds the expanded playlist. The save's outcome then
                            // overwrites EXPANDED with SAVED or ERROR_SAVING.
                            if (saveOnExpansion) {
                                savePlaylist(playlist, fileName);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, oldPlaylistId);
                        }
                    }
                } else {
                    // Nothing has been loaded or set as current, so there is nothing to expand and
                    // no id to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((Audio475737_PlaylistManager.getActionPrefix() + ACTION_SAVE).equals(action)) {
                // Saves whatever playlist is current; if there is none, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(Audio475737_PlaylistManager.currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if ((Audio475737_PlaylistManager.getActionPrefix() + ACTION_CANCEL).equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        // Runs on the main thread as each intent arrives, before it is queued, so CANCEL takes
        // effect while the worker is still busy with an earlier request. The volatile fields make
        // the changes visible to the worker.
        if (intent != null) {
            final String action = intent.getAction();
            if ((Audio475737_PlaylistManager.getActionPrefix() + ACTION_CANCEL).equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // Requests a stop, after which onDestroy repeats the loader and builder
                // cancellation.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);

    }

    private static final String PREFS_NAME = "com.galmebex.eungeung.newmp3.music.hhgj.Audio475737.PlaylistManager";
    private static final String PLAYLIST_STORE_STATUS = "STATUS";
    /**
     * 24 × 60 × 60 × 1000 ms, the age limit used by LOAD requests that carry no max-age extra.
     */
    private static final long ONE_DAY_MILLISECS = 86400000L;

    /**
     * Suffixes appended to getActionPrefix(). The first four name requests handled here; the
     * broadcast ones name results sent to local receivers.
     */
    private static final String ACTION_LOAD = "action.LOAD";
    private static final String ACTION_EXPAND = "action.EXPAND";
    private static final String ACTION_SAVE = "action.SAVE";
    private static final String ACTION_CANCEL = "action.CANCEL";
    private static final String ACTION_ERROR = "broadcast.ERROR";
    private static final String ACTION_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";

    /**
     * Extra keys shared by request intents and result broadcasts.
     */
    private static final String EXTRA_FILENAME = "com.galmebex.eungeung.newmp3.music.hhgj.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.galmebex.eungeung.newmp3.music.hhgj.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.galmebex.eungeung.newmp3.music.hhgj.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.galmebex.eungeung.newmp3.music.hhgj.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.galmebex.eungeung.newmp3.music.hhgj.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.galmebex.eungeung.newmp3.music.hhgj.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galmebex.eungeung.newmp3.music.hhgj.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.galmebex.eungeung.newmp3.music.hhgj.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galmebex.eungeung.newmp3.music.hhgj.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private android.support.v4.content.LocalBroadcastManager broadcaster;

    /**
     * Written on the worker thread and read on the main thread by onStartCommand and onDestroy,
     * hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Set on the main thread by a CANCEL intent and checked by the worker after loading and before
     * expanding.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the stored preference for this instance and supplies the status extra of error and
     * not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static so the playlist outlives the service instance, which stops itself once its queue
     * empties; getCurrentPlaylist and setCurrentPlaylist expose it within the package.
     */
    private static Playlist currentPlaylist;
}
