/*
 * Plays a playlist's tracks one at a time on a single reused MediaPlayer, driven by start commands
 * and by calls on the bound instance, and reports every change through local broadcasts. A PLAY
 * for a playlist not yet held parks its request in the pending fields and fires the caller's load
 * PendingIntent; the static hand-overs later resume it through instance on the main thread. Every
 * track goes through prepareCurrent, and onPrepared then moves to Playing or Paused. setState is
 * the one place that keeps foreground status, the position ticker and the STATE_CHANGED broadcast
 * in step.
 */
package com.galmebex.eungeung.newmp3.music.hhgj;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Plays the playlist a screen hands it, one track at a time, on a MediaPlayer: assets from the
 * playlist's folder, remote files and live streams from their URL. Screens bind to it (START) and
 * send it the play, pause, stop, previous and next actions; it tells them what happens through
 * local broadcasts and shows a notification while it plays.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /** The player's states; screens read them back with valueOf from the STATE extra. */
    public enum PlaybackState {
        /**
         * Preparing means prepareAsync was called and neither onPrepared nor onError has arrived
         * yet; position and duration read -1 here.
         */
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    /**
     * onStartCommand matches these by equals, and screens get them back through the getters below.
     */
    private static final String ACTION_PLAY = "com.galmebex.eungeung.newmp3.music.hhgj.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.galmebex.eungeung.newmp3.music.hhgj.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.galmebex.eungeung.newmp3.music.hhgj.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.galmebex.eungeung.newmp3.music.hhgj.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.galmebex.eungeung.newmp3.music.hhgj.audio.action.NEXT";

    /**
     * These go only through the LocalBroadcastManager, so only receivers in this process see them;
     * newBroadcast adds CATEGORY_DEFAULT to each.
     */
    private static final String BROADCAST_STATE_CHANGED = "com.galmebex.eungeung.newmp3.music.hhgj.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.galmebex.eungeung.newmp3.music.hhgj.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.galmebex.eungeung.newmp3.music.hhgj.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.galmebex.eungeung.newmp3.music.hhgj.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.galmebex.eungeung.newmp3.music.hhgj.broadcast.ERROR";

    /**
     * TRACK_INDEX, PLAYER_TYPE, PLAYLIST_ID and PLAYLIST_LOAD_INTENT arrive with PLAY; the others
     * are put on outgoing broadcasts.
     */
    private static final String EXTRA_TRACK_INDEX = "com.galmebex.eungeung.newmp3.music.hhgj.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.galmebex.eungeung.newmp3.music.hhgj.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.galmebex.eungeung.newmp3.music.hhgj.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.galmebex.eungeung.newmp3.music.hhgj.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = "com.galmebex.eungeung.newmp3.music.hhgj.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.galmebex.eungeung.newmp3.music.hhgj.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.galmebex.eungeung.newmp3.music.hhgj.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.galmebex.eungeung.newmp3.music.hhgj.extra.ERROR_MESSAGE";

    /** The extra the screens read from their launch intent. */
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    private static final String CHANNEL_ID = "audio_playback";
    /**
     * Every startForeground uses this one id, so each new Playing state replaces the notification
     * instead of adding another.
     */
    private static final int NOTIFICATION_ID = 4711;
    private static final long POSITION_INTERVAL_MILLISECS = 1000L;

    /** The running service, for the managers' hand-over; read and written on the main thread. */
    private static AudioService instance;

    /** Where (ms) the track being prepared starts; used up when it is prepared. */
    public int startPosition;

    /** Whether the track being prepared starts playing once it is prepared. */
    private boolean resumeOnPrepare;

    private final ServiceBinder<AudioService> binder = new ServiceBinder<AudioService>(this);
    /**
     * The ticker and both static hand-overs post to the main looper, so they touch these fields on
     * the same thread as onStartCommand.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcaster;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist playlist;
    /** The track in the player, or the one the cursor was moved to while stopped. */
    private AudioItem currentItem;
    /**
     * Set by prepareCurrent: true only when the URI goes to the player directly, with no asset or
     * cache hit.
     */
    private boolean streaming;
    /**
     * Copied from the last bind or PLAY intent and echoed on every STATE_CHANGED broadcast;
     * nothing in this class branches on it.
     */
    private int playerType;

    /** A PLAY for a playlist the service did not hold yet, waiting for the playlist manager. */
    private String pendingPlaylistId;
    /**
     * -1 means no waiting PLAY, which play(-1) turns into the playlist's current index.
     */
    private int pendingTrackIndex = -1;
    /**
     * Kept after the first send so onPlaylistExpanded can fire it once more; cleared then, or when
     * sending finds it cancelled.
     */
    private PendingIntent pendingLoadIntent;

    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            // setState removes this callback on every change, so leaving Playing ends the loop
            // without a separate stop.
            if (state == PlaybackState.Playing) {
                Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
                intent.putExtra(EXTRA_SEEK_POSITION, getCurrentPosition());
                broadcaster.sendBroadcast(intent);
                handler.postDelayed(this, POSITION_INTERVAL_MILLISECS);
            }
        }
    };

    /**
     * Called by a playlist manager (on its worker thread) once it has read a playlist: a PLAY that
     * waits for this playlist plays it.
     */
    public static void onPlaylistLoaded(final Playlist playlist) {
        if (playlist == null) {
            return;
        }
        // Posting moves the hand-over off the manager's worker thread onto the thread that owns
        // instance and the pending fields.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // A load no PLAY waits for is dropped, and so is a late one after a newer PLAY for
                // another playlist has overwritten pendingPlaylistId.
                if (instance != null && instance.isPendingFor(playlist)) {
                    // Read before clearPending resets it to -1.
                    int trackIndex = instance.pendingTrackIndex;
                    instance.clearPending();
                    instance.setPlaylist(playlist);
                    instance.play(trackIndex);
                }
            }
        });
    }

    /**
     * Called by a playlist manager with the playlist it has just expanded. The manager saves the
     * expanded list after this, so a PLAY that waits for it asks for the load once more (the load
     * request is queued behind the save).
     */
    public static void onPlaylistExpanded(final Playlist playlist) {
        if (playlist == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The intent is nulled before it is sent, so each waiting PLAY re-sends its load
                // at most once.
                if (instance != null && instance.isPendingFor(playlist) && instance.pendingLoadIntent != null) {
                    PendingIntent load = instance.pendingLoadIntent;
                    instance.pendingLoadIntent = null;
                    instance.send(load);
                }
            }
        });
    }

    // -----------------------------------------------------------------------------------------
    // Service

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Without the extra the previous player type stays.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action and falls through to the return.
        String action = (intent != null ? intent.getAction() : null);
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            int trackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // A playlist id the service does not hold parks the request: holding "a" and receiving
            // PLAY for "b" with index 3 stores "b" and 3 and sends the load intent, and
            // onPlaylistLoaded later calls play(3). With no id, or the held one, it plays at once.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                pendingPlaylistId = playlistId;
                pendingTrackIndex = trackIndex;
                pendingLoadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                send(pendingLoadIntent);
            } else {
                play(trackIndex);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // A null from previous() or next() leaves the player and current track alone.
            if (playlist != null && playlist.previous() != null) {
                moveToCurrent();
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL) != null) {
                moveToCurrent();
            }
        }
        // START_NOT_STICKY: a killed service is not recreated, so a screen has to send PLAY again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The ticker goes before the player is released, so no tick reads a released player.
        handler.removeCallbacks(positionTicker);
        if (player != null) {
            player.release();
            player = null;
        }
        stopForeground(true);
        // Only cleared while it still points here, so an older instance's destroy cannot wipe a
        // newer one.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    // -----------------------------------------------------------------------------------------
    // What the screens call on the bound service

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Hands the service a playlist (or null); what plays goes on until the next PLAY. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True while a track is in the player: preparing, playing or paused. */
    public boolean hasTrackLoaded() {
        return state != PlaybackState.Stopped;
    }

    /** True while the track in the player comes from the network. */
    public boolean isStreaming() {
        return hasTrackLoaded() && streaming;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The current track's title, or "" when there is none. */
    public String getNowPlayingText() {
        return (currentItem != null && currentItem.title != null ? currentItem.title : "");
    }

    /** The track's length in ms, or -1 when it is not known (not prepared, or a live stream). */
    public int getDuration() {
        // Only Playing and Paused have a prepared player; asking it in any other state is left
        // out.
        if (isPrepared()) {
            int duration = player.getDuration();
            // Zero or negative lengths both become -1, so screens see one value for unknown.
            return (duration > 0 ? duration : -1);
        }
        return -1;
    }

    /** The position in ms, or -1 when no prepared track is in the player. */
    public int getCurrentPosition() {
        if (isPrepared()) {
            return player.getCurrentPosition();
        }
        return -1;
    }

    /** Seeks the prepared track; while a track is being prepared it will start there. */
    public void seekTo(int millisecs) {
        if (isPrepared()) {
            player.seekTo(millisecs);
        } else if (state == PlaybackState.Preparing) {
            // Held until onPrepared seeks there and clears it; a seek while Stopped is dropped.
            startPosition = millisecs;
        }
    }

    /**
     * Has effect only while Preparing; the next prepareCurrent overwrites it with its own start
     * argument.
     */
    public void setResumeOnPrepare(boolean resumeOnPrepare) {
        this.resumeOnPrepare = resumeOnPrepare;
    }

    /** The repeat mode is the playlist's; OFF without a playlist. */
    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // There is no setter here, so the shuffle mode changes only on the playlist itself.
        return (playlist != null && playlist.shuffleMode != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL);
    }

    // -----------------------------------------------------------------------------------------
    // MediaPlayer

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Seeking before start makes the track begin there, and zeroing keeps the next track from
        // inheriting the offset: seekTo(30000) while Preparing leads here to a seek to 30 s, then
        // 0.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
            startPosition = 0;
        }
        if (resumeOnPrepare) {
            mp.start();
            setState(PlaybackState.Playing);
        } else {
            setState(PlaybackState.Paused);
        }
    }

    /** At the end of a track the playlist says what follows by its repeat mode; nothing: stop. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // TRACK_COMPLETED lets the playlist apply its repeat mode; the next track always starts,
        // since the finished one was playing.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_COMPLETED) != null) {
            prepareCurrent(true);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error handled, so MediaPlayer does not follow it with
        // onCompletion.
        fail();
        return true;
    }

    // -----------------------------------------------------------------------------------------

    /** PLAY: the given track (-1: the current one, or the first), or goes on with the loaded one. */
    private void play(int trackIndex) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (trackIndex < 0) {
            // Current index -1 (none chosen) gives max(-1, 0) = 0, the first track; current index
            // 4 gives 4.
            trackIndex = Math.max(playlist.getCurrentIndex(), 0);
        }
        if (!playlist.isValidIndex(trackIndex)) {
            return;
        }
        // The same track already loaded is not reloaded: a paused one resumes where it stopped, a
        // preparing one is told to start when ready, and a playing one carries on.
        if (state != PlaybackState.Stopped && AudioItem.sameTrack(playlist.getItem(trackIndex), currentItem)) {
            playlist.setCurrentIndex(trackIndex);
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            } else if (state == PlaybackState.Preparing) {
                resumeOnPrepare = true;
            }
            return;
        }
        // Every other case, Stopped included, loads the chosen track from its start and plays it
        // once prepared.
        playlist.setCurrentIndex(trackIndex);
        prepareCurrent(true);
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            // A pause during preparation only means the track ends up Paused when onPrepared
            // arrives.
            resumeOnPrepare = false;
        }
    }

    private void stop() {
        if (player != null) {
            // reset keeps the MediaPlayer for prepareCurrent to reuse; only onDestroy releases it.
            player.reset();
        }
        startPosition = 0;
        setState(PlaybackState.Stopped);
        // Ends the started service; while a screen is still bound it lives on until unbound.
        stopSelf();
    }

    /**
     * After the cursor moved (previous, next): a playing track is followed by the new one, a paused
     * one is replaced by the new one, paused; while stopped only the current track changes.
     */
    private void moveToCurrent() {
        // While stopped nothing is loaded; screens only hear of the new current track.
        if (state == PlaybackState.Stopped) {
            changeTrack(playlist.getCurrentItem());
        } else {
            // The new track keeps the old one's intent to play: Playing, or Preparing with
            // resumeOnPrepare set, starts it; Paused, or a preparation paused by the user, leaves
            // it paused.
            prepareCurrent(state == PlaybackState.Playing || (state == PlaybackState.Preparing && resumeOnPrepare));
        }
    }

    /** Puts the playlist's current track in the player and prepares it. */
    private void prepareCurrent(boolean start) {
        AudioItem item = playlist.getCurrentItem();
        if (item == null) {
            stop();
            return;
        }
        // The player is built once; later tracks reset it to the idle state that setDataSource
        // requires.
        if (player == null) {
            player = new MediaPlayer();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // PARTIAL_WAKE_LOCK keeps the CPU running while the player plays with the screen off.
            player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        } else {
            player.reset();
        }
        // The old track's position ticks stop before the new source is set.
        handler.removeCallbacks(positionTicker);
        // Set before prepareAsync, since onPrepared reads it.
        resumeOnPrepare = start;
        // Screens hear of the new title before loading, and if loading fails, fail reports with
        // that title.
        changeTrack(item);
        AudioCacheMap cache = AudioCacheService.findMap("audio_cache.dat");
        try {
            if (item.isAsset()) {
                // Asset paths are relative to the playlist's folder: folder "music" and uri
                // "a.mp3" open "music/a.mp3"; an empty folder opens the uri as it stands.
                AssetFileDescriptor fd = getAssets().openFd(TextUtils.isEmpty(playlist.folder) ? item.uri : playlist.folder + "/" + item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
                streaming = false;
            } else if (cache != null && cache.isInCache(item.uri)) {
                player.setDataSource(cache.getFilePath(item.uri));
                streaming = false;
            } else {
                player.setDataSource(item.uri);
                streaming = true;
            }
            // Asynchronous, so a network source does not block the main thread; onPrepared or
            // onError follows.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Returning here skips the Preparing state below; fail has already set Stopped.
            fail();
            return;
        }
        setState(PlaybackState.Preparing);
    }

    private void changeTrack(AudioItem item) {
        // sameTrack decides, so reloading the same track sends no TRACK_CHANGED or title
        // broadcast, though currentItem still takes the new object.
        boolean changed = !AudioItem.sameTrack(item, currentItem);
        currentItem = item;
        if (changed) {
            broadcaster.sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
            Intent intent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
            broadcaster.sendBroadcast(intent);
        }
    }

    /** The track cannot be played: the player stops, then the screens get the message. */
    private void fail() {
        // Read first; currentItem is kept, so the message names the track that failed.
        String title = getNowPlayingText();
        if (player != null) {
            player.reset();
        }
        // Unlike stop, fail does not call stopSelf, so the service stays up for the next PLAY.
        setState(PlaybackState.Stopped);
        Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play_track, title));
        broadcaster.sendBroadcast(intent);
    }

    private void setState(PlaybackState newState) {
        state = newState;
        // Clearing first keeps at most one ticker chain running; Playing posts a fresh one.
        handler.removeCallbacks(positionTicker);
        if (newState == PlaybackState.Playing) {
            startForeground(NOTIFICATION_ID, buildNotification());
            handler.postDelayed(positionTicker, POSITION_INTERVAL_MILLISECS);
        } else if (newState == PlaybackState.Paused) {
            // Paused leaves foreground but keeps the notification shown; Stopped removes it.
            stopForeground(false);
        } else if (newState == PlaybackState.Stopped) {
            stopForeground(true);
        }
        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcaster.sendBroadcast(intent);
    }

    /** The notification while playing; its tap opens the screen that owns the playlist. */
    private Notification buildNotification() {
        // Channels exist only from API 26; on later calls the channel already exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, getString(R.string.playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setOngoing(true);
        // Without an owner class the notification has no tap action.
        if (playlist != null && !TextUtils.isEmpty(playlist.ownerClassName)) {
            Intent open = new Intent().setClassName(this, playlist.ownerClassName);
            open.putExtra(EXTRA_FROM_NOTIFICATION, true);
            // FLAG_IMMUTABLE exists only from API 23; request code 0 makes each build update the
            // one PendingIntent.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT
                    | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, flags));
        }
        return builder.build();
    }

    private Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /** True while a prepared track is in the player: playing or paused. */
    private boolean isPrepared() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    private boolean isPendingFor(Playlist loaded) {
        // loaded.id may be null; equals then gives false.
        return pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id);
    }

    private void clearPending() {
        pendingPlaylistId = null;
        pendingTrackIndex = -1;
        pendingLoadIntent = null;
    }

    private void send(PendingIntent intent) {
        if (intent != null) {
            try {
                intent.send();
            } catch (PendingIntent.CanceledException e) {
                // A cancelled load intent is dropped so onPlaylistExpanded does not send it again.
                pendingLoadIntent = null;
            }
        }
    }
}
