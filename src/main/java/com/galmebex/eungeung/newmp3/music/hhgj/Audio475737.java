package com.galmebex.eungeung.newmp3.music.hhgj;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is the click listener for every control-bar button and the item-click and item-menu
 * listener for PlaylistAdapter; refreshPlaylistList passes this three times when it builds the
 * adapter, so row taps arrive in onItemClick and row context menus in onCreateItemMenu, each
 * carrying the row's playlist index.
 */
public class Audio475737 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemMenuListener {

    private static boolean resumeEnabled = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it about the "material" key each time the base class needs to know whether an up or parent
     * screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * True from the moment showTrackInfo posts the info dialog until the user presses OK or
     * cancels it; saved in the instance state so onCreate can ask for an immediate playlist reload
     * and onPrepareDialog can refill the dialog after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the info dialog's ScrollView; onSaveInstanceState reads it from
     * the view, showTrackInfo resets it to 0 for a new track, and onPrepareDialog reapplies it
     * through a posted scrollTo.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings are the texts shown by the info dialog; showTrackInfo fills them,
     * onSaveInstanceState and onCreate carry them across recreation, and onPrepareDialog hides a
     * row whose text is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The inflated body of the info dialog, created once by onCreateDialog for id 2 and then
     * reused by onPrepareDialog to fill the rows and by onSaveInstanceState to read the scroll
     * position; it stays null until that dialog has been created.
     */
    private View trackInfoView;
    /**
     * The track whose information is being looked up: set by the context-menu track-info action
     * right before showDialog(3), read by onPrepareDialog to start the lookup, and cleared by
     * showTrackInfo, by cancelling the progress dialog, by a failed asset open and in onDestroy. A
     * non-null value restored in onCreate means a lookup was cut off by recreation.
     */
    AudioItem pendingItem;
    /**
     * Only assigned when the toolbar swatch delivers a real primary color (anything but -1); it
     * then paints the music-controls bar behind the buttons.
     */
    private int toolbarColor;
    /**
     * A fresh CacheSyncTask is made on every connection to the cache service; onStop cancels it
     * and drops the reference so a task from an earlier start never reports into a stopped screen.
     */
    private CacheSyncTask syncTask;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Decides where the playlist comes from: true means Audio475737_PlaylistManager loads or
     * expands it and onStop saves it back to the JSON file; false means onCreate builds it
     * directly from the resource arrays. Saved across recreation.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    /**
     * Set true when the system asks to retain state across a configuration change and reset to
     * false in onPause.
     */
    private boolean retainingInstance;
    /**
     * Remembers that a refresh spinner was requested before the refresh menu item existed;
     * onCreateOptionsMenu sees it and calls startRefreshSpinner again, and the flag survives
     * recreation through the instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; it is true only for expandable playlists,
     * and onCreateOptionsMenu removes the item when it is false.
     */
    private boolean needRefreshAction;
    /**
     * The refresh item captured by onCreateOptionsMenu, or null before the menu exists or when
     * refresh is removed; startRefreshSpinner and stopRefreshSpinner swap its action view and do
     * nothing to it while it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * A single Toast created on first use by showToast and then given each new text, so repeated
     * shuffle and repeat messages reuse one toast object.
     */
    private Toast toast = null;
    /**
     * activeColor paints enabled controls and modes that are on; inactiveColor paints shuffle and
     * repeat when they are off. applyToolbarTheme replaces both from the toolbar theme or the
     * swatch text color.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * The last text handed to setTrackTitleText, kept even when the title view is missing; it is
     * saved across recreation and compared with the no_track string to decide whether a stopped
     * player should blank the title.
     */
    private String statusText;
    /**
     * shareEnabled gates the per-track share menu entry and its handling; showShareAction decides
     * whether the toolbar share action is shown or removed in onCreateOptionsMenu.
     */
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * The visibility the next blink tick will apply to the elapsed-time view; the tick flips it
     * each time, so two ticks make one on-off cycle.
     */
    private boolean timeVisible = false;
    /**
     * Starts at -1 and is replaced in onCreate by the default display's rotation when a display is
     * available.
     */
    private int displayRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" intent extra, -1 when absent; it is played at most
     * once, by the service connection or by refreshPlaylistList, and set back to -1 as soon as one
     * of them has used it.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Each tick flips the elapsed-time view between visible and invisible; timeVisible holds the
     * state to apply next.
     */
    private BlinkController timeBlinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // currentTimeView is only filled lazily by setCurrentTimeText and the other time
            // helpers, so a tick that comes before that lookup changes nothing.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(Audio475737.this.timeVisible ? View.VISIBLE : View.INVISIBLE);
                Audio475737.this.timeVisible = !Audio475737.this.timeVisible;
            }
        }
    });
    /**
     * -1 marks the color as not yet resolved; onCreate resolves it through AppColors.resolve, and
     * the share fallbacks pass it to AppColors.getLabel when no track text is available.
     */
    int accentColor = -1;
    /**
     * Created with the no-argument constructor on the thread that builds the activity, the main
     * thread, so runnables posted here by showTrackInfo and the lookup error paths run on the UI
     * thread even when those methods are called from a background task.
     */
    private final Handler handler = new Handler();

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio475737_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key, so every instance of
        // this screen gets the same answer for the same app state.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor) {
        // -1 means the swatch supplied no primary color, in which case the controls bar keeps its
        // layout background; textColor is passed on unchanged and applyToolbarTheme treats -1
        // there the same way.
        if (primaryColor != -1) {
            this.toolbarColor = primaryColor;

            final LinearLayout musicControls = this.findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarTheme(textColor);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Picks the control colors and applies them. With textColor -1 the toolbar theme's primary
     * text color becomes activeColor, or activeColor keeps its previous value when the theme
     * attribute is missing (0); any other textColor is used as is. inactiveColor then takes the
     * theme's secondary text color, given activeColor as the fallback argument, or equals
     * activeColor without a theme. Play, pause, previous, next and both time texts get
     * activeColor; shuffle and repeat get inactiveColor. Each view is looked up by id and skipped
     * when absent, so calling this before the controls are inflated is harmless.
     */
    private void applyToolbarTheme(final int textColor) {
        int foreAccent = textColor;
        if (textColor == -1) {
            final int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if(theme != 0) {
                foreAccent = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, theme));
                activeColor = foreAccent;
            }
        }else {
            activeColor = textColor;
        }

        // Determine color used for unavailable actions
        inactiveColor = activeColor;
        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if(theme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, theme), activeColor);
        }

        final ImageView play = this.findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pause = this.findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitle = this.findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        final TextView currentTime = this.findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }
        final ImageView prev = this.findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView next = this.findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start in the inactive color here; updateShuffleIndicator and
        // updateRepeatIndicator recolor them with activeColor when their mode is on, which happens
        // once the player service connects or a playlist arrives.
        final ImageView shuffle = this.findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeat = this.findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTime = this.findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    @Override
    protected void setContentView() {
        // audio_main must contain the recycler, the music_controls stub and the content ad layout,
        // since onCreate looks them up right after this.
        this.setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Must be set here, before onStart runs, because onStart registers all four receivers
        // through it and onStop unregisters them through it.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Audio475737_activity_title);

        // The controls bar arrives as a ViewStub; with NO_ID as the inflated id the inflated root
        // keeps the id from its own layout instead of taking the stub's id, and the stub is
        // replaced in the hierarchy by the inflated view.
        final ViewStub controlsView = this.findViewById(R.id.music_controls);
        if (controlsView != null) {
            controlsView.setLayoutResource(R.layout.music_controls);
            controlsView.setInflatedId(View.NO_ID);
            final View lv = controlsView.inflate();
            if (lv == null) {
                controlsView.setVisibility(View.GONE);
            }
        }

        // The button fields are cached lookups; this null-then-find pattern repeats in every user
        // of them, so a field that is still null simply triggers a new findViewById.
        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        // Previous, next, shuffle and repeat are only wired to onClick and not kept in fields;
        // onClick tells all of them apart by view id.
        final ImageButton prevButton = this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        final ImageButton nextButton = this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffleIndicator = this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        final ImageButton repeatIndicator = this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // Later code calls recyclerView.getAdapter() without a null check, so audio_main must
        // provide this view.
        this.recyclerView = this.findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size,
        // so notifyDataSetChanged from the many refresh paths does not trigger a relayout of the
        // parent.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // The field is only -1 on first creation of this instance; the resolved color is kept for
        // the share fallbacks.
        if (this.accentColor == -1) {
            this.accentColor = AppColors.resolve(this);
        }

        boolean gettingTrackInfo = false;
        // The restored pendingItem means a lookup was interrupted; gettingTrackInfo then forces an
        // immediate playlist load below.
        if (savedInstanceState != null) {
            // Each key read here pairs with the same string in onSaveInstanceState, including the
            // unusual "LastBad7Html" and "GettingTrackInfo"; renaming one side without the other
            // drops the value silently.
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // When a live stream's URI equals lastBadHtml, onPrepareDialog shows the info dialog
            // with empty metadata instead of starting another metadata lookup, so restoring it
            // keeps that behaviour across recreation.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                gettingTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // Reapplying the saved title lets the control bar show the last status before the
            // player service reconnects and refreshPlayerControls replaces it.
            if (this.statusText != null) {
                this.setTrackTitleText(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = this.getIntent();
        if (intent != null) {
            // -1 is the default when the intent carries no auto-play request.
            this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
        }
        this.autoPlayPending = false;

        // When the manager is already loading (for example after a rotation during a load), a
        // second load is not requested; the pending broadcast will still reach this new instance
        // once onStart has registered the receiver.
        if (!Audio475737_PlaylistManager.isLoading(this)) {
            // Both the track-types and track-files arrays decide whether the playlist must be
            // expanded by the manager instead of being read straight from resources.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio475737_track_types, R.array.Audio475737_track_files);
            if (this.playlistExpandable) {
                // Request an independent PlaylistManager service to load a saved playlist
                this.needRefreshAction = true;
                final long maxAge;
                // With the info dialog open or a lookup interrupted, maxAge 0 asks the manager for
                // a reload now; otherwise DateUtils.DAY_IN_MILLIS, 86,400,000 ms, is sent as the
                // allowed age of the saved playlist file.
                if (this.showingTrackInfo || gettingTrackInfo) {
                    maxAge = 0L; // Reload now
                } else {
                    maxAge = DateUtils.DAY_IN_MILLIS;
                }
                this.requestPlaylistLoad(maxAge);
            } else {
                // Same path, source, shuffle and repeat preferences and owner class as
                // expandPlaylist uses, but this builder also reads the titles, files, descriptions
                // and types from the resource arrays itself.
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio475737/playlist_906139_702461_475737";
                builder.fromResources(this, R.array.Audio475737_track_files, R.array.Audio475737_track_titles, R.array.Audio475737_track_descriptions, R.array.Audio475737_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = this.getShuffleModePreference();
                builder.repeatMode = this.getRepeatModePreference();
                builder.ownerClassName = this.getClass().getName();
                this.playlist = builder.build();

                // For a resource-built playlist the adapter is installed right away; for an
                // expandable one the RecyclerView has no adapter until PLAYLIST_LOADED or
                // PLAYLIST_EXPANDED arrives and calls refreshPlaylistList.
                this.refreshPlaylistList();
            }
        } else {
            // With a saved state the restored expandable and refresh flags are kept; only a fresh
            // start recomputes them from the resource arrays.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio475737_track_types, R.array.Audio475737_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            // The menu usually does not exist yet during onCreate, so startRefreshSpinner
            // typically only sets startProgressWhenReady and the spinner appears when
            // onCreateOptionsMenu runs.
            if (Audio475737_PlaylistManager.isExpanding(this)) {
                this.startRefreshSpinner();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front,
        // matching the stream the player uses.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, this.findViewById(R.id.contentAdLayout));

        final WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // First pass of the control colors from the toolbar theme; onToolbarSwatchReady may apply
        // them again once a swatch color is known.
        this.applyToolbarTheme(-1);
    }

    /**
     * The sound request kept across permission dialogs and the system settings screen: 1 ringtone,
     * 2 notification, 3 alarm, with the playlist index of the chosen track; both go back to -1
     * once the request has finished or been refused.
     */
    private int pendingRequestType = -1;
    private int pendingItemIndex = -1;

    /**
     * Every time text on screen goes through this one formatter, so seek-bar progress and service
     * positions must be in the same unit as TimeFormat.format expects.
     */
    private static String formatTime(final int msecs) {
        return TimeFormat.format(msecs);
    }

    @Override
    public final void onItemClick(final int index) {
        // A negative index, such as a row that no longer has an adapter position, is ignored
        // before anything touches the playlist.
        if (index < 0) {
            return;
        }

        this.playTrackAt(index);
    }

    /**
     * Builds the long-press menu for one row. Every entry uses the row's playlist index as its
     * item id and a number as its group id, and onContextItemSelected reads both back: 6 info, 1
     * ringtone, 2 notification, 3 alarm, 4 share, 11 download and play, 12 download, 13 cancel
     * download, 14 play, 15 resume, 16 pause, 17 stop, 18 restart, 19 delete download. Nothing is
     * added for an index the playlist does not accept.
     */
    @Override
    public final void onCreateItemMenu(final ContextMenu menu, final int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            final AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio, as reported by hasTelephony.
            if (this.ringtoneEnabled && this.hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }

            // Cache actions for a downloadable track, by its state in the cache; play, pause or resume,
            // stop and restart by the player's state when it is the player's current track.
            if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                // Without a bound cache service the status comes from CacheItem.empty(), so the
                // download entries are chosen from that empty status.
                final CacheItem cacheItem = this.audioCacheService != null ? this.audioCacheService.getStatus(item.uri) : CacheItem.empty();
                // current requires both that the service plays this activity's playlist and that
                // the row is that playlist's current index; active and paused then come from the
                // service's own state.
                final boolean current = this.isPlayingCurrentPlaylist() && this.playlist.isCurrentIndex(index);
                final boolean active = current && this.audioService.isPlaying();
                final boolean paused = current && this.audioService.isPaused();
                if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                } else if (!cacheItem.downloaded) {
                    menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, index, 0, R.string.audio_context_menu_download);
                }
                // One playback entry is always added: the playing current track gets 16 (pause),
                // the paused current track gets 15 (resume), and any other track gets 14 (play).
                menu.add(active ? 16 : paused ? 15 : 14, index, 0, active ? R.string.audio_context_menu_pause : paused ? R.string.audio_context_menu_resume : R.string.audio_context_menu_play);
                // Stop and restart only make sense for the current track while the service has
                // something loaded.
                if (current && this.audioService.hasTrackLoaded()) {
                    menu.add(17, index, 0, R.string.audio_context_menu_stop);
                    menu.add(18, index, 0, R.string.audio_context_menu_restart);
                }
                if (cacheItem.downloaded) {
                    menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
                }
            }
        }
    }

    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            // Play hands this activity's playlist to the service and sends the play action for the
            // playlist's current index, or 0 when there is no playlist; PLAYER_TYPE 0 is the same
            // value onStart and the download-and-play intent send.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    // startPosition is reset to 0 on this hand-over, as on each other hand-over in
                    // this class, so the track starts from its beginning.
                    this.audioService.startPosition = 0;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service plays this playlist, the service moves to the previous track
                // itself; otherwise only the local playlist's current index moves back and the
                // rows redraw, and nothing starts playing.
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // Same split as previous: the service advances when it plays this playlist,
                // otherwise the local playlist steps forward with AdvanceReason.MANUAL and only
                // the highlighted row changes.
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the stored preference, not the playlist's field, so any mode
                // other than SEQUENTIAL counts as on and the next tap turns shuffle off.
                if (this.getShuffleModePreference() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap moves one step around OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
                // starting from the stored preference.
                switch (this.getRepeatModePreference()) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * First step for setting a sound once write-settings access exists. requestCode is at once the
     * sound type (1 ringtone, 2 notification, 3 alarm) and the runtime-permission request code, so
     * onRequestPermissionsResult can resume the same request. The type and index are stored before
     * any dialog opens, because the dialog and the system permission prompt both return through
     * callbacks.
     */
    private void requestStoragePermissionThenSet(final int requestCode, final int trackIndex) {
        String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

        this.pendingRequestType = requestCode;
        this.pendingItemIndex = trackIndex;

        // From Android 10 the sound reaches shared storage through the media store, with no storage permission.
        final int permissionCheck = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? PackageManager.PERMISSION_GRANTED : android.support.v4.content.ContextCompat.checkSelfPermission(this, permission);

        // Without the permission, the user is either shown an explanation first or asked directly;
        // either way the work continues in onRequestPermissionsResult, not here.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // The platform returns true here after an earlier refusal that did not suppress
            // further prompts, which is when an explanation is shown first.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                // Explain why the permission is needed before asking again

                final String dialogMessage = this.getString(R.string.file_save_permission_request);
                this.showConfirmDialog(dialogMessage, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // pendingRequestType equals the requestCode given above, so the
                                // result handler gets the same 1, 2 or 3 and picks the matching
                                // sound type.
                                ActivityCompat.requestPermissions(Audio475737.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio475737.this.pendingRequestType);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                // A refusal in the explanation dialog clears the pending request
                                // so a later result or settings return cannot act on it.
                                Audio475737.this.pendingRequestType = -1;
                                Audio475737.this.pendingItemIndex = -1;
                                break;
                            }
                            default: {
                                Audio475737.this.pendingRequestType = -1;
                                Audio475737.this.pendingItemIndex = -1;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        // Dialog was cancelled
                        Audio475737.this.pendingRequestType = -1;
                        Audio475737.this.pendingItemIndex = -1;
                    }
                });
            } else {
                // No explanation necessary; request the permission
                ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
            }
        } else {
            // We already have permission to save data to external storage
            switch (requestCode) {
                // Codes other than 1, 2 and 3 set nothing, though the pending values are still
                // cleared below.
                case 1: {
                    this.setItemAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    this.setItemAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    this.setItemAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            // Cleared only after the synchronous path; on the permission paths the result
            // callbacks clear them instead.
            this.pendingRequestType = -1;
            this.pendingItemIndex = -1;
        }
    }

    /**
     * Asks the manager service to load the saved playlist file under the given max age; the answer
     * comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second one makes the receiver
     * expand the playlist from resources.
     */
    private void requestPlaylistLoad(final long maxAge) {
        final Intent intent = new Intent("com.galmebex.eungeung.newmp3.music.hhgj.Audio475737.PlaylistManager.action.LOAD", null, this, Audio475737_PlaylistManager.class);

        intent.putExtra("com.galmebex.eungeung.newmp3.music.hhgj.PlaylistManager.extra.FILENAME", "Audio475737_playlist.json");
        intent.putExtra("com.galmebex.eungeung.newmp3.music.hhgj.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        this.startService(intent);
    }

    /**
     * Returns false for a null URL and for one equal to lastBadHtml; onPrepareDialog then skips
     * the metadata lookup and shows the dialog with StreamMetadata.empty(). With lastBadHtml null,
     * any non-null URL returns true.
     */
    private boolean differsFromLastHtml(final String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * volatile, so the read in differsFromLastHtml sees the latest value written from any thread.
     */
    volatile String lastBadHtml;
    /**
     * The lookup started by onPrepareDialog (a MetadataTask, AssetInfoTask or FileMetadataLoader);
     * kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    InfoLoadTask pendingTask;

    /**
     * Completes a lookup: the task references are cleared at once, then all view work is posted to
     * the handler, so this may be called from a background callback. The posted part closes the
     * progress dialog, fills the trackInfo fields and shows the info dialog. Example: an item
     * titled "Radio" whose metadata reports now playing "Song" gets the title "Radio", a blank
     * line, then "Song".
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        this.pendingTask = null;
        this.pendingItem = null;

        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    Audio475737.this.removeDialog(3);

                    String shoutcast;
                    // The comparison is by reference with StreamMetadata.empty(), the value
                    // onPrepareDialog passes when it skips the lookup for an unchanged stream URI.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        // We have metadata
                        final String newline = System.getProperty("line.separator");
                        if (metadata.getNowPlaying().length() > 0) {
                            Audio475737.this.trackInfoTitle = item.title + newline + newline + metadata.getNowPlaying();
                        } else {
                            Audio475737.this.trackInfoTitle = item.title;
                        }

                        final String serverStatusString;
                        // Any non-zero streamStatus is shown as online and 0 as offline.
                        if (metadata.streamStatus != 0) {
                            serverStatusString = Audio475737.this.getString(R.string.metadata_status_online);
                        } else {
                            serverStatusString = Audio475737.this.getString(R.string.metadata_status_offline);
                        }

                        final String currentListenersString = Audio475737.this.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                        final String peakListenersString = Audio475737.this.getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        final String maxListenersString = Audio475737.this.getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        final String bitrateString = Audio475737.this.getString(R.string.metadata_bitrate, metadata.bitrate);

                        // Five lines joined by the platform line separator: server status, current
                        // and unique listeners, peak listeners, maximum listeners and bitrate.
                        shoutcast = new StringBuilder().append(serverStatusString).append(newline).append(currentListenersString).append(newline).append(peakListenersString).append(newline).append(maxListenersString).append(newline).append(bitrateString).toString();
                    } else {
                        // We don't have any metadata
                        Audio475737.this.trackInfoTitle = item.title;
                        shoutcast = "";
                    }

                    Audio475737.this.trackInfoShoutcast = shoutcast;
                    // Artist, album and year are blanked here, so onPrepareDialog hides those
                    // three rows for every result that comes through this method.
                    Audio475737.this.trackInfoArtist = "";
                    Audio475737.this.trackInfoAlbum = "";
                    Audio475737.this.trackInfoYear = "";
                    Audio475737.this.trackInfoDescription = item.description;

                    // A new result always opens at the top; only a recreated dialog restores an
                    // older scroll offset.
                    Audio475737.this.trackInfoScrollY = 0;
                    Audio475737.this.showingTrackInfo = true;
                    // The managed dialog is created once by onCreateDialog; this and every later
                    // showDialog(2) runs onPrepareDialog, which copies the trackInfo fields into
                    // it.
                    Audio475737.this.showDialog(2);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to both playlists, the activity's and the service's, then updates the
     * indicator, stores the mode name in the shared preferences and shows the optional message.
     * Turning shuffle on reshuffles the activity's playlist every time, even when it was already
     * shuffled.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, String toastMessage) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        // The service may hold a different Playlist object than the activity, for example before
        // the connection callback adopts it, so its mode is set separately.
        final Playlist pl = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (pl != null) {
            pl.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // When both lists have one order (one instance), it was already shuffled above, and a
                // second shuffle would reorder it again.
                final boolean sameOrder = this.playlist != null && pl.hasSameOrder(this.playlist);
                if (!sameOrder) {
                    pl.shuffle();
                }
            }
        }

        this.updateShuffleIndicator(mode);

        // commit writes synchronously, so the new mode is on disk before the next
        // getShuffleModePreference call reads it.
        final SharedPreferences preferences = this.getAudioPreferences();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(TAG_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        // The options menu passes a null message, so mode changes made there show no toast; only
        // the control-bar taps pass text.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Only the SHUFFLE case keeps the current drawable and just recolors it; sequential and any
     * other mode reset the drawable to the shuffle icon and dim it with inactiveColor.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton indicator = this.findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SHUFFLE: {
                    indicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Same pattern as setShuffleMode for repeat: the service, the activity's playlist, the
     * indicator and the stored preference all get the new mode, in that order, then the optional
     * toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        this.updateRepeatIndicator(repeatMode);

        final SharedPreferences preferences = this.getAudioPreferences();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(TAG_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }
    }

    /**
     * ONE_TRACK is told apart by the repeat-one icon; OFF and ALL_TRACKS share the plain repeat
     * icon and differ only by color, inactive for OFF and active for ALL_TRACKS.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView indicator = this.findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case OFF: {
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK: {
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS: {
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * The same click listener is attached to OK and Cancel, so the listener must tell them apart
     * by BUTTON_POSITIVE and BUTTON_NEGATIVE; the cancel listener covers back-press and outside
     * taps, which fire neither button.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only when the caller reports playing and the service plays this
     * activity's playlist; in every other case the play button shows. Exactly one of the two is
     * visible after each call, as long as both views exist.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean doShowPause = playing && this.isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (doShowPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (doShowPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Puts the progress at 0 and the elapsed text at "0:00"; used when the player reports Stopped.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    private void setCurrentTimeText(final String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(final String time) {
        if (this.totalTimeView == null) {
            this.totalTimeView = this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Swaps the refresh item's icon for the refresh_progress layout. When the menu item does not
     * exist yet, the request is remembered in startProgressWhenReady and onCreateOptionsMenu calls
     * this again once the item is there.
     */
    private void startRefreshSpinner() {
        this.startProgressWhenReady = false;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
        } else {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Restores the refresh item's normal icon and forgets any deferred spinner request, so a later
     * menu creation does not start one.
     */
    private void stopRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * Rebuilds the control bar from the service. The seek bar is looked up fresh each time. When
     * the service plays this playlist the bar is enabled, its range, progress and time texts come
     * from the service, the progress updater is scheduled while playing, and a new change listener
     * is installed; otherwise everything is reset to "0:00" with the no_track title and a blinking
     * time.
     */
    private void refreshPlayerControls() {
        this.seekBar = this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);

                if (this.audioService.hasTrackLoaded()) {
                    // The seek bar range equals the track duration, so progress, seekTo and
                    // getCurrentPosition share one unit.
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced only when the cached view is gone, no text is set yet,
                    // or the no_track placeholder is showing, so a now-playing or error text
                    // already on screen stays.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitleText(this.audioService.getNowPlayingText());
                    }

                    final String positionString;
                    final int position = this.audioService.getCurrentPosition();
                    // -1 from getCurrentPosition means no position, so the bar and text fall back
                    // to zero. Example: duration 180000 and position 65000 put the thumb at about
                    // 36 percent of the bar.
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        positionString = formatTime(position);
                    } else {
                        this.seekBar.setProgress(0);
                        positionString = "0:00";
                    }
                    this.setCurrentTimeText(positionString);

                    final String durationString;
                    final int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        durationString = formatTime(duration);
                    } else {
                        durationString = "0:00";
                    }
                    this.setTotalTimeText(durationString);

                    // One-second updates start only while playing; progressUpdater re-posts itself
                    // as long as the service keeps playing and stops on its own after a pause or
                    // stop.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean changed) {
                        // changed is true only for user drags, so the progress set by this class
                        // never echoes back as a seek; a drag seeks only when the service plays
                        // this playlist, while the elapsed text follows the thumb whenever the
                        // service is bound.
                        if (changed) {
                            if (Audio475737.this.audioService != null) {
                                if (Audio475737.this.isPlayingCurrentPlaylist()) {
                                    Audio475737.this.audioService.seekTo(progress);
                                }

                                Audio475737.this.setCurrentTimeText(formatTime(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitleText(this.getString(R.string.no_track));
                this.startTimeBlink();

                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * True only when a service is held, this activity has a playlist and Playlist.isSamePlaylist
     * matches it with the service's playlist; most control and broadcast handling checks this
     * first.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; only a reported PHONE_TYPE_NONE,
        // as on a device without a phone radio, returns false.
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private boolean canWriteSettings() {
        // From Android 6 writing system settings needs a separate user grant; earlier versions
        // have no such check, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Posted on the seek bar, so it runs on the UI thread; each run copies the service position to
     * the bar and the elapsed text and posts itself one second later only while the service is
     * still playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (Audio475737.this.audioService != null) {
                if (Audio475737.this.seekBar != null) {
                    final String positionString;
                    final int position = Audio475737.this.audioService.getCurrentPosition();
                    if (position != -1) {
                        Audio475737.this.seekBar.setProgress(position);
                        positionString = formatTime(position);
                    } else {
                        Audio475737.this.seekBar.setProgress(position);
                        positionString = "0:00";
                    }

                    Audio475737.this.setCurrentTimeText(positionString);

                    if (Audio475737.this.audioService.isPlaying()) {
                        Audio475737.this.seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Used when the app may not yet write system settings. The sound type and index are stored
     * first, then a confirm dialog explains the need; OK opens the system write-settings screen
     * for this package and onActivityResult continues with the storage step, while Cancel, back or
     * outside taps clear the pending request.
     */
    private void requestWriteSettingsThenSet(final int requestCode, final int trackIndex) {
        this.pendingRequestType = requestCode;
        this.pendingItemIndex = trackIndex;

        final String dialogMessage = this.getString(R.string.write_settings_permission_request);
        this.showConfirmDialog(dialogMessage, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio475737.this.pendingRequestType = -1;
                        Audio475737.this.pendingItemIndex = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        // User accepted the dialog - launch settings
                        final Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the settings screen open directly on this app's
                        // entry.
                        settingsIntent.setData(Uri.parse("package:com.galmebex.eungeung.newmp3.music.hhgj"));
                        // REQUEST_WRITE_SETTINGS (50) is the code onActivityResult waits for; it
                        // does not collide with the permission codes 1 to 3 because those come
                        // back through onRequestPermissionsResult.
                        Audio475737.this.startActivityForResult(settingsIntent, Audio475737.REQUEST_WRITE_SETTINGS);
                        break;
                    }
                    default: {
                        Audio475737.this.pendingRequestType = -1;
                        Audio475737.this.pendingItemIndex = -1;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                // Dialog was cancelled
                Audio475737.this.pendingRequestType = -1;
                Audio475737.this.pendingItemIndex = -1;
            }
        });
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // The interrupted lookup's item is saved only when there is one; onCreate treats its
        // presence as a sign to reload the playlist immediately.
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the info dialog is
        // showing; otherwise nothing is written and onCreate falls back to 0.
        if (this.showingTrackInfo) {
            if (this.trackInfoView != null) {
                final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    this.trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        outState.putString("StatusText", this.statusText);
    }

    /**
     * Stores, in the activity's own preferences file, the first fully visible row (NO_POSITION
     * becomes 0) plus the playlist's player state name and current index; refreshPlaylistList
     * scrolls back to that row. Nothing is written when the layout manager is missing.
     */
    private void savePlaylistState() {
        if (this.layoutManager != null) {
            int firstVisibleItem = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }

            // Remember the position of the scroller
            final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);

                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());

                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Called on every pause so the list position is stored before the activity can be stopped
        // or killed.
        this.savePlaylistState();

        this.retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set just before a configuration change; onPause resets it on the next pause.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * Handles binding to AudioService. On connect it stores the service, refreshes the controls,
     * keeps the time steady when the service is paused on this playlist, and then either adopts
     * the service's playlist object, hands over the activity's own, or leaves a different playlist
     * alone; pending auto-play runs next, and the shuffle and repeat indicators are drawn last.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // ServiceBinder carries the service through serviceReference.get(); the cast expects the binder
            // returned by AudioService.
            Audio475737.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            Audio475737.this.serviceBound = true;

            Audio475737.this.refreshPlayerControls();

            if (Audio475737.this.audioService != null && Audio475737.this.isPlayingCurrentPlaylist()
                    && Audio475737.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                // Paused playback keeps the elapsed time visible and still instead of blinking.
                if (Audio475737.this.timeBlinker != null) {
                    Audio475737.this.timeBlinker.stop();
                    Audio475737.this.currentTimeView.setVisibility(View.VISIBLE);
                }
            }

            if (Audio475737.this.playlist != null && Audio475737.this.audioService != null) {
                final Playlist pl = Audio475737.this.audioService.getPlaylist();

                // When the service already holds this same playlist, the activity switches to the
                // service's instance so both share one object, including its current index and
                // state; a different playlist in the service is left untouched so its playback
                // goes on.
                if (pl != null && pl.size() != 0) {
                    if (Audio475737.this.playlist.isSamePlaylist(pl)) {
                        Audio475737.this.playlist = pl;

                        Audio475737.this.audioService.startPosition = 0;
                        Audio475737.this.audioService.setResumeOnPrepare(false);

                        final PlaylistAdapter adapter = (PlaylistAdapter) Audio475737.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(pl);
                        }
                    }
                } else {
                    // A null or empty service playlist takes the activity's playlist, ready to
                    // play from the start without auto-resume.
                    Audio475737.this.audioService.setPlaylist(Audio475737.this.playlist);
                    Audio475737.this.audioService.startPosition = 0;
                    Audio475737.this.audioService.setResumeOnPrepare(false);
                }

                // The auto-play index is used once and then set to -1, so a later reconnect does
                // not start the track again.
                if (Audio475737.this.autoPlayTrackIndex >= 0) {
                    Audio475737.this.playTrackAt(Audio475737.this.autoPlayTrackIndex);

                    Audio475737.this.autoPlayTrackIndex = -1;
                    Audio475737.this.autoPlayPending = false;
                } else if (Audio475737.this.autoPlayPending) {
                    Audio475737.this.playTrackAt(0);

                    Audio475737.this.autoPlayPending = false;
                }
            }

            Audio475737.this.updateShuffleIndicator(Audio475737.this.getShuffleModePreference());
            Audio475737.this.updateRepeatIndicator(Audio475737.this.getRepeatModePreference());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            Audio475737.this.serviceBound = false;
        }
    };

    private boolean serviceBound = false;
    private boolean serviceStarted = false;

    /**
     * Handles binding to AudioCacheService: picks the cache data file, schedules a merge with this
     * screen's own cache file, then starts a CacheSyncTask to reconcile the rows with the cache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            Audio475737.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            Audio475737.this.cacheBound = true;

            // "audio_cache.dat" is selected first and "Audio475737_cache.dat" is given to
            // scheduleMerge.
            Audio475737.this.audioCacheService.selectFile("audio_cache.dat");
            Audio475737.this.audioCacheService.scheduleMerge("Audio475737_cache.dat");

            // The task reads the activity's fields directly, so the activity reference is set
            // before execute.
            Audio475737.this.syncTask = new CacheSyncTask();
            Audio475737.this.syncTask.activity = Audio475737.this;
            Audio475737.this.syncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Audio475737.this.cacheBound = false;

            // The cache reference is dropped together with the connection.
            Audio475737.this.cachePlaybackTask = null;
        }
    };

    private boolean cacheBound;
    private CachePlaybackTask cachePlaybackTask;

    /**
     * Binds to AudioService and registers four local receivers; onStop undoes each of them.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Read on every start, so a changed player-type preference is picked up when the user
        // comes back.
        this.playerType = PodcastPreferences.getPlayerType(this);

        // serviceStarted is set before bindService returns, so a second onStart or a playTrackAt
        // before the connection callback does not bind twice; onStop clears both flags.
        if (!this.serviceBound && !this.serviceStarted) {
            this.serviceStarted = true;

            // The player service is only bound here, not started, and BIND_AUTO_CREATE creates it
            // if needed for as long as the binding lasts.
            final Intent playIntent = new Intent("com.galmebex.eungeung.newmp3.music.hhgj.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.PLAYER_TYPE", 0);
            this.bindService(playIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }

        final Intent cacheIntent = new Intent("com.galmebex.eungeung.newmp3.music.hhgj.AudioCache.action.START", null, this, AudioCacheService.class);
        // Starting the cache service before binding makes it a started service as well, so it
        // keeps running after onStop unbinds.
        this.startService(cacheIntent);
        this.bindService(cacheIntent, this.cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is registered only when its field is null; onStop unregisters it and nulls
        // the field, so registrations never pile up across start and stop cycles.
        if (this.audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.galmebex.eungeung.newmp3.music.hhgj.broadcast.STATE_CHANGED");
            filter.addAction("com.galmebex.eungeung.newmp3.music.hhgj.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.galmebex.eungeung.newmp3.music.hhgj.broadcast.POSITION_CHANGED");
            filter.addAction("com.galmebex.eungeung.newmp3.music.hhgj.broadcast.TRACK_CHANGED");
            filter.addAction("com.galmebex.eungeung.newmp3.music.hhgj.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.galmebex.eungeung.newmp3.music.hhgj.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.galmebex.eungeung.newmp3.music.hhgj.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.galmebex.eungeung.newmp3.music.hhgj.Audio475737.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galmebex.eungeung.newmp3.music.hhgj.Audio475737.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galmebex.eungeung.newmp3.music.hhgj.Audio475737.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galmebex.eungeung.newmp3.music.hhgj.Audio475737.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galmebex.eungeung.newmp3.music.hhgj.Audio475737.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        if (this.audioCacheServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.galmebex.eungeung.newmp3.music.hhgj.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.galmebex.eungeung.newmp3.music.hhgj.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.galmebex.eungeung.newmp3.music.hhgj.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.galmebex.eungeung.newmp3.music.hhgj.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.galmebex.eungeung.newmp3.music.hhgj.AudioCache.broadcast.DELETED");
            filter.addAction("com.galmebex.eungeung.newmp3.music.hhgj.AudioCache.broadcast.ERROR");
            filter.addAction("com.galmebex.eungeung.newmp3.music.hhgj.AudioCache.broadcast.LOADED");
            filter.addAction("com.galmebex.eungeung.newmp3.music.hhgj.AudioCache.broadcast.SAVED");
            filter.addAction("com.galmebex.eungeung.newmp3.music.hhgj.AudioCache.broadcast.CANCELLED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            this.localBroadcastManager.registerReceiver(this.audioCacheServiceReceiver, filter);
        }

        // Uses whatever audioService reference is currently held; onServiceConnected refreshes
        // again once the binding completes.
        this.refreshPlayerControls();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is written back to its JSON file, unless the manager is already
        // saving one.
        if (this.playlistExpandable) {
            if (!Audio475737_PlaylistManager.isSaving(this)) {
                this.savePlaylistToFile();
            }
        }

        // Cancelling with true also interrupts the background loop, which checks isCancelled
        // between items.
        if (this.syncTask != null) {
            this.syncTask.cancel(true);
            this.syncTask = null;
        }

        // The player connection is unbound only when it was bound or a bind was requested, then
        // both flags reset so the next onStart binds again.
        if(this.serviceBound || this.serviceStarted) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceStarted = false;
        }

        // The cache connection is unbound without a check because onStart binds it on every start.
        this.unbindService(this.cacheConnection);
        this.audioCacheService = null;
        this.cacheBound = false;

        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        if (this.audioCacheServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioCacheServiceReceiver);
            this.audioCacheServiceReceiver = null;
        }

        // Dropping the cached title view makes the next refreshPlayerControls look it up again and
        // replace the title; the seek bar is re-found the same way.
        this.trackTitleView = null;
        this.seekBar = null;

        this.stopRefreshSpinner();
    }

    /**
     * The playlist travels through the manager's static current-playlist slot rather than through
     * the intent, so it must be set before startService; only the file name goes in the intent.
     */
    private void savePlaylistToFile() {
        final Intent saveIntent = new Intent("com.galmebex.eungeung.newmp3.music.hhgj.Audio475737.PlaylistManager.action.SAVE", null, this, Audio475737_PlaylistManager.class);
        saveIntent.putExtra("com.galmebex.eungeung.newmp3.music.hhgj.PlaylistManager.extra.FILENAME", "Audio475737_playlist.json");

        Audio475737_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(saveIntent);
    }

    @Override
    protected void onDestroy() {
        // The lookup task is cancelled before super.onDestroy so its result no longer reaches this
        // activity through showTrackInfo.
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }

        this.pendingItem = null;
        this.audioService = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Blinking starts only when both the blinker and the time view exist; the view is made visible
     * first so the first tick hides it.
     */
    private void startTimeBlink() {
        if (this.timeBlinker != null && this.currentTimeView != null) {
            this.timeBlinker.start();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Asks SetRingtoneService to set the track at index as the given sound type. It refuses with a
     * toast when external storage is not mounted, there is no playlist, the index gives no item,
     * the item is a live stream, or a ringtone is asked for without telephony. The service gets
     * the item, the playlist folder and the RingtoneManager type, and reports through the
     * SetRingtoneReceiver actions.
     */
    private void setItemAsSound(final int index, final int ringtoneType) {
        final String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (this.playlist != null) {
                final AudioItem item;
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                } else {
                    item = null;
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            final Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.galmebex.eungeung.newmp3.music.hhgj.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.galmebex.eungeung.newmp3.music.hhgj.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            intent.putExtra("com.galmebex.eungeung.newmp3.music.hhgj.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                            this.startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their labels for the error toasts; any other value
     * throws IllegalArgumentException, and the callers here only pass those three types.
     */
    private String getSoundTypeLabel(final int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_NOTIFICATION: {
                return this.getString(R.string.notification_sound);
            }

            case RingtoneManager.TYPE_RINGTONE: {
                return this.getString(R.string.ringtone);
            }

            case RingtoneManager.TYPE_ALARM: {
                return this.getString(R.string.alarm_sound);
            }
        }

        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    private void setTrackTitleText(final String title) {
        // statusText is updated even when the view cannot be found, so saved state and the Stopped
        // checks always see the latest title.
        this.statusText = title;

        if (this.trackTitleView == null) {
            this.trackTitleView = this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When the share action is wanted it is pinned to the toolbar with the share icon;
        // otherwise it is removed from the inflated menu.
        if (this.showShareAction) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is captured for the spinner only when refresh is needed; a spinner
        // deferred by startRefreshSpinner is started now that the item exists.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);

            if (this.startProgressWhenReady) {
                // Starting progress was deferred because the refresh menu item wasn't ready, but it should be now
                this.startRefreshSpinner();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The content ad is loaded into the same contentAdLayout that onCreate uses.
        AdManager.loadContentAd(this, this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists react to a restart: an EXPANDED status expands again from
        // resources, a SAVED one asks for a load with a one-day max age, and any other status does
        // nothing.
        if (this.playlistExpandable) {
            AdManager.onRestart();

            final PlaylistStatus status = Audio475737_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.requestPlaylistLoad(DateUtils.DAY_IN_MILLIS); // Load only if older than 1 day
            }
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays. The manager receives an
     * empty playlist with the same path, source, modes and owner as onCreate's builder through its
     * static slot, the four resource ids and the file name, and saves the result because
     * SAVE_AFTER_EXPANDING is true. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * broadcast stops it.
     */
    private void expandPlaylist() {
        final Context context = this.getApplicationContext();
        // The intent is addressed with the application context, which only supplies the package
        // for the component name.
        final Intent expandIntent = new Intent("com.galmebex.eungeung.newmp3.music.hhgj.Audio475737.PlaylistManager.action.EXPAND", null, context, Audio475737_PlaylistManager.class);
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio475737/playlist_906139_702461_475737";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getShuffleModePreference();
        builder.repeatMode = this.getRepeatModePreference();
        builder.ownerClassName = this.getClass().getName();
        Audio475737_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.galmebex.eungeung.newmp3.music.hhgj.PlaylistManager.extra.FILES_RES_ID", R.array.Audio475737_track_files);
        expandIntent.putExtra("com.galmebex.eungeung.newmp3.music.hhgj.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio475737_track_titles);
        expandIntent.putExtra("com.galmebex.eungeung.newmp3.music.hhgj.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio475737_track_descriptions);
        expandIntent.putExtra("com.galmebex.eungeung.newmp3.music.hhgj.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio475737_track_types);
        expandIntent.putExtra("com.galmebex.eungeung.newmp3.music.hhgj.PlaylistManager.extra.FILENAME", "Audio475737_playlist.json");
        expandIntent.putExtra("com.galmebex.eungeung.newmp3.music.hhgj.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        this.startService(expandIntent);

        this.startRefreshSpinner();
    }

    /**
     * Creates the two managed dialogs: id 2 is the track-info dialog and id 3 the indeterminate
     * progress dialog shown during a lookup. Each is created once until removeDialog drops it, and
     * onPrepareDialog runs before every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;
        switch (id) {
            case 2: {
                final LayoutInflater inflater = LayoutInflater.from(this);
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // OK and cancel both clear showingTrackInfo, so a later recreation does
                        // not treat the dialog as open.
                        Audio475737.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        Audio475737.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }

            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        // Cancelling the progress dialog stops the lookup, forgets the item and
                        // removes the dialog, so the next track-info request creates a fresh
                        // progress dialog and starts a new lookup.
                        if (Audio475737.this.pendingTask != null) {
                            Audio475737.this.pendingTask.cancel(true);
                            Audio475737.this.pendingTask = null;

                            Audio475737.this.pendingItem = null;

                            Audio475737.this.removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The menu paths keep toastMessage null, so mode changes from the options menu are silent.
        String toastMessage = null;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        boolean handled = false;

        switch (item.getItemId()) {

            case R.id.goto_current_track: {
                // This item always answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.stop: {
                if (this.audioService != null) {
                    final Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());

                    this.startService(intent);
                }
                handled = true;
                break;
            }

            case R.id.refresh: {
                // The list position is saved before the expansion rebuilds the list and
                // refreshPlaylistList scrolls back to it.
                this.savePlaylistState();
                this.expandPlaylist();
                handled = true;
                break;
            }

            case R.id.share: {
                String shareString = "";
                // With a track loaded, the share text is the listening_to string with the
                // now-playing text, followed by a space and the item URI when that item has a
                // shareable URL. Example: now playing "Song" with URI U gives listening_to("Song")
                // + " " + U; the no_track placeholder is never shared.
                if (this.audioService != null && this.audioService.hasTrackLoaded()) {
                    final String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        shareString = this.getString(R.string.listening_to, title);
                    }

                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUrl()) {
                        if (shareString.length() > 0) {
                            shareString += " ";
                        }
                        shareString += currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    final AudioItem currentItem = this.playlist.getCurrentItem();
                    shareString = describeTrack(currentItem);
                }

                // An empty text falls back to the listening_to string with the label
                // AppColors.getLabel returns for accentColor.
                if (shareString.length() == 0) {
                    shareString = this.getString(R.string.listening_to, AppColors.getLabel(this, this.accentColor));
                }

                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);
                this.startActivity(shareIntent);

                handled = true;
                break;
            }

            case R.id.shuffle_mode_on: {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                this.setShuffleMode(shuffleMode, toastMessage);
                handled = false;
                break;
            }

            case R.id.shuffle_mode_off: {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                this.setShuffleMode(shuffleMode, toastMessage);
                handled = false;
                break;
            }

            case R.id.repeat_mode_all: {
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                // Repeat changes from the menu apply only when a playlist exists; otherwise the
                // item goes on to the base class.
                if (this.playlist != null) {
                    this.setRepeatMode(repeatMode, toastMessage);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                if (this.playlist != null) {
                    this.setRepeatMode(repeatMode, toastMessage);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_off: {
                repeatMode = Playlist.RepeatMode.OFF;
                if (this.playlist != null) {
                    this.setRepeatMode(repeatMode, toastMessage);
                    handled = true;
                }
                break;
            }

            default: {
                handled = false;
                break;
            }
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                handled = true;
            }
        }

        return handled;
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Checks the submenu entry that matches the stored shuffle preference: SEQUENTIAL checks
        // "off", any other mode checks "on".
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            final SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                final Playlist.ShuffleMode shuffleMode = this.getShuffleModePreference();
                final MenuItem submenuItem;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    submenuItem = submenu.findItem(R.id.shuffle_mode_off);
                } else {
                    submenuItem = submenu.findItem(R.id.shuffle_mode_on);
                }

                if(submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            final SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                MenuItem submenuItem = null;
                final Playlist.RepeatMode repeatMode = this.getRepeatModePreference();
                // Repeat starts from repeat_mode_off and only ONE_TRACK and ALL_TRACKS replace it,
                // so any other stored mode checks "off".
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }

                    default:
                        break;
                }

                submenuItem = submenu.findItem(id);
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item id is the playlist index set in onCreateItemMenu; -1 goes straight to the superclass.
        final int trackIndex = item.getItemId();
        if(trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        // Group ids from onCreateItemMenu: 6 track info, 4 share, 1 ringtone, 2 notification, 3 alarm.
        // Any group not listed here is passed to the superclass.
        switch (item.getGroupId()) {
            // Stores the item and shows the progress dialog; onPrepareDialog for id 3 then starts
            // the actual lookup for pendingItem.
            case 6: {
                if (this.playlist != null) {
                    final AudioItem trackItem = this.playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        this.pendingItem = trackItem;
                        this.showDialog(3);
                    }
                }
                break;
            }

            case 4: {
                Intent intent = null;
                // Sharing a row uses describeTrack on that row's item, with the same accent-label
                // fallback as the toolbar share.
                if (this.shareEnabled) {
                    if (this.playlist != null) {
                        final AudioItem trackItem = this.playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            String shareString = this.describeTrack(trackItem);
                            if (shareString.length() == 0) {
                                shareString = this.getString(R.string.listening_to, AppColors.getLabel(this, this.accentColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareString);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                break;
            }

            // Ringtone, notification and alarm follow one path: with write-settings access the
            // storage step runs at once, otherwise the settings screen is requested first and
            // onActivityResult resumes with the storage step.
            case 1: {
                if (this.ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermissionThenSet(1, trackIndex);
                    } else {
                        this.requestWriteSettingsThenSet(1, trackIndex);
                    }
                }
                break;
            }

            case 2: {
                if (this.notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermissionThenSet(2, trackIndex);
                    } else {
                        this.requestWriteSettingsThenSet(2, trackIndex);
                    }
                }
                break;
            }

            case 3: {
                if (this.alarmEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermissionThenSet(3, trackIndex);
                    } else {
                        this.requestWriteSettingsThenSet(3, trackIndex);
                    }
                }
                break;
            }

            // Play and resume both go through playTrackAt with the row's index.
            case 14: {
                this.playTrackAt(trackIndex);
                break;
            }

            case 15: {
                this.playTrackAt(trackIndex);
                break;
            }

            case 16: {
                // Pause, stop and restart check again that the row is still the service's current
                // track, since playback may have moved on while the menu was open.
                if (audioService != null && this.playlist != null) {
                    if(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setResumeOnPrepare(false);

                        final Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                }
                break;
            }

            case 17: {
                if (audioService != null && this.playlist != null) {
                    if(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setResumeOnPrepare(false);

                        final Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                }
                break;
            }

            // Restart on the current track seeks to 0 and zeroes the stored cache progress; for
            // any other track only the stored progress is zeroed, and only when the cache service
            // is bound. The list redraws only when something changed.
            case 18: {
                if (audioService != null && this.playlist != null) {
                    boolean doNotify = false;

                    if(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setResumeOnPrepare(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getItemKey(trackIndex), 0);
                        }

                        doNotify = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getItemKey(trackIndex), 0);
                        doNotify = true;
                    }

                    if (doNotify) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // A plain download goes straight to the bound cache service, or as a DOWNLOAD intent
            // with AUTOPLAY false when the service is not bound.
            case 12: {
                if (this.playlist != null) {
                    final AudioItem trackItem = this.playlist.getItem(trackIndex);
                    if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.startDownload(trackItem.uri);
                        } else {
                            final Intent intent = new Intent("com.galmebex.eungeung.newmp3.music.hhgj.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.FROM_URI", trackItem.uri);
                            intent.putExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.AUTOPLAY", false);
                            this.startService(intent);
                        }
                    }
                }
                break;
            }

            // Cancelling needs the bound cache service; without it the menu choice does nothing.
            case 13: {
                if (this.playlist != null && this.audioCacheService != null) {
                    final AudioItem trackItem = this.playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        this.audioCacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;
            }

            // Deletion follows the same bound-or-intent split as a plain download.
            case 19: {
                if (this.playlist != null) {
                    final AudioItem trackItem = this.playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCachedFile(trackItem.uri);
                        } else {
                            final Intent intent = new Intent("com.galmebex.eungeung.newmp3.music.hhgj.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.FROM_URI", trackItem.uri);
                            this.startService(intent);
                        }
                    }
                }
                break;
            }

            case 11: {
                if (this.playlist != null) {
                    final AudioItem trackItem = this.playlist.getItem(trackIndex);
                    // Download-and-play wraps a PLAY intent for AudioService, carrying the track
                    // index, player type, playlist id, manager action prefix and optional title,
                    // in a PendingIntent that the cache service fires once the download is done.
                    if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code. Without FLAG_UPDATE_CURRENT, an existing
                        // PendingIntent with the same request code and an equal intent would be
                        // reused with its old extras, so the track index and title could go stale.
                        final int requestCode = IdGenerator.next();

                        final Playlist pl = this.playlist;
                        final String title = trackItem.title;
                        final Intent playIntent = new Intent("com.galmebex.eungeung.newmp3.music.hhgj.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.PLAYER_TYPE", 0);
                        if (pl != null) {
                            playIntent.putExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.PLAYLIST_ID", pl.id);
                        }
                        playIntent.putExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.PLAYLIST_MANAGER_PREFIX", Audio475737_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.TITLE", title);
                        }

                        // The load intent for the playlist file gets its own PendingIntent with a
                        // second generated request code and is nested inside the play intent as an
                        // extra.
                        final Intent playlistLoadIntent = Audio475737_PlaylistManager.createLoadIntent(this, "Audio475737_playlist.json");
                        playIntent.putExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, PendingIntent.FLAG_IMMUTABLE));

                        final PendingIntent pending = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                        // A null PendingIntent ends with the unable-to-start toast and no
                        // download.
                        if (pending != null) {
                            // The bound cache service queues the download with the play
                            // PendingIntent; otherwise a DOWNLOAD intent with AUTOPLAY true and
                            // the same PendingIntent is started.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.enqueueDownload(trackItem.uri, false, true, pending);
                            } else {
                                final Intent intent = new Intent("com.galmebex.eungeung.newmp3.music.hhgj.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.AUTOPLAY", true);
                                intent.putExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.AUTOPLAY_INTENT", pending);

                                this.startService(intent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }

        // Every group handled above reports the selection as consumed, even when its conditions
        // prevented any action.
        return true;
    }

    private SharedPreferences getAudioPreferences() {
        // One private preferences file named by SHARED_PREFS_NAME holds the shuffle and repeat
        // modes; it is separate from the activity's own getPreferences file used for the list
        // position.
        return this.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Reads the shuffle mode name stored under TAG_PLAYLIST_MODE, defaulting to SEQUENTIAL when
     * nothing is stored, and turns it back into the enum; the playlist, service and SEQUENTIAL
     * fallbacks below are only reached when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleModePreference() {
        Playlist.ShuffleMode shuffleMode = null;

        final SharedPreferences preferences = this.getAudioPreferences();
        if (preferences != null) {
            final String modeName = preferences.getString(TAG_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else {
                if (this.audioService != null) {
                    shuffleMode = this.audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return shuffleMode;
    }

    /**
     * Same scheme for repeat: the name under TAG_REPEAT_MODE, OFF when nothing is stored, with the
     * playlist, service and OFF fallbacks only used when there are no preferences.
     */
    private Playlist.RepeatMode getRepeatModePreference() {
        Playlist.RepeatMode repeatMode = null;

        final SharedPreferences preferences = this.getAudioPreferences();
        if (preferences != null) {
            final String modeName = preferences.getString(TAG_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else {
                if (this.audioService != null) {
                    repeatMode = this.audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return repeatMode;
    }

    /**
     * Moves the playlist's current index to index even when nothing can play. Playback starts only
     * when the adapter has an item there and a service is held: the playlist is handed over from
     * the start, the play intent is sent, and the title view is dropped so the next refresh
     * rewrites it.
     */
    private void playTrackAt(final int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setResumeOnPrepare(false);

            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.TRACK_INDEX", index);
            this.startService(intent);

            this.trackTitleView = null;
            // If the binding is gone, the same play intent is used to bind again and the refresh
            // is left to onServiceConnected.
            if (!this.serviceBound) {
                this.serviceStarted = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            this.refreshPlayerControls();
        }
    }

    /**
     * Installs or updates the adapter with the current playlist, scrolls to the saved list index,
     * and runs a pending auto-play once both a playlist and a service are present. Without a
     * RecyclerView nothing happens.
     */
    private void refreshPlaylistList() {
        if (this.recyclerView == null) {
            return;
        }

        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio475737));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        // Restore the position of the scroller
        final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // The list index saved by savePlaylistState; 0 when nothing was stored, which scrolls
            // to the top.
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrackIndex >= 0) {
                final boolean isSame = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // Read as isStopped() || (isPaused() && !isSame): a stopped service always
                // auto-plays, a paused one only when it holds a different playlist, and a playing
                // one never. Example: the service is paused on this playlist, so nothing starts
                // and the index is still cleared.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isSame) {
                    this.playTrackAt(this.autoPlayTrackIndex);
                }
                this.autoPlayTrackIndex = -1;
            } else {
                if (!this.autoPlayPending) {
                    return;
                }
                final boolean isSame = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isSame) {
                    this.playTrackAt(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    // Hands a newly loaded playlist to the audio service, keeping its current track where possible
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist. When the service already has a
        // playlist that differs in content, the new one is accepted only if
        // Playlist.isSamePlaylist matches; the service's current track is then found again in the
        // new list, first through the service's current index, then by item, then by URI. The new
        // list then takes the service's player state and is handed over.
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureDefaults();
                // Both callers assign newPlaylist to this.playlist just before this call, so this
                // compares the service's playlist with the new one.
                if (!servicePlaylist.contentEquals(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only while its item there is the track the
                    // service actually holds. Example: the service holds the track that moved from
                    // index 3 to 5 in the new list; indexOf returns 5 and the new list's current
                    // index becomes 5.
                    if (index == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem serviceCurrentItem = this.audioService.getCurrentItem();
                        if (serviceCurrentItem != null) {
                            index = newPlaylist.indexOf(serviceCurrentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(serviceCurrentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new playlist's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                newPlaylist.playerState = this.audioService.getState();
            }

            // Reached whenever both are present and the playlists are not different ones.
            // startPosition is reset to 0, as on every other hand-over in this class.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    private boolean cacheFileExists(final String filePath) {
        // False without a bound cache service or with a null or empty path; otherwise the cache
        // service maps the path to a file and the file's existence on disk is checked, which is
        // why CacheSyncTask calls it off the UI thread.
        return this.audioCacheService != null && filePath != null && filePath.length() > 0 && new File(this.audioCacheService.getFilePath(filePath)).exists();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS: {
                // Returned from the permissions screen
                if (this.canWriteSettings()) {
                    if(this.pendingRequestType != -1 && this.pendingItemIndex != -1) {
                        this.requestStoragePermissionThenSet(this.pendingRequestType, this.pendingItemIndex);
                    }
                } else {
                    this.pendingRequestType = -1;
                    this.pendingItemIndex = -1;
                }
                break;
            }

            default: {
                break;
            }
        }

        // super is always called, so results for other request codes still reach the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {

        // The request codes 1, 2 and 3 from requestStoragePermissionThenSet map to ringtone,
        // notification and alarm; the track comes from pendingItemIndex because the result carries
        // only the code.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setItemAsSound(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setItemAsSound(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setItemAsSound(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The pending request is cleared for every result, granted or not, including codes passed
        // to the base class.
        this.pendingRequestType = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * Before the progress dialog (id 3) is shown this starts the lookup for pendingItem: a live
     * stream runs a MetadataTask unless its URI equals lastBadHtml, an asset runs an AssetInfoTask
     * on its file descriptor, and anything else runs a FileMetadataLoader on its URI. Before the
     * info dialog (id 2) is shown it copies the trackInfo fields into the views.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {

        super.onPrepareDialog(id, dialog);
        switch(id) {
            case 3: {
                final AudioItem itemToLookup = this.pendingItem;
                if (itemToLookup != null) {
                    if (itemToLookup.type.isLiveStream()) {
                        // Only use a task for loading radio stream metadata if the track URI changed since the last load
                        if (!this.differsFromLastHtml(itemToLookup.uri)) {
                            this.showTrackInfo(itemToLookup, StreamMetadata.empty());
                        } else {
                            this.pendingItem = itemToLookup;

                            // The listener gets the activity and item, and the task is stored in
                            // pendingTask before execute so a cancel right after start can reach
                            // it.
                            final ResolveTrackListener listener = new ResolveTrackListener(this, itemToLookup);
                            final MetadataTask task = new MetadataTask(listener);
                            this.pendingTask = task;
                            task.execute(new String[]{itemToLookup.uri});
                        }
                    } else {
                        this.pendingItem = itemToLookup;

                        // The same callback type serves both the asset and the file lookup.
                        final TrackInfoMetadataCallback callback = new TrackInfoMetadataCallback(this, itemToLookup);

                        if (itemToLookup.isAsset()) {
                            final AssetInfoTask task = new AssetInfoTask(callback);
                            this.pendingTask = task;

                            try {
                                final String itemUri = itemToLookup.uri;
                                final String folder = this.playlist.folder;
                                final String assetFilename;

                                // A non-empty playlist folder is prefixed to the item URI.
                                // Example: folder "music" and URI "a.mp3" open the asset
                                // "music/a.mp3"; a null or empty folder opens "a.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    assetFilename = folder + "/" + itemUri;
                                } else {
                                    assetFilename = itemUri;
                                }

                                // openFd throws an IOException when the asset is missing or stored
                                // compressed, which leads to the catch below.
                                final AssetFileDescriptor source = this.getAssets().openFd(assetFilename);

                                task.execute(new AssetFileDescriptor[]{source});
                            } catch (final IOException e) {
                                e.printStackTrace();

                                this.pendingTask = null;
                                this.pendingItem = null;
                                if (this.handler != null) {
                                    // The removal is posted because this runs inside showDialog,
                                    // and removing dialog 3 while it is being prepared would act
                                    // on it before it is shown.
                                    this.handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Audio475737.this.removeDialog(3);

                                            final Toast toast = Toast.makeText(Audio475737.this, R.string.unable_to_load_audio_file, Toast.LENGTH_LONG);
                                            if (toast != null) {
                                                toast.show();
                                            }
                                        }
                                    });
                                }
                            }
                        } else {
                            final FileMetadataLoader loader = new FileMetadataLoader(callback);
                            this.pendingTask = loader;

                            loader.execute(new String[]{itemToLookup.uri});
                        }
                    }
                } else {
                    // With no pending item the progress dialog is removed after this show returns
                    // and the no_selected_track toast explains why.
                    if (this.handler != null) {
                        this.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Audio475737.this.removeDialog(3);

                                final Toast toast = Toast.makeText(Audio475737.this, R.string.no_selected_track, Toast.LENGTH_LONG);
                                if (toast != null) {
                                    toast.show();
                                }
                            }
                        });
                    }
                }
                break;
            }

            case 2: {
                // The title row is always shown, with track_has_no_title when empty; each other
                // row shows heading, divider line and text together when its string is non-empty
                // and hides all three otherwise.
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    // Setup the title and its heading
                    final TextView titleText = this.trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                    }

                    // Setup the artist and its heading
                    final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistText = this.trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(this.trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    // Setup the album and its heading
                    final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                    final TextView albumText = this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(this.trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    // Setup the year and its heading
                    final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                    final TextView yearText = this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(this.trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    // Setup the Shoutcast information and its heading
                    final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastText = this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(this.trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    // Setup the description and its heading
                    final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionText = this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(this.trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Restore the saved scroll position once laid out
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, Audio475737.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.galmebex.eungeung.newmp3.music.hhgj.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.galmebex.eungeung.newmp3.music.hhgj.SetRingtoneService.ERROR".equals(action)) {
            }

        }
    }

    /**
     * Turns manager broadcasts into screen updates. PLAYLIST_LOADED and PLAYLIST_EXPANDED both
     * take the manager's current playlist, apply the stored repeat and shuffle modes, sync it into
     * the service, rebuild the list and redraw the indicators; a loaded one is also saved again
     * and refreshes the controls, while an expanded one stops the spinner. PLAYLIST_NOT_LOADED
     * falls back to expanding, and ERROR stops the spinner only for an expansion error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.galmebex.eungeung.newmp3.music.hhgj.Audio475737.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before this.playlist is replaced, so the check compares the service's
                // playlist with the old one: the new list is handed over when the service has none
                // or was already playing this playlist.
                final boolean doAutoPlay = Audio475737.this.audioService != null && (Audio475737.this.audioService.getPlaylist() == null || Audio475737.this.audioService.getPlaylist().isSamePlaylist(Audio475737.this.playlist));

                final Playlist.RepeatMode repeatModePreference = Audio475737.this.getRepeatModePreference();
                final Playlist.ShuffleMode shuffleModePreference = Audio475737.this.getShuffleModePreference();

                // The manager hands the playlist through its static slot; a null there leaves the
                // old playlist and all controls as they were.
                final Playlist loadedPlaylist = Audio475737_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio475737.this.playlist = loadedPlaylist;
                    Audio475737.this.playlist.repeatMode = repeatModePreference;
                    Audio475737.this.playlist.shuffleMode = shuffleModePreference;

                    Audio475737.this.syncServicePlaylist(Audio475737.this.playlist);

                    Audio475737.this.refreshPlaylistList();

                    Audio475737.this.updateShuffleIndicator(Audio475737.this.getShuffleModePreference());
                    Audio475737.this.updateRepeatIndicator(Audio475737.this.getRepeatModePreference());

                    // The loaded playlist, now carrying the preference modes, is written back to
                    // the JSON file.
                    Audio475737.this.savePlaylistToFile();

                    if (doAutoPlay) {
                        Audio475737.this.audioService.setPlaylist(Audio475737.this.playlist);
                        Audio475737.this.audioService.startPosition = 0;
                    }

                    Audio475737.this.refreshPlayerControls();

                    // As on connect, playback that is paused on this playlist keeps the elapsed
                    // time steady.
                    if (Audio475737.this.audioService != null && Audio475737.this.isPlayingCurrentPlaylist()
                            && Audio475737.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (Audio475737.this.timeBlinker != null) {
                            Audio475737.this.timeBlinker.stop();
                            Audio475737.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                    }
                }
            } else if ("com.galmebex.eungeung.newmp3.music.hhgj.Audio475737.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so it is rebuilt from the resource arrays and saved by
                // the manager.
                Audio475737.this.expandPlaylist();
            } else if ("com.galmebex.eungeung.newmp3.music.hhgj.Audio475737.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean doAutoPlay = Audio475737.this.audioService != null && (Audio475737.this.audioService.getPlaylist() == null || Audio475737.this.audioService.getPlaylist().isSamePlaylist(Audio475737.this.playlist));

                final Playlist.RepeatMode repeatModePreference = Audio475737.this.getRepeatModePreference();
                final Playlist.ShuffleMode shuffleModePreference = Audio475737.this.getShuffleModePreference();

                final Playlist expandedPlaylist = Audio475737_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Audio475737.this.playlist = expandedPlaylist;
                    Audio475737.this.playlist.repeatMode = repeatModePreference;
                    Audio475737.this.playlist.shuffleMode = shuffleModePreference;

                    Audio475737.this.syncServicePlaylist(Audio475737.this.playlist);

                    Audio475737.this.refreshPlaylistList();

                    Audio475737.this.updateShuffleIndicator(Audio475737.this.getShuffleModePreference());
                    Audio475737.this.updateRepeatIndicator(Audio475737.this.getRepeatModePreference());

                    if (doAutoPlay) {
                        Audio475737.this.audioService.setPlaylist(Audio475737.this.playlist);
                        Audio475737.this.audioService.startPosition = 0;
                    }
                }

                // The spinner stops even when no expanded playlist was available.
                Audio475737.this.stopRefreshSpinner();
            } else if ("com.galmebex.eungeung.newmp3.music.hhgj.Audio475737.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Empty
            } else if ("com.galmebex.eungeung.newmp3.music.hhgj.Audio475737.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusExtra = intent.getStringExtra("com.galmebex.eungeung.newmp3.music.hhgj.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    // Only an expansion error stops the spinner here; loading and saving errors
                    // are ignored.
                    switch (status) {
                        case ERROR_EXPANDING: {
                            Audio475737.this.stopRefreshSpinner();
                            break;
                        }

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Mirrors player broadcasts into the controls, but returns at once unless the service plays
     * this activity's playlist, so playback of another screen's playlist never changes this bar.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if (!Audio475737.this.isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.galmebex.eungeung.newmp3.music.hhgj.broadcast.STATE_CHANGED".equals(action)) {
                final String stateExtra = intent.getStringExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.STATE");

                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateExtra);
                switch (state) {
                    // Preparing already shows the pause button, blinks the time and puts the bar
                    // and elapsed text at zero, with the title taken from the service.
                    case Preparing: {
                        if (Audio475737.this.audioService != null) {
                            final String title = Audio475737.this.audioService.getNowPlayingText();
                            Audio475737.this.setTrackTitleText(title);
                        }

                        Audio475737.this.updatePlayPauseButtons(true);
                        Audio475737.this.startTimeBlink();

                        if (Audio475737.this.seekBar != null) {
                            Audio475737.this.seekBar.setProgress(0);
                        }
                        Audio475737.this.setCurrentTimeText("0:00");
                        break;
                    }

                    case Playing: {
                        // Playing runs a full refresh, which sets the bar's range and schedules
                        // the one-second progress updates.
                        Audio475737.this.refreshPlayerControls();

                        Audio475737.this.updatePlayPauseButtons(true);
                        Audio475737.this.startTimeBlink();
                        break;
                    }

                    case Paused: {
                        // Paused shows the play button and leaves the elapsed time visible without
                        // blinking.
                        Audio475737.this.updatePlayPauseButtons(false);

                        if (Audio475737.this.timeBlinker != null) {
                            Audio475737.this.timeBlinker.stop();
                            Audio475737.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }

                    case Stopped: {
                        // Stopped zeroes the bar, shows play, blinks the time and blanks the
                        // title, unless the title already shows no_track.
                        Audio475737.this.resetSeekBar();

                        Audio475737.this.updatePlayPauseButtons(false);
                        Audio475737.this.startTimeBlink();

                        if (Audio475737.this.statusText != null && !Audio475737.this.statusText.equals(Audio475737.this.getString(R.string.no_track))) {
                            Audio475737.this.setTrackTitleText("");
                        }
                        break;
                    }

                    default:
                        break;
                }

                // Every state change redraws the rows so the current-track marking follows the
                // player.
                final RecyclerView.Adapter adapter = Audio475737.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.galmebex.eungeung.newmp3.music.hhgj.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio475737.this.seekBar != null) {
                    // The position extra defaults to 0 when missing and goes straight into the bar
                    // and the elapsed text.
                    final int seekPosition = intent.getIntExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.SEEK_POSITION", 0);
                    Audio475737.this.seekBar.setProgress(seekPosition);

                    final String positionString = formatTime(seekPosition);
                    Audio475737.this.setCurrentTimeText(positionString);
                }
            } else if ("com.galmebex.eungeung.newmp3.music.hhgj.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes no_track. A non-empty text that arrives while the
                // player is Stopped becomes blank unless no_track is already showing, matching
                // what the Stopped state leaves on screen.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = Audio475737.this.getString(R.string.no_track);
                } else {
                    if (Audio475737.this.audioService != null) {
                        final AudioService.PlaybackState state = Audio475737.this.audioService.getState();
                        if (state == AudioService.PlaybackState.Stopped) {
                            if (Audio475737.this.statusText != null && !Audio475737.this.statusText.equals(Audio475737.this.getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                }
                Audio475737.this.setTrackTitleText(nowPlayingText);
            } else if ("com.galmebex.eungeung.newmp3.music.hhgj.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.galmebex.eungeung.newmp3.music.hhgj.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.ERROR_MESSAGE");
                // A missing message leaves the current title; otherwise the error text replaces
                // it.
                if (errorMessage != null) {
                    Audio475737.this.setTrackTitleText(errorMessage);
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    private static final String SHARED_PREFS_NAME = "com.galmebex.eungeung.newmp3.music.hhgj.AudioActivity";
    /**
     * The preference keys under which setShuffleMode and setRepeatMode store the enum names that
     * getShuffleModePreference and getRepeatModePreference read back with valueOf.
     */
    private static final String TAG_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String TAG_REPEAT_MODE = "REPEAT_MODE";
    private LocalBroadcastManager localBroadcastManager;
    /**
     * These three flags gate both the context-menu entries and their handling in
     * onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    /**
     * Replaced in onStart by the stored player-type preference.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Builds share text for one item. A non-empty title gets a bracket made of the non-empty
     * album, artist and year parts, comma-separated in that order, then a space and the URI when
     * the item has a shareable URL; a blank title uses the URI alone. The result is always wrapped
     * in the listening_to string, even when it is empty. Example: title "Song", album "LP", no
     * artist, year "1999" gives "Song (LP, 1999)".
     */
    private String describeTrack(final AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;

                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            title += artist;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                title += year;
                            }
                        }
                    }
                    title += ")";
                }

                result = title;
                if (item.hasShareableUrl()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += item.uri;
                }
            } else {
                final String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    // The title is blank so use the URI instead
                    result = item.uri;
                }
            }
        }

        result =  this.getString(R.string.listening_to, result);
        return result;
    }

    /**
     * Reconciles the cache service's records for every playlist track with the files on disk and,
     * when a player service is bound, with its playback state, off the UI thread; onPostExecute
     * redraws the rows only when a record changed. The activity field must be set before execute,
     * and onStop cancels the task.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio475737 activity;

        @Override
        protected final Object doInBackground(final Object[] params) {
            final Playlist playlist = this.activity.playlist;
            boolean changed = false;

            if (playlist != null && this.activity.audioCacheService != null) {
                final boolean cachingEnabled = CacheSettings.isEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (this.activity.audioService != null) {
                    // For another playlist AudioItem.empty() is used as the current item, and
                    // isCurrentPlaylist also stays false, so no row is marked as playing in the
                    // per-track check below.
                    final boolean isCurrentPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    final AudioItem currentItem;
                    if (isCurrentPlaylist) {
                        currentItem = this.activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    final int count = this.activity.playlist.size();
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean trackIsCurrent = item.matches(currentItem);

                            if (this.activity.audioCacheService.isTracked(uri)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getStatus(uri);
                                // A record marked downloaded whose file is gone, or with caching
                                // turned off, loses its downloaded mark; a record in DOWNLOADED
                                // state without that mark gets the mark back when the file exists
                                // and falls to NONE otherwise.
                                if (cacheItem.downloaded) {
                                    // The cache item has a file - make sure it still exists
                                    if (!(cachingEnabled && this.activity.cacheFileExists(cacheItem.filePath))) {
                                        this.activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && this.activity.cacheFileExists(cacheItem.filePath)) {
                                        this.activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                final CacheItem.CacheState state = cacheItem.state;
                                // With autoDownload on, QUEUED entries are started, for cacheable
                                // non-live items only.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.startDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !trackIsCurrent)) {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current track gets STREAMING or PLAYING while playing,
                            // according to isStreaming, and PAUSED while paused; any other state
                            // leaves its record as it is.
                            if (isCurrentPlaylist && trackIsCurrent) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player service only the file checks run; an intact downloaded file
                    // and any record not in DOWNLOADED state are skipped with continue, so changed
                    // turns true only when a record was actually fixed.
                    final int count = this.activity.playlist.size();
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;

                            if (this.activity.audioCacheService.isTracked(uri)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getStatus(uri);
                                if (cacheItem.downloaded) {
                                    // The cache item has a file - make sure it still exists
                                    if (cachingEnabled && this.activity.cacheFileExists(cacheItem.filePath)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingEnabled && this.activity.cacheFileExists(cacheItem.filePath)) {
                                        this.activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            // The result is boxed because the raw AsyncTask passes it to onPostExecute as an
            // Object.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(final Object result) {

            final Boolean changed = (Boolean) result;
            // Nothing is redrawn after a cancel or when no record changed.
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
