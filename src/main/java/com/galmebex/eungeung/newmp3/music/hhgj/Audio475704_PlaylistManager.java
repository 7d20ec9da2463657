/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a local broadcast. A load reads a stored playlist, rejects it
 * when it is older than the allowed age, and makes it the static current playlist. An expand fills
 * that current playlist with tracks from four string-array resources and may then save it, and a
 * save writes the current playlist to a named file. Every status change is also written to
 * SharedPreferences, so activities and other services can query progress through the static
 * readers. An expand or save therefore needs a playlist loaded or set first, and a cancel request
 * is acted on in onStartCommand rather than in the queue.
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
 * 在后台加载、展开和保存播放列表的服务。
 */
public class Audio475704_PlaylistManager extends IntentService {

    /**
     * One day: 1000 × 60 × 60 × 24 = 86,400,000 ms, which fits in int arithmetic before being
     * widened to long; used only when a load intent carries no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;

    // 加载、展开和保存播放列表的动作。
    private static final String ACTION_PREFIX = "com.galmebex.eungeung.newmp3.music.hhgj.Audio475704.PlaylistManager.";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    // 加载、展开和保存播放列表的广播操作。
    private static final String ACTION_PREFIX_BROADCAST = ACTION_PREFIX + "broadcast.";
    /**
     * Every broadcast below adds CATEGORY_DEFAULT, so a receiver's IntentFilter must list that
     * category to match.
     */
    private static final String ACTION_ERROR = ACTION_PREFIX_BROADCAST + "ERROR";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX_BROADCAST + "PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX_BROADCAST + "PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX_BROADCAST + "PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX_BROADCAST + "PLAYLIST_SAVED";

    // 广播操作中使用的 Extra。
    private static final String EXTRA_PREFIX = "com.galmebex.eungeung.newmp3.music.hhgj.PlaylistManager.extra.";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * A value of 0 or less turns off the age check in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    // 存储服务状态的 SharedPreferences 名称。
    private static final String PREFS_NAME = "com.galmebex.eungeung.newmp3.music.hhgj.Audio475704.PlaylistManager";

    // SharedPreferences 中存储服务状态的键。
    private static final String PREF_STATUS_KEY = "STATUS";

    // 当前在应用中使用的播放列表。
    private static Playlist currentPlaylist;

    // 跟踪播放列表管理器的状态。
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // 记录用户是否取消了操作。
    private volatile boolean cancelled;

    // 用于发送本地广播；在 onCreate() 中初始化。
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    // 当前的展开器和加载器，取消时需要用到。
    private volatile Playlist.PlaylistBuilder expander = null;
    /**
     * Replaced on every load and save, so a cancel reaches whichever loader ran last;
     * onStartCommand and onDestroy touch these fields from the main thread while the worker uses
     * them.
     */
    private volatile Playlist.PlaylistLoader loader = null;

    public Audio475704_PlaylistManager() {
        super("Audio475704_PlaylistManager");
    }

    /**
     * The max age of 0 disables the staleness check, so a load started through this intent accepts
     * the stored playlist however old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio475704_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when loading was cancelled, failed, found a stale or missing file, or hit an
     * I/O error; only success sets FRESH and hands the playlist to AudioService. A cancelled or
     * failed loader leaves the status untouched, so the caller still sees LOADING.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load, so the age is measured from when the request started rather
                // than after a slow read.
                long now = System.currentTimeMillis();
                loader.load(this, playlistFilename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    return playlist;
                }
                // Example: with the default 86,400,000 ms limit, a timestamp 90,000,000 ms before
                // now is over the limit and gives STALE; a timestamp later than now gives a
                // negative age, which is rejected as well.
                long playlistAge = now - loader.timestamp;
                // 检查播放列表的时间戳是否在可接受的范围内。
                if (maxAgeMillis > 0L && (playlistAge < 0L || playlistAge > maxAgeMillis)) {
                    // 播放列表太旧了。
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = loader.read(this);
                setStatus(PlaylistStatus.FRESH);

                // 将加载的播放列表交给 AudioService。
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException ex) {
                // FileNotFoundException is a subclass of IOException, so this catch must stay
                // first for a missing file to get its own NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /*
     * 设置此方法，以便其他类可以查询其状态；
     * 这些可以在 Activity 或 Service 中运行。
     */

    static PlaylistStatus readStatus(ContextWrapper context) {
        // Reads the persisted value, not the instance field, so it works from any component and
        // after the service has gone; UNKNOWN when nothing has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS_KEY)) {
            status = PlaylistStatus.valueOf((prefs.getString(PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name())));
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets another class install a playlist that a later expand or save works on without a prior
     * load.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
     * broadcast carrying the filename as given.
     */
    private void savePlaylist(Playlist playlist, String playlistFilename) {
        if (playlist == null || playlistFilename == null || "".equals(playlistFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);

        // Stored in the field rather than a local so a cancel can reach it; onDestroy leaves it
        // alone while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }

        try {
            loader.save(this, playlistFilename);
            setStatus(PlaylistStatus.SAVED);

            // 广播播放列表已保存。
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, playlistFilename);
            broadcaster.sendBroadcast(intent);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
        }
    }

    /**
     * Keeps the field used by broadcasts and the persisted copy in step; commit writes
     * synchronously, so the stored value is updated before any broadcast that follows.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREF_STATUS_KEY, status.name());
                prefsEditor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving below, so during an expand isExpanding,
     * isLoading and isSaving all return true.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The status extra is the current field value, so callers set the failure status first;
     * filename and playlist id are added only when non-null, so receivers must treat them as
     * optional.
     */
    private void broadcastError(String filename, String playlistId) {
        // 广播错误及当前状态。
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    // -----------------------------------------------------------------------------------------
    // IntentService / Service 方法
    @Override
    public void onCreate() {
        // 此方法在创建此服务时运行。
        super.onCreate();
        // Every broadcast goes through this, and onCreate runs before any intent is handled.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * May run while a load or expand is still in progress on the worker. A running or pending
     * loader is marked cancelled unless a save is under way, which is left to finish, and a
     * running or expanding builder is cancelled.
     */
    @Override
    public void onDestroy() {
        // 此方法在此服务结束时运行，通常在 onHandleIntent 最终结束时运行。
        if (status != PlaylistStatus.SAVING
                && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isExpanding())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * IntentService calls this on its single worker thread, so requests never overlap and run in
     * the order they were started.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // 此方法在此服务启动时运行，通常在发送 startService(Intent) 时运行。
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Intents without the extra get the one-day default.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

            // 文件名为空时报告错误。
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Checked after loading: the cancel flag can be set from onStartCommand while this
            // runs, and a loader cancelled meanwhile counts as well.
            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // 检查加载期间是否被取消。
            if (cancelled
                    || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                // Cancellation wins over the result: no loaded broadcast is sent and
                // currentPlaylist is not replaced, although loadPlaylist may already have set
                // FRESH and passed the playlist to AudioService.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {

                // 广播播放列表已加载。
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set before the broadcast so a receiver calling getCurrentPlaylist gets the
                    // new playlist.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            } else {

                // 广播播放列表未加载。
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Gives the reason for the failure: STALE, NOT_FOUND, ERROR_LOADING, or LOADING if
                // the loader was cancelled or had failed.
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(broadcastIntent);
            }
        } else
        if (ACTION_EXPAND.equals(action)) {
            // The current playlist serves as a skeleton whose id and other fields are kept while
            // its tracks come from resources named in the intent.
            setStatus(PlaylistStatus.EXPANDING);

            Playlist playlist = null;
            Playlist skeleton = currentPlaylist;
            if (skeleton == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = skeleton.id;
            // Each id defaults to 0 when absent; Resources.getStringArray throws
            // Resources.NotFoundException for an id that names no string array, so callers must
            // supply all four.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Example: an empty filename turns saving off whatever the flag says; a null filename
            // with the flag set leaves save true, and savePlaylist then reports ERROR_SAVING after
            // the expand has been broadcast.
            boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            // A cancel that arrived before this point stops the expand before any resources are
            // read.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, skeleton.id);
                return;
            } else if (skeleton != null) {
                Resources resources = getResources();
                if (resources != null) {
                    expander = new Playlist.PlaylistBuilder(skeleton.id, skeleton.name);
                    if (expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        // The constructor takes only id and name, so the other skeleton fields are
                        // copied here; one not copied would be missing from the expanded playlist.
                        expander.type = skeleton.type;
                        expander.category = skeleton.category;
                        expander.group = skeleton.group;
                        expander.position = skeleton.position;
                        playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // The builder may be cancelled from the main thread while addTracks or build runs;
            // that is reported as a cancel whatever build returned.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (playlist != null) {
                // Status becomes EXPANDED and AudioService is told before currentPlaylist is
                // swapped and the broadcast sent; the optional save runs last and moves the status
                // on to SAVING, then SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.EXPANDED);

                // 通知 AudioService 播放列表已展开。
                AudioService.onPlaylistExpanded(playlist);

                // 广播播放列表已展开。
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                }

                // 如有要求，展开后保存播放列表。
                if (save) {
                    savePlaylist(playlist, filename);
                }
            } else {
                // Reached when Resources was unavailable or build returned null; the skeleton's id
                // identifies the failed playlist.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else
        if (ACTION_SAVE.equals(action)) {
            // Saves whatever playlist is current, which is null if nothing was loaded or set;
            // savePlaylist then reports ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);

            Playlist playlist = currentPlaylist;
            String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, playlistFilename);
        } else
        if (ACTION_CANCEL.equals(action)) {
            // 取消在 onStartCommand() 中处理。
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Handled here because onStartCommand runs on the main thread as soon as the intent
            // arrives, while onHandleIntent would see it only after the running request finished.
            // It raises the flag the load and expand branches check and cancels the live loader
            // and builder directly.
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued like any other; its branch in
        // onHandleIntent does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
