/*
 * Activity that lists the tracks of one playlist and controls their playback through a bound
 * AudioService, with a bound AudioCacheService for downloads and a playlist manager service that
 * loads, expands and saves the playlist as "Audio475721_playlist.json". onStart binds both
 * services and registers the local broadcast receivers, and onStop unbinds and unregisters them,
 * so service references and receivers are live only between those two calls. When the playback
 * service connects, the activity's playlist and the service's playlist are reconciled and any
 * pending auto-play request is started. Shuffle and repeat modes are persisted in shared
 * preferences and pushed to both playlists. A per-row context menu leads through permission
 * prompts to setting ringtones, controls downloads, and opens a track info dialog that background
 * metadata tasks fill in.
 */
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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
 * Acts as the click listener for the player buttons and as the adapter's row-click and row-menu
 * listener, so PlaylistAdapter calls back into onItemClick and onCreateItemMenu.
 */
public class Audio475721 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemMenuListener
{
	// States
	int themeColor = -1;

	/**
	 * Static, so one checker instance serves all instances of this activity; isParentReachable
	 * asks it with the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker ();
	/**
	 * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * True when Playlist.isExpandable finds expandable entries in the track resource arrays. It
	 * decides whether onStop saves the playlist and whether onRestart reloads or expands it, and
	 * it survives recreation through the "PlaylistIsExpandable" key.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to start track 0 once both the playlist and the service exist; onServiceConnected
	 * and refreshList consume it and reset it to false, and onCreate clears it on every creation.
	 */
	private boolean pendingAutoPlay;
	/**
	 * True between onServiceConnected and either onServiceDisconnected or onStop; playTrack checks
	 * it to choose between refreshing the UI and binding again.
	 */
	private boolean serviceBound = false;
	/**
	 * Marks that bindService has already been called for playbackConnection, possibly before the
	 * connection arrives, so onStart does not bind a second time; onStop resets it together with
	 * serviceBound.
	 */
	private boolean serviceStarted = false;
	/**
	 * Read and then flipped by the blink runnable; it is not reset by stopTimeBlink, so the phase
	 * of the next blink depends on where the last one stopped.
	 */
	private boolean timeVisible = false;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Context menu action (1 ringtone, 2 notification sound, 3 alarm) kept while a permission
	 * dialog or the system settings screen is open; -1 means nothing is pending. It is reset on
	 * cancel, refusal and after a permission result.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Row index paired with pendingRequestCode, with the same -1 meaning and the same reset
	 * points; onRequestPermissionsResult passes it to setRingtoneType.
	 */
	private int pendingTrackIndex = -1;
	/**
	 * Tint for enabled controls and the active shuffle/repeat state; applyTheme replaces it from
	 * the toolbar theme or from the swatch control color.
	 */
	private int activeColor = 0xdfffffff;
	/**
	 * Tint for the inactive shuffle and repeat states; applyTheme sets it to activeColor first and
	 * then to the theme's secondary text color when a toolbar theme attribute exists.
	 */
	private int inactiveColor = 0xdfffffff;

	// Interaction settings
	private boolean ringtoneEnabled = true;
	/**
	 * Gates the notification-sound menu entry in onCreateItemMenu and the matching action in
	 * onContextItemSelected; ringtoneEnabled, alarmEnabled and shareEnabled do the same for their
	 * entries.
	 */
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	/**
	 * When false, onCreateOptionsMenu removes the share action from the toolbar menu instead of
	 * pinning it.
	 */
	private boolean shareMenuVisible = true;
	private static boolean enabled = true;

	// Action bar (handled by parent)
	private MenuItem refreshItem;
	/**
	 * True when a refresh animation was asked for before the refresh menu item existed;
	 * onCreateOptionsMenu then starts it. Saved and restored as "StartProgressWhenActionReady".
	 */
	private boolean refreshAnimating;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist is
	 * expandable and restored from "NeedRefreshAction".
	 */
	private boolean needRefresh;
	/**
	 * One Toast reused by showToast, so a new status message replaces the text of the one on
	 * screen instead of queueing another toast.
	 */
	private Toast toast = null;

	// Toolbar/colored controls
	private int toolbarColor;

	// Playlist and playlist view
	protected RecyclerView recyclerView;
	/**
	 * Used by savePlaybackState to read the first fully visible row and by refreshList to scroll
	 * back to it.
	 */
	protected LinearLayoutManager layoutManager;
	/**
	 * The activity's playlist; null until built from resources in onCreate or delivered by the
	 * playlist manager. onServiceConnected may swap it for the service's own instance when both
	 * describe the same playlist, after which the two share one object.
	 */
	private Playlist playlist;

	// Music controls
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	/**
	 * Last text passed to setTrackTitle. refreshPlayerUi and the receiver compare it with the
	 * no_track string to decide whether to overwrite it, and it is saved as "StatusText".
	 */
	private String statusText;

	// Track to play once the service is connected
	private int autoPlayTrack = -1;

	// Service connections
	private AudioService audioService;
	/**
	 * Connection for AudioService; the binder is a ServiceBinder whose serviceReference yields the
	 * service instance.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection ()
	{
		// Runs when the bind from onStart or playTrack completes. It refreshes the controls first,
		// then reconciles playlists, then starts any requested track, and finally redraws the
		// shuffle and repeat indicators from the stored modes.
		@Override
		public void onServiceConnected (ComponentName className, IBinder service)
		{
			// Initialize service-related references
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get ();
			// Set before refreshPlayerUi so a later playTrack sees the service as bound and
			// refreshes instead of binding again.
			serviceBound = true;

			// Update player controls and blink the time while paused
			refreshPlayerUi ();
			// A paused service is shown by blinking the time view, but only when the paused
			// playlist is this activity's.
			if (audioService != null && isPlayingThisPlaylist ())
			{
				AudioService.PlaybackState state = audioService.getState ();
				if (state == AudioService.PlaybackState.Paused)
				{
					if (blinkController != null)
					{
						blinkController.start ();
					}
				}
			}

			// Synchronize the activity's playlist with the service's playlist
			boolean replaceServicePlaylist = false;
			// Three cases: a null or empty service playlist gets the activity's playlist; a
			// matching one is adopted by the activity; a different non-empty one is left alone, so
			// another activity's playback keeps going and replaceServicePlaylist stays false.
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist ();
				if (servicePlaylist == null || servicePlaylist.size () == 0)
				{
					// Service playlist is invalid; use the activity's playlist
					replaceServicePlaylist = true;
				}
				else if (playlist.isSamePlaylist (servicePlaylist))
				{
					// Service playlist matches the activity's playlist; use the service's playlist
					replaceServicePlaylist = false;
					// Adopting the service's instance keeps the current index and player state the
					// service already holds, and the adapter is pointed at the same object so rows
					// show that state.
					playlist = servicePlaylist;
					// The same pair of resets, startPosition 0 and resumeOnPrepare false, is
					// applied in playTrack and in the pause, stop and restart menu actions
					// whenever this activity hands over or controls a track.
					audioService.startPosition = 0;
					audioService.setResumeOnPrepare (false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter ();
					if (adapter != null)
					{
						adapter.setPlaylist (servicePlaylist);
					}
				}

				if (replaceServicePlaylist)
				{
					// Set service's playlist to activity's playlist
					audioService.setPlaylist (playlist);
					audioService.startPosition = 0;
					audioService.setResumeOnPrepare (false);
				}

				// A specific track from the launching intent wins over the generic pendingAutoPlay
				// request; both are cleared so refreshList cannot start the same request a second
				// time.
				if (autoPlayTrack >= 0)
				{
					// Play selected track
					playTrack (autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				}
				else if (pendingAutoPlay)
				{
					// Start playing first track
					playTrack (0);
					pendingAutoPlay = false;
				}
			}

			// Update shuffle/repeat buttons
			updateShuffleIndicator (getShuffleMode ());
			updateRepeatIndicator (getRepeatMode ());
		}

		@Override
		public void onServiceDisconnected (ComponentName className)
		{
			// Only the flag is cleared: audioService keeps its last reference and serviceStarted
			// stays true, so onStart does not bind again until onStop has reset both flags.
			serviceBound = false;
		}
	};
	/**
	 * True between the cache service connecting and onStop or a disconnect.
	 */
	private boolean cacheBound;
	/**
	 * Bound AudioCacheService; several menu actions fall back to sending intents to the service
	 * when this is null.
	 */
	private AudioCacheService audioCacheService;
	private ServiceConnection cacheConnection = new ServiceConnection ()
	{
		// Each connection starts a fresh PlaybackCacheTask, so the download status of the list is
		// rechecked on every onStart once the cache service is reachable.
		@Override
		public void onServiceConnected (ComponentName componentName, IBinder service)
		{
			// Initialize service-related references
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get ();
			cacheBound = true;

			audioCacheService.selectFile ("audio_cache.dat");
			audioCacheService.scheduleMerge ("Audio475721_cache.dat");
			// owner must be set before execute because doInBackground reads the playlist and both
			// services through it.
			cacheTask = new PlaybackCacheTask ();
			cacheTask.owner = Audio475721.this;
			cacheTask.execute ();
		}

		@Override
		public void onServiceDisconnected (ComponentName componentName)
		{
			// Clear service reference
			cacheBound = false;

			// audioCacheService itself is not cleared here; onStop clears it after unbinding.
			cachePlaybackTask = null;
		}
	};
	/**
	 * The running status check; onStop cancels it with interrupt and drops the reference.
	 */
	private PlaybackCacheTask cacheTask;
	private AudioCacheServiceReceiver cacheReceiver;

	// Event receivers
	private AudioServiceReceiver audioReceiver;
	/**
	 * Receivers are created and registered with the local broadcast manager in onStart and
	 * unregistered and nulled in onStop; the null checks in onStart keep a receiver from being
	 * registered twice.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;

	// Playback controllers
	private BlinkController blinkController = new BlinkController (new Runnable ()
	{
		@Override
		public void run ()
		{
			// Each tick flips the current time view between visible and invisible. stopTimeBlink
			// forces it visible again.
			if (currentTimeView != null)
			{
				// Trace from timeVisible false: the first tick sets INVISIBLE and flips it to
				// true, the next tick sets VISIBLE and flips it back, giving an on/off blink at
				// the controller's tick rate.
				currentTimeView.setVisibility (timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});
	private CachePlaybackTask cachePlaybackTask;

	// Posts dialog updates to the UI thread
	private final Handler handler = new Handler ();

	// Track info dialog
	boolean showingTrackInfo;
	/**
	 * Root of the track info dialog, inflated in onCreateDialog for id 2 and searched by
	 * onPrepareDialog and onSaveInstanceState.
	 */
	private View trackInfoView;
	/**
	 * trackInfoTitle through trackInfoDescription hold the text of dialog 2; they are filled
	 * before showDialog (2) and kept in the instance state so a recreated dialog shows the same
	 * text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the description, read from the live dialog in onSaveInstanceState and
	 * applied by a posted scrollTo in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Track whose info is being loaded. It is set before showDialog (3), read in onPrepareDialog
	 * for id 3, cleared when a load finishes or fails, and saved as "GettingTrackInfo" so a load
	 * in flight restarts after recreation.
	 */
	AudioItem pendingTrack;
	/**
	 * Running metadata task, kept so the progress dialog's cancel listener and onDestroy can
	 * cancel it.
	 */
	InfoLoadTask trackInfoTask;
	/**
	 * URI of the last live stream whose metadata lookup reported a failure; hasNewStatusHtml skips
	 * the lookup for that URI. volatile makes a write from a listener callback visible to the
	 * thread that later reads it.
	 */
	volatile String lastBadHtml;

	/**
	 * Display rotation captured at the end of onCreate.
	 */
	private int displayRotation = -1;

	// Updates the seek bar and time while playing
	private Runnable progressRunnable = new Runnable ()
	{
		// Started by refreshPlayerUi while a track plays. A position of -1 from the service is
		// shown as "0:00".
		@Override
		public void run ()
		{
			// Get current playback position
			int position;
			if (audioService == null)
				return;

			if (seekBar != null)
			{
				position = audioService.getCurrentPosition ();
				if (position != -1)
				{
					seekBar.setProgress (position);
					setCurrentTimeText (TimeFormat.format (position));
				}
				else
				{
					seekBar.setProgress (position);
					setCurrentTimeText ("0:00");
				}

				// The runnable reposts itself after 1000 ms while the service reports playing;
				// once playback stops the chain ends until refreshPlayerUi posts it again.
				if (audioService.isPlaying ())
					seekBar.postDelayed (progressRunnable, 1000);
			}
		}
	};

	// Shows the play or pause button
	private void updatePlayPauseButtons (boolean showPause)
	{
		// Update buttons
		showPause = showPause && isPlayingThisPlaylist ();
		// showPause has already been forced to false unless this activity's playlist is the
		// service's, so playback of another playlist shows the play button here. Button references
		// are looked up lazily because they live in the ViewStub-inflated controls.
		if (playButton == null)
		{
			playButton = findViewById (R.id.play);
		}
		if (playButton != null)
		{
			// One button is shown and the other set GONE, so the visible one takes the shared
			// slot.
			if (showPause)
			{
				playButton.setVisibility (View.GONE);
			}
			else
			{
				playButton.setVisibility (View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = findViewById (R.id.pause);
		}
		if (pauseButton != null)
		{
			if (showPause)
			{
				pauseButton.setVisibility (View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility (View.GONE);
			}
		}
	}

	/**
	 * True for a non-null URI that differs from the last failed one; a null URI gives false, so
	 * onPrepareDialog shows the dialog with empty metadata and no lookup.
	 */
	private boolean hasNewStatusHtml (String url)
	{
		return url != null && !url.equals (lastBadHtml);
	}

	// Populate dialog content and display it
	void showTrackInfo (final AudioItem item, final StreamMetadata metadata)
	{
		// Populate dialog; clear references to task and pending item
		trackInfoTask = null;
		// The task and pending item are cleared on the calling thread, while the dialog work is
		// posted to handler, which was created with the activity and so runs the runnable on the
		// main thread.
		pendingTrack = null;
		if (handler != null)
		{
			handler.post (new Runnable ()
			{
				@Override
				public void run ()
				{
					// Close progress dialog
					removeDialog(3);
					// Null metadata, or the object returned by StreamMetadata.empty () (compared
					// by identity), gives the title alone and no stream status block.
					String shoutcastInfo = "";
					if (metadata != null && metadata != StreamMetadata.empty ())
					{
						trackInfoTitle = item.title;
						String lineSep = System.getProperty ("line.separator");
						// With title "Radio" and now-playing "Song" the title becomes "Radio", two
						// line separators, then "Song"; an empty now-playing text leaves the title
						// unchanged.
						if (metadata.getNowPlaying ().length () > 0)
						{
							trackInfoTitle += lineSep + lineSep + metadata.getNowPlaying ();
						}

						// Create stream metadata description
						shoutcastInfo =
								getString (metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string
										.metadata_status_offline) + lineSep +
										getString (R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSep +
										getString (R.string.metadata_peak_listeners, metadata.peakListeners) + lineSep +
										getString (R.string.metadata_max_listeners, metadata.maxListeners) + lineSep +
										getString (R.string.metadata_bitrate, metadata.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
					}
					// Holds the five-line status block built above (online or offline, listeners,
					// peak, max, bitrate) or "" without metadata; onPrepareDialog hides that
					// section when it is empty.
					trackInfoShoutcast = shoutcastInfo;
					// Artist, album and year are blanked so onPrepareDialog hides those sections
					// for live streams.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					// Show dialog
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// Managed dialog id 2; onCreateDialog builds it on first use and
					// onPrepareDialog fills it from the trackInfo fields on every show.
					showDialog (2);
				}
			});
		}
	}

	// Build the "listening to" text for a track
	private String describeTrack (AudioItem item)
	{
		// Builds the share text. Traces: title "T", album "A", year "Y", no artist gives "T (A,
		// Y)"; artist "R" alone gives "T (R)"; no details gives "T". A shareable item then gets a
		// space and its URI appended.
		String listeningTo = "";
		if (item != null)
		{
			String trackName = item.title;
			if (trackName != null && trackName.length () > 0)
			{
				// Get detail components
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length () > 0;
				boolean hasArtist = artist != null && artist.length () > 0;
				boolean hasYear = year != null && year.length () > 0;
				// Details are joined with ", " in the fixed order album, artist, year, and the
				// parentheses are added only when at least one detail is non-empty.
				if (hasAlbum || hasArtist || hasYear)
				{
					// Include details
					listeningTo = trackName + " (";
					if (hasAlbum)
					{
						listeningTo += album;
						if (hasArtist)
						{
							listeningTo += ", " + artist;
						}
						if (hasYear)
						{
							listeningTo += ", " + year;
						}
					}
					else
					{
						if (hasArtist)
						{
							listeningTo += artist;
							if (hasYear)
							{
								listeningTo += ", " + year;
							}
						}
						else
						{
							if (hasYear)
							{
								listeningTo += year;
							}
						}
					}
					listeningTo += ")";
				}
				else
				{
					listeningTo = trackName;
				}

				// Append track link
				if (item.hasShareableUrl ())
				{
					if (listeningTo.length () > 0)
					{
						listeningTo += " ";
					}
					listeningTo += item.uri;
				}
			}
			else
			{
				// Without a title the raw URI is used even when hasShareableUrl is false; a null
				// or empty URI leaves the text "".
				String uri = item.uri;
				if (uri != null && uri.length () > 0)
				{
					listeningTo = item.uri;
				}
			}
		}

		// The text, possibly "", is always wrapped in the listening_to resource, so the returned
		// string carries that resource's wording even for a null item.
		String listening = getString (R.string.listening_to, listeningTo);
		return listening;
	}

	// Playlists
	private SharedPreferences getPrefs ()
	{
		// Named preference file holding "REPEAT_MODE" and "PLAYLIST_MODE"; savePlaybackState and
		// refreshList use the separate per-activity file from getPreferences.
		return getSharedPreferences ("com.galmebex.eungeung.newmp3.music.hhgj.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * @brief Loads a playlist from a playlist manager instance
	 * @param maxAgeMillis The max age of the source data
	 */
	private void loadPlaylist (long maxAgeMillis)
	{
		// Asks the playlist manager to load the saved JSON file no older than maxAgeMillis. The
		// answer arrives as PLAYLIST_LOADED, which installs the playlist, or PLAYLIST_NOT_LOADED,
		// which falls back to expandPlaylist.
		Intent intent =
				new Intent ("com.galmebex.eungeung.newmp3.music.hhgj.Audio475721.PlaylistManager.action.LOAD", null, this, Audio475721_PlaylistManager.class);
		intent.putExtra ("com.galmebex.eungeung.newmp3.music.hhgj.PlaylistManager.extra.FILENAME", "Audio475721_playlist.json");
		intent.putExtra ("com.galmebex.eungeung.newmp3.music.hhgj.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService (intent);
	}

	// Get repeat mode
	// Precondition: @c playlist is either null or valid
	private Playlist.RepeatMode getRepeatMode ()
	{
		// Reads "REPEAT_MODE" with OFF as default; valueOf throws IllegalArgumentException for a
		// stored name that is not a RepeatMode constant. The playlist and service fallbacks apply
		// when getPrefs returns null.
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs ();
		if (prefs != null)
		{
			mode = Playlist.RepeatMode.valueOf (prefs.getString ("REPEAT_MODE", Playlist.RepeatMode.OFF.name ()));
		}
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.repeatMode;
			}
			else
			{
				if (audioService != null)
				{
					mode = audioService.getRepeatMode ();
				}
				else
				{
					mode = Playlist.RepeatMode.OFF;
				}
			}
		}
		return mode;
	}

	private void updateRepeatIndicator (Playlist.RepeatMode mode)
	{
		// Update button visuals
		ImageView view = findViewById (R.id.indicator_repeat);
		if (view != null)
		{
			switch (mode)
			{
				case OFF:
				{
					view.setImageDrawable (getResources ().getDrawable (R.drawable.ic_repeat_black_24dp));
					view.setColorFilter (inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				// The second setColorFilter replaces the first, so the icon ends up tinted with
				// activeColor in SRC_IN mode.
				case ALL_TRACKS:
				{
					view.setImageDrawable (getResources ().getDrawable (R.drawable.ic_repeat_black_24dp));
					view.setColorFilter (ThemeUtils.getAttrColor (Audio475721.this, R.attr.colorPrimary));
					view.setColorFilter (activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				// ONE_TRACK swaps in the repeat-one icon; the other cases set the plain repeat
				// icon back, so leaving ONE_TRACK restores it.
				case ONE_TRACK:
				{
					view.setImageDrawable (getResources ().getDrawable (R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter (activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				default:
				{
					view.setImageDrawable (getResources ().getDrawable (R.drawable.ic_repeat_black_24dp));
					view.setColorFilter (inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}

		}
	}

	/**
	 * Order is service, activity playlist, indicator, preferences, toast. commit writes
	 * synchronously, so getRepeatMode right after this call already returns the new mode. A null
	 * or empty message, as passed from the options menu, shows no toast.
	 */
	private void setRepeatMode (Playlist.RepeatMode mode, String statusMessage)
	{
		// Apply repeat mode
		if (audioService != null)
		{
			audioService.setRepeatMode (mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		// Update button visuals
		updateRepeatIndicator (mode);

		// Save setting
		SharedPreferences prefs = getPrefs ();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit ();
			if (editor != null)
			{
				editor.putString ("REPEAT_MODE", mode.name ());
				editor.commit ();
			}
		}

		// Display status
		if (statusMessage != null && statusMessage.length () > 0)
		{
			showToast (statusMessage);
		}
	}

	// Shuffle playlist mode support
	private Playlist.ShuffleMode getShuffleMode ()
	{
		// Reads "PLAYLIST_MODE" with SEQUENTIAL as default; like getRepeatMode, an unknown stored
		// name makes valueOf throw, and the fallbacks apply when getPrefs returns null.
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs ();
		if (prefs != null)
		{
			mode = Playlist.ShuffleMode.valueOf (prefs.getString ("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL
					.name ()));
		}
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else
			{
				if (audioService != null)
				{
					mode = audioService.getShuffleMode ();
				}
				else
				{
					mode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return mode;
	}

	private void updateShuffleIndicator (Playlist.ShuffleMode mode)
	{
		// Update button visuals
		ImageButton button = findViewById (R.id.indicator_shuffle);
		if (button != null)
		{
			switch (mode)
			{
				case SEQUENTIAL:
				{
					button.setImageDrawable (getResources ().getDrawable (R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter (inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				// SHUFFLE keeps the current drawable and changes only the tint to activeColor.
				case SHUFFLE:
				{
					button.setColorFilter (activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				default:
				{
					button.setImageDrawable (getResources ().getDrawable (R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter (inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Switching to SHUFFLE reorders the activity's playlist; switching to SEQUENTIAL only changes
	 * the mode field and reorders nothing here.
	 */
	private void setShuffleMode (Playlist.ShuffleMode mode, String statusMessage)
	{
		// Apply shuffle mode
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle ();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist ();
		}
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				// The service playlist is shuffled as well unless hasSameOrder reports it already
				// matches the activity's freshly shuffled order, which is the case the check uses
				// to avoid a second, different shuffle.
				if ((playlist == null) || !servicePlaylist.hasSameOrder (playlist))
				{
					servicePlaylist.shuffle ();
				}
			}
		}

		// Update button visuals
		updateShuffleIndicator (mode);

		// Save mode for next launch
		SharedPreferences prefs = getPrefs ();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit ();
			if (editor != null)
			{
				editor.putString ("PLAYLIST_MODE", mode.name ());
				editor.commit ();
			}
		}

		// Display status
		if (statusMessage != null && statusMessage.length () > 0)
		{
			showToast (statusMessage);
		}
	}

	// Save list position and player state
	private void savePlaybackState ()
	{
		// Nothing is saved before onCreate has created the layout manager.
		if (layoutManager == null)
			return;

		// Determine first visible item
		int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition ();
		// NO_POSITION means no row is completely visible. 0 is stored instead, so refreshList
		// scrolls to the top.
		if (firstIndex == RecyclerView.NO_POSITION)
		{
			firstIndex = 0;
		}

		// Save position and player state
		SharedPreferences preferences = getPreferences (Context.MODE_PRIVATE);
		// getPreferences is private to this activity. "listIndex" is read back by refreshList,
		// while "playerState" and "currentTrack" are stored only when a playlist exists.
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit ();
			if (editor != null)
			{
				editor.putInt ("listIndex", firstIndex);
				if (playlist != null)
				{
					editor.putString ("playerState", playlist.playerState.name ());
					editor.putInt ("currentTrack", playlist.getCurrentIndex ());
				}
				editor.commit ();
			}
		}
	}

	/**
	 * Gate used throughout: UI updates, broadcasts and seeking act only when the service exists
	 * and holds a playlist that isSamePlaylist matches with this activity's.
	 */
	private boolean isPlayingThisPlaylist ()
	{
		return (audioService != null &&
				playlist != null &&
				playlist.isSamePlaylist (audioService.getPlaylist ()));
	}

	/**
	 * Below API 23 writing system settings needs no runtime grant, so true is returned; from API
	 * 23 Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings ()
	{
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWrite = Settings.System.canWrite (this);
		}
		return canWrite;
	}

	/**
	 * A null TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as absent.
	 * The answer hides the ringtone entry and blocks setting a ringtone.
	 */
	private boolean hasTelephony ()
	{
		TelephonyManager manager = (TelephonyManager) getSystemService (TELEPHONY_SERVICE);
		if (manager == null || (manager.getPhoneType () != TelephonyManager.PHONE_TYPE_NONE))
		{
			return true;
		}

		return false;
	}

	/**
	 * Identifies this screen to the base class for analytics as type "Audio" with the localized
	 * activity title.
	 */
	protected String getActivityTypeForAnalytics ()
	{
		return "Audio";
	}

	protected String getActivityTitleForAnalytics ()
	{
		return getString (R.string.Audio475721_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor ()
	{
		return false;
	}

	/**
	 * Candidate parent activity class names come from the activity_000_classes string array.
	 */
	@Override
	public String[] getParentClassNamesArray ()
	{
		return getResources ().getStringArray (R.array.activity_000_classes);
	}

	protected boolean isDetailActivity ()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable ()
	{
		return parentChecker.isReachable (this, "material");
	}

	protected void setContentView ()
	{
		setContentView (R.layout.audio_main);
	}

	protected boolean isToolbarEnabled ()
	{
		return true;
	}

	// Shows or hides refresh animation in toolbar
	private void startRefreshAnimation ()
	{
		// With no refresh item yet, the request is recorded in refreshAnimating so
		// onCreateOptionsMenu can start the spinner once the item exists; with the item, the
		// spinner starts now and the flag is cleared.
		boolean deferAnimation = true;
		if (refreshItem != null)
		{
			MenuItemCompat.setActionView (refreshItem, R.layout.refresh_progress);
			deferAnimation = false;
		}
		refreshAnimating = deferAnimation;
	}

	/**
	 * Removes the spinner action view and clears any deferred request.
	 */
	private void stopRefreshAnimation ()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.setActionView (refreshItem, null);
		}
		refreshAnimating = false;
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the four track resource arrays and
	 * save it afterwards. The config playlist is handed over through the static setCurrentPlaylist
	 * before startService, so it is in place when the service reads it; the result comes back as
	 * PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist ()
	{
		// Start expanding playlist
		Intent intent =
				new Intent ("com.galmebex.eungeung.newmp3.music.hhgj.Audio475721.PlaylistManager.action.EXPAND", null, getApplicationContext (),
						Audio475721_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder (this);
		builder.path = "Audio475721/playlist_906139_702461_475721";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode ();
		builder.repeatMode = getRepeatMode ();
		builder.ownerClassName = getClass ().getName ();
		Playlist configPlaylist = builder.build ();
		Audio475721_PlaylistManager.setCurrentPlaylist (configPlaylist);
		intent.putExtra ("com.galmebex.eungeung.newmp3.music.hhgj.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio475721_track_files);
		intent.putExtra ("com.galmebex.eungeung.newmp3.music.hhgj.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio475721_track_titles);
		intent.putExtra ("com.galmebex.eungeung.newmp3.music.hhgj.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio475721_track_descriptions);
		intent.putExtra ("com.galmebex.eungeung.newmp3.music.hhgj.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio475721_track_types);
		intent.putExtra ("com.galmebex.eungeung.newmp3.music.hhgj.PlaylistManager.extra.FILENAME", "Audio475721_playlist.json");
		intent.putExtra ("com.galmebex.eungeung.newmp3.music.hhgj.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService (intent);

		// The spinner stops when PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives, or in
		// onStop.
		startRefreshAnimation ();
	}

	/**
	 * The first call creates the adapter; later calls swap the playlist into the existing one. The
	 * list then scrolls to the saved "listIndex", default 0.
	 */
	private void refreshList ()
	{
		// Set adapter and register for context menu clicks
		if (recyclerView == null)
		{
			return;
		}
		if (recyclerView.getAdapter () == null)
		{
			recyclerView.setAdapter (new PlaylistAdapter (this, this, this,
					playlist, R.layout.audio_list_row_audio475721));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter ();
			if (adapter != null)
			{
				adapter.setPlaylist (playlist);
			}
		}

		// Restore position and player state
		SharedPreferences preferences = getPreferences (Context.MODE_PRIVATE);
		if (preferences != null)
		{
			int firstIndex = preferences.getInt ("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition (firstIndex);
			}
		}

		// Start playback if requested
		if (playlist == null || audioService == null)
		{
			return;
		}
		// A requested track is played only when the service is stopped or paused on another
		// playlist, so this playlist's paused track is not restarted. The request is consumed
		// either way.
		if (autoPlayTrack >= 0)
		{
			boolean samePlaylist = playlist.isSamePlaylist (audioService.getPlaylist ());
			if (audioService.isStopped () || (audioService.isPaused () && !samePlaylist))
			{
				playTrack (autoPlayTrack);
			}
			autoPlayTrack = -1;
			pendingAutoPlay = false;
		}
		else if (pendingAutoPlay)
		{
			boolean samePlaylist = playlist.isSamePlaylist (audioService.getPlaylist ());
			if (audioService.isStopped () || (audioService.isPaused () && !samePlaylist))
			{
				playTrack (0);
			}
			pendingAutoPlay = false;
		}
	}

	// Media controls
	private void setTrackTitle (String title)
	{
		// statusText is updated even while the title view is missing, so the text can still be
		// saved and restored.
		statusText = title;
		if (trackTitleView == null)
		{
			// Initialize text view reference for next call
			trackTitleView = findViewById (R.id.track_title);
		}
		if (trackTitleView != null)
		{
			// Set text view
			trackTitleView.setText (title);
		}
	}

	// Update time views without getting references to TextViews each time
	private void setCurrentTimeText (String time)
	{
		if (currentTimeView == null)
		{
			// Initialize text view reference for next call
			currentTimeView = findViewById (R.id.time_current);
		}
		if (currentTimeView != null)
		{
			// Set text view
			currentTimeView.setText (time);
		}
	}

	private void setTotalTimeText (String time)
	{
		if (totalTimeView == null)
		{
			// Initialize text view reference for next call
			totalTimeView = findViewById (R.id.time_total);
		}
		if (totalTimeView != null)
		{
			// Set text view
			totalTimeView.setText (time);
		}
	}

	/**
	 * Does nothing until the time view has been looked up, so a blink that started before the view
	 * existed is not stopped here.
	 */
	private void stopTimeBlink ()
	{
		if ((blinkController != null) && (currentTimeView != null))
		{
			blinkController.stop ();
			currentTimeView.setVisibility (View.VISIBLE);
		}
	}

	/**
	 * @brief Play the selected track
	 * @param trackIndex The track index within the playlist
	 *
	 * Precondition: @c recyclerView is valid
	 */
	private void playTrack (int trackIndex)
	{
		// The index is set on the playlist before the adapter lookup, so it changes even when
		// there is no adapter and the method returns early.
		if (playlist != null)
		{
			playlist.setCurrentIndex (trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter ();
		AudioItem item = null;
		if (adapter != null)
		{
			item = adapter.getItem (trackIndex);
		}
		else
		{
			return;
		}
		if (item != null && audioService != null)
		{
			// The service is given this playlist before the play intent, so the TRACK_INDEX extra
			// refers to this activity's track order.
			audioService.setPlaylist (playlist);
			audioService.startPosition = 0;
			audioService.setResumeOnPrepare (false);
			String eventAction = audioService.getPlayAction ();
			Intent intent = new Intent (eventAction, null, this, audioService.getClass ());
			intent.putExtra ("com.galmebex.eungeung.newmp3.music.hhgj.extra.TRACK_INDEX", trackIndex);
			startService (intent);

			// Clearing the cached view makes refreshPlayerUi's title condition true, so the
			// now-playing text of the new track replaces the old title.
			trackTitleView = null;
			// When not yet bound, the refresh happens in onServiceConnected instead;
			// serviceStarted keeps onStart from binding a second time.
			if (!serviceBound)
			{
				serviceStarted = true;
				bindService (intent, playbackConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				refreshPlayerUi ();
			}
		}

	}

	// Initialize player UI with service data
	private void refreshPlayerUi ()
	{
		// Update player UI if previously created
		seekBar = findViewById (R.id.seekbar);
		if (seekBar == null)
		{
			return;
		}
		if (audioService != null && isPlayingThisPlaylist ())
		{
			seekBar.setEnabled (true);
			if (audioService.hasTrackLoaded ())
			{
				seekBar.setMax (audioService.getDuration ());

				// The now-playing text replaces the title only when the view was reset, no text is
				// stored, or the stored text is the no_track string, so error messages or other
				// titles are otherwise kept.
				if (trackTitleView == null || statusText == null || statusText.equals (getString (R.string.no_track)))
				{
					// Display the now playing text
					setTrackTitle (audioService.getNowPlayingText ());
				}

				String timeText;
				int position = audioService.getCurrentPosition ();
				if (position != -1)
				{
					seekBar.setProgress (position);
					timeText = TimeFormat.format (position);
				}
				else
				{
					seekBar.setProgress (0);
					timeText = "0:00";
				}
				setCurrentTimeText (timeText);

				int duration = audioService.getDuration ();
				if (duration != -1)
				{
					timeText = TimeFormat.format (duration);
				}
				else
				{
					timeText = "0:00";
				}
				setTotalTimeText (timeText);

				// This starts the progress chain; the runnable keeps rescheduling itself while
				// playback continues.
				if (audioService.isPlaying ())
				{
					// Playing
					seekBar.postDelayed (progressRunnable, 1000);
				}
			}
			else
			{
				seekBar.setProgress (0);
			}

			// The listener is set again on every refresh. fromUser filters out the programmatic
			// setProgress calls from the runnable and broadcasts, so only drags seek; without this
			// playlist in the service a drag only updates the time text.
			seekBar.setOnSeekBarChangeListener (new SeekBar.OnSeekBarChangeListener ()
			{
				@Override
				public void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser)
				{
					if (!fromUser || audioService == null)
					{
						// Only handle updates triggered by the user
						return;
					}
					if (isPlayingThisPlaylist ())
					{
						audioService.seekTo (progress);
					}
					String timeText = TimeFormat.format (progress);
					setCurrentTimeText (timeText);
				}

				@Override
				public void onStartTrackingTouch (SeekBar seekBar)
				{
				}

				@Override
				public void onStopTrackingTouch (SeekBar seekBar)
				{
				}
			});

			updatePlayPauseButtons (audioService.isPlaying ());
		}
		else
		{
			// Disable controls
			seekBar.setEnabled (false);
			seekBar.setProgress (0);
			updatePlayPauseButtons (false);
			setCurrentTimeText ("0:00");
			setTotalTimeText ("0:00");
			setTrackTitle (getString (R.string.no_track));
			stopTimeBlink ();

			RecyclerView.Adapter adapter = recyclerView.getAdapter ();
			if (adapter != null)
			{
				adapter.notifyDataSetChanged ();
			}
		}
	}

	// Updates downloaded status of all playlist entries
	final class PlaybackCacheTask extends AsyncTask
	{
		Audio475721 owner;

		/**
		 * Runs off the main thread and reads owner's playlist and services directly. With a
		 * playback service it also mirrors playback status; without one it performs only the file
		 * checks.
		 */
		protected final Object doInBackground (Object[] params)
		{
			boolean updated = false;
			Playlist currentPlaylist = owner.playlist;
			if (currentPlaylist != null && owner.audioCacheService != null)
			{
				// Update playlist using the latest file download and deletion status
				boolean storePlaybackFiles = CacheSettings.isEnabled ();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled ();
				if (owner.audioService != null)
				{
					boolean playingThisPlaylist = owner.playlist.isSamePlaylist (owner.audioService.getPlaylist ());
					AudioItem currentItem;
					// For another playlist an empty item is used, so item.matches gives false for
					// every row and no row is treated as current.
					if (playingThisPlaylist)
					{
						currentItem = owner.audioService.getCurrentItem ();
					}
					else
					{
						currentItem = AudioItem.empty ();
					}

					final int trackCount = owner.playlist.size ();
					for (int trackIndex = 0; trackIndex < trackCount; trackIndex++)
					{
						// Exit immediately if canceled
						if (isCancelled ())
							break;

						AudioItem item = owner.playlist.getItem (trackIndex);
						if (item == null)
							continue;
						String uri = item.uri;
						boolean currentItemMatch = item.matches (currentItem);
						if (owner.audioCacheService.isTracked (uri))
						{
							CacheItem playbackItem = owner.audioCacheService.getStatus (uri);
							if (playbackItem.downloaded)
							{
								// Downloaded; verify the file still exists
								boolean fileExists = storePlaybackFiles &&
										owner.audioCacheService != null &&
										playbackItem.filePath != null && playbackItem.filePath.length () > 0 &&
										new File (owner.audioCacheService.getFilePath (playbackItem.filePath))
												.exists ();
								if (!fileExists)
								{
									owner.audioCacheService.setDownloaded (uri, false);
									updated = true;
								}
							}
							else
							{
								// Check the file of a track marked as downloaded
								CacheItem.CacheState state = playbackItem.state;
								// A record in DOWNLOADED state without the downloaded flag gets
								// the flag set when its file exists and falls back to NONE when
								// the file is missing; both change the list, so updated is set.
								if (state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean fileExists = storePlaybackFiles &&
											owner.audioCacheService != null &&
											playbackItem.filePath != null && playbackItem.filePath.length () > 0 &&
											new File (owner.audioCacheService.getFilePath
													(playbackItem.filePath)).exists ();
									if (!fileExists)
									{
										owner.audioCacheService.setStatus (uri, CacheItem.CacheState.NONE);
									}
									else
									{
										owner.audioCacheService.setDownloaded (uri, true);
									}
									updated = true;
								}
							}
							CacheItem.CacheState status = playbackItem.state;
							// With auto-download on, a track still QUEUED from earlier has its
							// download started again, except for live streams.
							if (autoDownload && status == CacheItem.CacheState.QUEUED)
							{
								if (item.isCacheable ())
								{
									// Re-enqueue
									String from = item.uri;
									if (!item.type.isLiveStream ())
									{
										owner.audioCacheService.startDownload (from);
									}
								}
							}
							else if (status == CacheItem.CacheState.PLAYING ||
									status == CacheItem.CacheState.STREAMING)
							{
								// A PLAYING or STREAMING status left on a row that is no longer
								// the current track of this playlist is reset to STOPPED.
								if (!playingThisPlaylist || !currentItemMatch)
								{
									// Reset
									owner.audioCacheService.setStatus (uri, CacheItem.CacheState.STOPPED);
									updated = true;
								}
							}
						}

						// Update playback status of current item
						if (playingThisPlaylist && currentItemMatch)
						{
							// Mirror the service's playback state
							if (owner.audioService.isPlaying ())
							{
								if (owner.audioService.isStreaming ())
								{
									owner.audioCacheService.setStatus (uri, CacheItem.CacheState.STREAMING);
									updated = true;
								}
								else
								{
									owner.audioCacheService.setStatus (uri, CacheItem.CacheState.PLAYING);
									updated = true;
								}
							}
							else if (owner.audioService.isPaused ())
							{
								owner.audioCacheService.setStatus (uri, CacheItem.CacheState.PAUSED);
								updated = true;
							}
						}
					}
				}
				else
				{
					final int trackCount = owner.playlist.size ();
					for (int trackIndex = 0; trackIndex < trackCount; trackIndex++)
					{
						// Exit immediately if canceled
						if (isCancelled ())
							break;

						AudioItem item = owner.playlist.getItem (trackIndex);
						if (item == null)
							continue;
						String uri = item.uri;
						if (owner.audioCacheService.isTracked (uri))
						{
							CacheItem playbackItem = owner.audioCacheService.getStatus (uri);
							if (playbackItem.downloaded)
							{
								// Downloaded; verify the file still exists
								boolean fileExists = storePlaybackFiles &&
										owner.audioCacheService != null &&
										playbackItem.filePath != null && playbackItem.filePath.length () > 0 &&
										new File (owner.audioCacheService.getFilePath (playbackItem.filePath))
												.exists ();
								if (!fileExists)
								{
									owner.audioCacheService.setDownloaded (uri, false);
									updated = true;
								}
							}
							else
							{
								// Check the file of a track marked as downloaded
								CacheItem.CacheState state = playbackItem.state;
								if (state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean fileExists = storePlaybackFiles &&
											owner.audioCacheService != null &&
											playbackItem.filePath != null && playbackItem.filePath.length () > 0 &&
											new File (owner.audioCacheService.getFilePath
													(playbackItem.filePath)).exists ();
									if (!fileExists)
									{
										owner.audioCacheService.setStatus (uri, CacheItem.CacheState.NONE);
									}
									else
									{
										owner.audioCacheService.setDownloaded (uri, true);
									}
									updated = true;
								}
							}
						}
					}
				}

			}
			// The flag is boxed as Object because this raw AsyncTask returns Object; onPostExecute
			// casts it back.
			Object result = new Boolean (updated);
			return result;
		}

		/**
		 * An empty override: after cancel AsyncTask calls onCancelled instead of onPostExecute, so
		 * a cancelled check never redraws the list.
		 */
		protected final void onCancelled ()
		{
			// Ignore
		}

		protected final void onPostExecute (Object o)
		{
			Boolean updated = (Boolean) o;
			// The list is redrawn only when a record actually changed and the view still exists.
			if (!isCancelled () && updated && owner.recyclerView != null)
			{
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter ();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged ();
				}
			}
		}

	}

	/**
	 * Same static handoff as expandPlaylist: setCurrentPlaylist is called before startService so
	 * the manager saves the activity's current playlist object.
	 */
	private void savePlaylist ()
	{
		// Send playlist to playlist manager for saving
		Intent intent =
				new Intent ("com.galmebex.eungeung.newmp3.music.hhgj.Audio475721.PlaylistManager.action.SAVE", null, this,
						Audio475721_PlaylistManager.class);
		intent.putExtra ("com.galmebex.eungeung.newmp3.music.hhgj.PlaylistManager.extra.FILENAME", "Audio475721_playlist.json");
		Audio475721_PlaylistManager.setCurrentPlaylist (playlist);
		startService (intent);
	}

	private void showToast (String message)
	{
		// Null or empty messages are ignored, so callers can pass null to show nothing.
		if (message != null && message.length () > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText (Audio475721.this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText (message);
				toast.show ();
			}
		}
	}

	/**
	 * Maps the three RingtoneManager types to their labels; any other value throws
	 * IllegalArgumentException, and the callers in this class pass only those three.
	 */
	private String getSetTypeLabel (int type)
	{
		String label;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				label = getString (R.string.ringtone);
				break;
			}

			case RingtoneManager.TYPE_NOTIFICATION:
			{
				label = getString (R.string.notification_sound);
				break;
			}

			case RingtoneManager.TYPE_ALARM:
			{
				label = getString (R.string.alarm_sound);
				break;
			}

			default:
			{
				throw new IllegalArgumentException ("Invalid type: " + type);
			}
		}
		return label;
	}

	// Write settings permission support
	private void requestWriteSettingsPermission (int requestCode, int trackIndex)
	{
		// The request code and row are stored first because the answer arrives later, through
		// onActivityResult request 50 for the settings screen.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		String message = getString (R.string.write_settings_permission_request);
		showConfirmDialog (message, new DialogInterface.OnClickListener ()
		{
			public void onClick (DialogInterface dialog, int which)
			{

				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						// Opens the system write-settings screen for this app's package;
						// onActivityResult case 50 continues the flow.
						Intent intent = new Intent (Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData (Uri.parse ("package:com.galmebex.eungeung.newmp3.music.hhgj"));
						startActivityForResult (intent, 50);
						break;
					}

					default:
					{
						// The negative button shares this listener, so any non-positive choice
						// ends the request.
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				}
			}
		}, new DialogInterface.OnCancelListener ()
		{
			public void onCancel (DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * One listener serves both buttons; it tells them apart by the which argument. Cancelling by
	 * back or outside touch goes to cancelListener instead.
	 */
	private void showConfirmDialog (String message, DialogInterface.OnClickListener listener,
	                                DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog.Builder dialog =
				new AlertDialog.Builder (this);
		dialog.setMessage (message).setPositiveButton (android.R.string.ok, listener).setNegativeButton (android.R.string.cancel, listener).setOnCancelListener (cancelListener).create ().show ();
	}

	// External storage write permission support
	private void requestStoragePermission (int requestCode, int trackIndex)
	{
		// From API 29 the storage check is skipped and the action runs at once. Below that, a
		// missing grant leads to a rationale dialog or a direct permission request whose result
		// reaches onRequestPermissionsResult with the same request code.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		// From Android 10 the sound reaches shared storage through the media store, with no storage permission.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission (this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale (this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Show an explanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.

				String message = getString (R.string.file_save_permission_request);
				showConfirmDialog (message, new DialogInterface.OnClickListener ()
				{
					public void onClick (DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								// pendingRequestCode is read at click time, which still holds the
								// code stored when the dialog opened.
								ActivityCompat.requestPermissions (Audio475721.this,
										new String[]
												{
														android.Manifest.permission.WRITE_EXTERNAL_STORAGE
												}, pendingRequestCode);
								break;
							}

							default:
							{
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						}
					}
				}, new DialogInterface.OnCancelListener ()
				{
					public void onCancel (DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else
			{
				ActivityCompat.requestPermissions (this, new String[]
						{
								android.Manifest.permission.WRITE_EXTERNAL_STORAGE
						}, requestCode);
			}
		}
		else
		{
			// Codes 1, 2 and 3 match the context menu groups for ringtone, notification sound and
			// alarm; after acting, the pending state is cleared.
			switch (requestCode)
			{
				case 1:
				{
					setRingtoneType (trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}

				case 2:
				{
					setRingtoneType (trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}

				case 3:
				{
					setRingtoneType (trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	private void setRingtoneType (int trackIndex, int type)
	{
		// Checks run in order: external storage mounted, playlist present, valid row, not a live
		// stream, and telephony for ringtones. The first failure shows a long toast and stops;
		// after all pass, SetRingtoneService gets the item, the playlist folder and the type.
		String state = Environment.getExternalStorageState ();
		if (!Environment.MEDIA_MOUNTED.equals (state))
		{
			// Unable to write to external storage
			String message =
					getString (R.string.unable_to_set_no_external_storage, getSetTypeLabel (type));
			Toast.makeText (this, message, Toast.LENGTH_LONG).show ();
			return;
		}

		if (playlist == null)
		{
			String message = getString (R.string.error_no_playlist);
			Toast.makeText (this, message, Toast.LENGTH_LONG).show ();
			return;
		}

		AudioItem item = null;
		if (playlist.isValidIndex (trackIndex))
		{
			item = playlist.getItem (trackIndex);
		}
		if (item == null)
		{
			String message = getString (R.string.error_could_not_get_selected_item);
			Toast.makeText (this, message, Toast.LENGTH_LONG).show ();
			return;
		}

		// Verify not live stream
		if (item.type.isLiveStream ())
		{
			String typeLabel = getSetTypeLabel (type);
			String message = getString (R.string.unable_to_set_live_stream, typeLabel);
			Toast.makeText (this, message, Toast.LENGTH_LONG).show ();
			return;
		}

		// Verify is telephony
		if (!hasTelephony () && type == RingtoneManager.TYPE_RINGTONE)
		{
			Toast.makeText (this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
					.show ();
			return;
		}

		// Start configure service
		Intent intent = new Intent (this, SetRingtoneService.class);
		intent.putExtra ("com.galmebex.eungeung.newmp3.music.hhgj.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra ("com.galmebex.eungeung.newmp3.music.hhgj.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra ("com.galmebex.eungeung.newmp3.music.hhgj.SetRingtoneService.RINGTONE_TYPE", type);
		startService (intent);
	}

	// Event handlers
	@Override
	public void onItemClick (int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0)
		{
			return;
		}
		// Pass request to service
		playTrack (position);
	}

	@Override
	public void onCreateItemMenu (ContextMenu contextMenu, int trackIndex)
	{
		// Menu entries use the group id as the action and the item id as the track index;
		// onContextItemSelected decodes them that way. Groups 1 to 4 and 6 are simple actions, 11
		// to 19 are cache and playback actions.
		if (playlist == null)
		{
			// Do nothing
			return;
		}
		if (!playlist.isValidIndex (trackIndex))
		{
			return;
		}
		AudioItem item = playlist.getItem (trackIndex);
		if (item != null)
		{
			contextMenu.setHeaderTitle (item.title);
			contextMenu.add (6, trackIndex, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			contextMenu.setHeaderTitle (R.string.audio_context_menu_title);
		}
		if (ringtoneEnabled && hasTelephony ())
		{
			contextMenu.add (1, trackIndex, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled)
		{
			contextMenu.add (2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled)
		{
			contextMenu.add (3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled)
		{
			contextMenu.add (4, trackIndex, 0, R.string.audio_context_menu_share);
		}
		if (item != null && item.isCacheable () && !item.type.isLiveStream ())
		{
			// Without a bound cache service an empty CacheItem stands in, so the entries follow
			// its default state and downloaded flag.
			CacheItem ci = audioCacheService != null ? audioCacheService.getStatus (item.uri) : CacheItem.empty ();
			boolean current = isPlayingThisPlaylist () && playlist.isCurrentIndex (trackIndex);
			// current implies isPlayingThisPlaylist, which implies audioService is non-null, so
			// the audioService calls guarded by current here and below cannot meet a null service.
			boolean active = current && audioService.isPlaying ();
			// A queued or downloading track offers cancel; an undownloaded one offers
			// download-and-play and download; a downloaded one offers delete further down.
			if (ci.state == CacheItem.CacheState.QUEUED || ci.state == CacheItem.CacheState.DOWNLOADING)
				contextMenu.add (13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
			else if (!ci.downloaded)
			{
				contextMenu.add (11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
				contextMenu.add (12, trackIndex, 0, R.string.audio_context_menu_download);
			}
			// The current playing row offers pause, the current paused row offers resume, and
			// every other row offers play; stop and restart appear only when the current row has a
			// track loaded.
			if (active)
				contextMenu.add (16, trackIndex, 0, R.string.audio_context_menu_pause);
			else if (current && audioService.isPaused ())
				contextMenu.add (15, trackIndex, 0, R.string.audio_context_menu_resume);
			else
				contextMenu.add (14, trackIndex, 0, R.string.audio_context_menu_play);
			if (current && audioService.hasTrackLoaded ())
			{
				contextMenu.add (17, trackIndex, 0, R.string.audio_context_menu_stop);
				contextMenu.add (18, trackIndex, 0, R.string.audio_context_menu_restart);
			}
			if (ci.downloaded)
				contextMenu.add (19, trackIndex, 0, R.string.audio_context_menu_delete_download);
		}
	}

	/**
	 * @see Activity#onActivityResult(int, int, Intent)
	 */
	protected void onActivityResult (int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			// Request 50 comes from requestWriteSettingsPermission. With the grant in place the
			// flow continues to the storage check using the stored code and row; without it the
			// request is dropped.
			case 50:
			{
				// Write settings request completed
				// Result code is irrelevant

				// Determine whether permission is now available
				if (canWriteSettings ())
				{
					// Get external storage permissions now that user changed settings
					if (pendingRequestCode != -1 && pendingTrackIndex != -1)
					{
						requestStoragePermission (pendingRequestCode, pendingTrackIndex);
					}
				}
				else
				{
					// Permission not granted; stop asking
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
			}
		}

		super.onActivityResult (requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed ()
	{
		super.onBackPressed ();
	}

	@Override
	public void onClick (View v)
	{
		if (v == null)
		{
			return;
		}
		int id = v.getId ();
		// With no bound service the play button does nothing. The playlist's current index is sent
		// as the track to play, or 0 without a playlist.
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				// Play current playlist
				audioService.setPlaylist (playlist);
				audioService.startPosition = 0;

				String eventAction = audioService.getPlayAction ();
				Intent intent = new Intent (eventAction, null, this, audioService.getClass ());
				int trackIndex = 0;
				if (playlist != null)
				{
					trackIndex = playlist.getCurrentIndex ();
				}
				intent.putExtra ("com.galmebex.eungeung.newmp3.music.hhgj.extra.TRACK_INDEX", trackIndex);
				intent.putExtra ("com.galmebex.eungeung.newmp3.music.hhgj.extra.PLAYER_TYPE", 0);
				startService (intent);
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				String eventAction = audioService.getPauseAction ();
				Intent intent = new Intent (eventAction, null, this, audioService.getClass ());
				startService (intent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				String eventAction = audioService.getStopAction ();
				Intent intent = new Intent (eventAction, null, this, audioService.getClass ());
				startService (intent);
			}
		}
		else if (id == R.id.prev)
		{
		    // When the service is not playing this playlist, previous and next only move the
		    // activity's current index and redraw the list; nothing starts playing.
		    if (isPlayingThisPlaylist ())
		    {
			    // Playing; skip to previous track
			    String eventAction = audioService.getPreviousAction ();
			    Intent intent = new Intent (eventAction, null, this, audioService.getClass ());
			    startService (intent);
			    return;
		    }

		    // Otherwise update playlist
			if (playlist != null)
			{
				// Set track to previous
				playlist.previous ();

				// Update track views
				RecyclerView.Adapter adapter = recyclerView.getAdapter ();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged ();
				}
			}
			else
			{
				// Display error
				String message = getString (R.string.error_no_playlist);
				Toast.makeText (this, message, Toast.LENGTH_LONG).show ();
			}

		}
		else if (id == R.id.next)
		{
			if (isPlayingThisPlaylist ())
			{
				// Playing; skip current track
				String eventAction = audioService.getNextAction ();
				Intent intent = new Intent (eventAction, null, this, audioService.getClass ());
				startService (intent);
				return;
			}

			// Otherwise update playlist
			if (playlist != null)
			{
				// Set track to next
				playlist.next (Playlist.AdvanceReason.MANUAL);

				// Update track views
				RecyclerView.Adapter adapter = recyclerView.getAdapter ();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged ();
				}
			}
			else
			{
				// Display error
				String message = getString (R.string.error_no_playlist);
				Toast.makeText (this, message, Toast.LENGTH_LONG).show ();
			}

		}
		else if (id == R.id.indicator_shuffle)
		{
			// The button toggles: SEQUENTIAL becomes SHUFFLE and any other mode becomes
			// SEQUENTIAL, each with its toast.
			Playlist.ShuffleMode mode = getShuffleMode ();
			String statusMessage;
			if (mode == Playlist.ShuffleMode.SEQUENTIAL)
			{
				statusMessage = getString (R.string.audio_shuffle_is_on);
				mode = Playlist.ShuffleMode.SHUFFLE;
			}
			else
			{
				statusMessage = getString (R.string.audio_shuffle_is_off);
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
			setShuffleMode (mode, statusMessage);
		}
		else if (id == R.id.indicator_repeat)
		{
			Playlist.RepeatMode mode = getRepeatMode ();
			String statusMessage;
			// The button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; an unexpected mode
			// returns without changing anything.
			switch (mode)
			{
				case OFF:
					statusMessage = getString (R.string.repeating_current_song);
					mode = Playlist.RepeatMode.ONE_TRACK;
					break;

				case ONE_TRACK:
					statusMessage = getString (R.string.repeating_all_songs);
					mode = Playlist.RepeatMode.ALL_TRACKS;
					break;

				case ALL_TRACKS:
					statusMessage = getString (R.string.repeat_is_off);
					mode = Playlist.RepeatMode.OFF;
					break;

				default:
					return;
			}
			setRepeatMode (mode, statusMessage);
		}
	}

	@Override
	public boolean onContextItemSelected (MenuItem item)
	{
		// Item ids carry the track index and group ids select the action; onCreateItemMenu uses
		// groups 1 to 4, 6 and 11 to 19. An id of -1 or an unknown group goes to the base class.
		int trackIndex = item.getItemId ();
		if (trackIndex == -1)
			return super.onContextItemSelected (item);

		switch (item.getGroupId ())
		{
			// Example flow for a ringtone on API 23 or later without the settings grant: settings
			// screen, then onActivityResult 50, then requestStoragePermission (1, row), then on
			// API 29 and later setRingtoneType at once.
			case 1:
			{
				// Set as ringtone
				if (ringtoneEnabled)
				{
					boolean canWrite = canWriteSettings ();
					if (canWrite)
					{
						// Request to write storage if necessary
						requestStoragePermission (1, trackIndex);
					}
					else
					{
						// Ask to write settings if necessary
						requestWriteSettingsPermission (1, trackIndex);
					}
				}
				break;
			}

			case 2:
			{
				// Set as notification
				if (notificationEnabled)
				{
					boolean canWrite = canWriteSettings ();
					if (canWrite)
					{
						// Request to write storage if necessary
						requestStoragePermission (2, trackIndex);
					}
					else
					{
						// Ask to write settings if necessary
						requestWriteSettingsPermission (2, trackIndex);
					}
				}
				break;
			}

			case 3:
			{
				// Set as alarm
				if (alarmEnabled)
				{
					boolean canWrite = canWriteSettings ();
					if (canWrite)
					{
						// Request to write storage if necessary
						requestStoragePermission (3, trackIndex);
					}
					else
					{
						// Ask to write settings if necessary
						requestWriteSettingsPermission (3, trackIndex);
					}
				}
				break;
			}

			case 4:
			{
				// Share track information
				if (shareEnabled)
				{
					// Determine track
					if (playlist == null)
					{
						// Display error
						String message = getString (R.string.error_no_playlist);
						Toast.makeText (this, message, Toast.LENGTH_LONG).show ();
					}
					else
					{
						AudioItem clickedItem = playlist.getItem (trackIndex);
						if (clickedItem != null)
						{
							// Build share text
							String listeningTo = describeTrack (clickedItem);

							// Fallback share text built from the label AppColors gives for
							// themeColor.
							if (listeningTo.length () == 0)
							{
								String msg = AppColors.getLabel (this, themeColor);
								listeningTo = getString (R.string.listening_to, msg);
							}

							// Share
							Intent shareIntent = new Intent (Intent.ACTION_SEND);
							shareIntent.setType ("text/plain");
							shareIntent.putExtra (Intent.EXTRA_TEXT, listeningTo);
							startActivity (shareIntent);
						}
						else
						{
							String error = getString (R.string.error_could_not_get_selected_item);
							Toast.makeText (this, error, Toast.LENGTH_LONG).show ();
						}
					}
				}
				break;
			}

			case 6:
			{
				// Show track info
				if (playlist != null)
				{
					AudioItem clickedItem = playlist.getItem (trackIndex);
					if (clickedItem != null)
					{
						// pendingTrack must be set before showDialog (3) because onPrepareDialog
						// reads it to start the metadata load.
						pendingTrack = clickedItem;
						showDialog (3);
					}
				}

				break;
			}

			case 11:
			{
				// Download the track and play it when done
				if (playlist != null)
				{
					AudioItem clickedItem = playlist.getItem (trackIndex);
					if (clickedItem != null && clickedItem.isCacheable () && !clickedItem.type.isLiveStream ())
					{
						// Each play intent gets a fresh request code. Without FLAG_UPDATE_CURRENT, getService
						// returns an existing PendingIntent whose intent matches by action, data
						// and component, regardless of extras, and that one would carry an old
						// track index. The load intent gets its own code for the same reason.
						int requestCode = IdGenerator.next ();
						// The play intent targets the AudioService play action with the row,
						// player type 0, the playlist id, the manager's action prefix and the
						// title, plus a PendingIntent that starts the manager's load of the same
						// playlist file.
						Playlist currentPlaylist = playlist;
						String title = clickedItem.title;
						Intent playIntent = new Intent ("com.galmebex.eungeung.newmp3.music.hhgj.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra ("com.galmebex.eungeung.newmp3.music.hhgj.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra ("com.galmebex.eungeung.newmp3.music.hhgj.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null)
						{
							playIntent.putExtra ("com.galmebex.eungeung.newmp3.music.hhgj.extra.PLAYLIST_ID",
									currentPlaylist.id);
						}
						playIntent.putExtra ("com.galmebex.eungeung.newmp3.music.hhgj.extra.PLAYLIST_MANAGER_PREFIX",
								Audio475721_PlaylistManager.getActionPrefix ());
						if (title != null && !title.isEmpty ())
						{
							playIntent.putExtra ("com.galmebex.eungeung.newmp3.music.hhgj.extra.TITLE", title);
						}
						Intent loadIntent = Audio475721_PlaylistManager.createLoadIntent (this,
								"Audio475721_playlist.json");
						playIntent.putExtra ("com.galmebex.eungeung.newmp3.music.hhgj.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService (this, IdGenerator.next (), loadIntent, PendingIntent.FLAG_IMMUTABLE));
						// FLAG_IMMUTABLE keeps the holder of the PendingIntent from filling in or
						// changing its extras.
						PendingIntent playPendingIntent = PendingIntent.getService (this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
						if (playPendingIntent == null)
						{
							Toast.makeText (this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
									.show ();
							return true;
						}
						// With a bound cache service the download is enqueued directly with the
						// play intent; otherwise a DOWNLOAD intent with AUTOPLAY true and the same
						// PendingIntent carries the request to the service.
						if (audioCacheService != null)
						{
							audioCacheService.enqueueDownload (clickedItem.uri, false, true, playPendingIntent);
						}
						else
						{
							Intent downloadIntent = new Intent ("com.galmebex.eungeung.newmp3.music.hhgj.AudioCache.action.DOWNLOAD",
									null, getApplicationContext (), AudioCacheService.class);
							downloadIntent.putExtra ("com.galmebex.eungeung.newmp3.music.hhgj.extra.FROM_URI", clickedItem.uri);
							downloadIntent.putExtra ("com.galmebex.eungeung.newmp3.music.hhgj.extra.AUTOPLAY", true);
							downloadIntent.putExtra ("com.galmebex.eungeung.newmp3.music.hhgj.extra.AUTOPLAY_INTENT",
									playPendingIntent);
							startService (downloadIntent);
						}
					}
				}
				break;
			}

			case 12:
			{
				// Download the track
				if (playlist != null)
				{
					AudioItem clickedItem = playlist.getItem (trackIndex);
					if (clickedItem != null && clickedItem.isCacheable () && !clickedItem.type.isLiveStream ())
					{
						// Same direct-or-intent split as group 11, but with AUTOPLAY false so
						// nothing plays when the download ends.
						if (audioCacheService != null)
						{
							audioCacheService.startDownload (clickedItem.uri);
						}
						else
						{
							Intent downloadIntent = new Intent ("com.galmebex.eungeung.newmp3.music.hhgj.AudioCache.action.DOWNLOAD",
									null, getApplicationContext (), AudioCacheService.class);
							downloadIntent.putExtra ("com.galmebex.eungeung.newmp3.music.hhgj.extra.FROM_URI", clickedItem.uri);
							downloadIntent.putExtra ("com.galmebex.eungeung.newmp3.music.hhgj.extra.AUTOPLAY", false);
							startService (downloadIntent);
						}
					}
				}
				break;
			}

			case 13:
			{
				// Cancel the download
				if (playlist != null && audioCacheService != null)
				{
					AudioItem clickedItem = playlist.getItem (trackIndex);
					if (clickedItem != null)
					{
						audioCacheService.cancelDownload (clickedItem.uri);
					}
				}
				break;
			}

			// Play and resume both go through playTrack, which reassigns the playlist and sends
			// the play action for the row.
			case 14:
			case 15:
			{
				// Play the track
				playTrack (trackIndex);
				break;
			}

			case 16:
			{
				// Pause the current track
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist (audioService.getPlaylist ()) && playlist.isCurrentIndex (trackIndex))
				{
					audioService.startPosition = 0;
					audioService.setResumeOnPrepare (false);
					Intent intent = new Intent (audioService.getPauseAction (), null, this, audioService.getClass ());
					startService (intent);
				}
				break;
			}

			case 17:
			{
				// Stop the current track
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist (audioService.getPlaylist ()) && playlist.isCurrentIndex (trackIndex))
				{
					audioService.startPosition = 0;
					audioService.setResumeOnPrepare (false);
					Intent intent = new Intent (audioService.getStopAction (), null, this, audioService.getClass ());
					startService (intent);
				}
				break;
			}

			case 18:
			{
				// Restart the track from the beginning
				if (audioService != null && playlist != null)
				{
					boolean changed = false;
					// For the current track the service seeks to 0 and the stored progress is
					// reset; for any other row only the stored progress under the item key is
					// reset, and that needs a bound cache service.
					if (playlist.isSamePlaylist (audioService.getPlaylist ()) && playlist.isCurrentIndex (trackIndex))
					{
						audioService.startPosition = 0;
						audioService.setResumeOnPrepare (false);
						audioService.seekTo (0);
						if (audioCacheService != null)
						{
							audioCacheService.setProgress (playlist.getItemKey (trackIndex), 0);
						}
						changed = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress (playlist.getItemKey (trackIndex), 0);
						changed = true;
					}
					if (changed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter ();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged ();
						}
					}
				}
				break;
			}

			case 19:
			{
				// Delete the downloaded file
				if (playlist != null)
				{
					AudioItem clickedItem = playlist.getItem (trackIndex);
					if (clickedItem != null)
					{
						// Same direct-or-intent split as the download actions, using the DELETE
						// action when the cache service is not bound.
						if (audioCacheService != null)
						{
							audioCacheService.deleteCachedFile (clickedItem.uri);
						}
						else
						{
							Intent deleteIntent = new Intent ("com.galmebex.eungeung.newmp3.music.hhgj.AudioCache.action.DELETE",
									null, getApplicationContext (), AudioCacheService.class);
							deleteIntent.putExtra ("com.galmebex.eungeung.newmp3.music.hhgj.extra.FROM_URI", clickedItem.uri);
							startService (deleteIntent);
						}
					}
				}
				break;
			}

			// Unknown groups go to the base class and return its answer; handled groups return
			// true below even when a guard skipped the action.
			default:
			{
				return super.onContextItemSelected (item);
			}
		}

		return true;
	}

	@Override
	public void onCreate (final Bundle savedInstanceState)
	{
		// Order: base setup, broadcast manager, inflated controls and their listeners, list view,
		// restored state, auto-play request from the intent, playlist load or static build, then
		// volume, ads, rotation and theme.
		super.onCreate (savedInstanceState);

		// Get broadcaster(s)
		localBroadcastManager = LocalBroadcastManager.getInstance (this);

		// Initialize activity UI
		setToolbarTitle (R.string.Audio475721_activity_title);
		ViewStub musicControlContainer = findViewById (R.id.music_controls);
		if (musicControlContainer != null)
		{
			// setInflatedId (View.NO_ID) lets the inflated root keep the id from its own layout
			// instead of taking one from the stub.
			musicControlContainer.setLayoutResource (R.layout.music_controls);
			musicControlContainer.setInflatedId (View.NO_ID);
			View musicControls = musicControlContainer.inflate ();
			if (musicControls == null)
			{
				musicControlContainer.setVisibility (View.GONE);
			}
		}
		if (playButton == null)
		{
			playButton = findViewById (R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener (this);
		}
		if (pauseButton == null)
		{
			pauseButton = findViewById (R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener (this);
		}
		ImageButton prevButton = findViewById (R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener (this);
		}
		ImageButton nextButton = findViewById (R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener (this);
		}
		ImageButton shuffleButton = findViewById (R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener (this);
		}
		ImageButton repeatButton = findViewById (R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener (this);
		}

		// Prepare recycler view
		recyclerView = findViewById (R.id.recycler);
		// The layout is expected to contain R.id.recycler; setHasFixedSize tells RecyclerView that
		// adapter changes do not resize the view itself.
		recyclerView.setHasFixedSize (true);
		layoutManager = new LinearLayoutManager (this);
		recyclerView.setLayoutManager (layoutManager);
		// -1 marks an unresolved theme color, so AppColors.resolve runs once per instance.
		if (themeColor == -1)
		{
			themeColor = AppColors.resolve (this);
		}

		// Restore persisted state
		boolean gettingTrackInfo = false;
		if (savedInstanceState != null)
		{
			// These keys must match onSaveInstanceState exactly, including "LastBad7Html".
			// gettingTrackInfo is true when a track-info load was in flight.
			showingTrackInfo = savedInstanceState.getBoolean ("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString ("LastBad7Html");
			pendingTrack = savedInstanceState.getParcelable ("GettingTrackInfo");
			gettingTrackInfo = pendingTrack != null;
			trackInfoTitle = savedInstanceState.getString ("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString ("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString ("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString ("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString ("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString ("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt ("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString ("StatusText");
			if (statusText != null)
			{
				setTrackTitle (statusText);
			}
			refreshAnimating = savedInstanceState.getBoolean ("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean ("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean ("PlaylistIsExpandable");
		}

		// Check if we're loading a specific track
		Intent intent = getIntent ();
		if (intent != null)
		{
			// Restore from intent data
			autoPlayTrack = intent.getIntExtra ("AutoPlayTrack", -1);
		}

		pendingAutoPlay = false;
		// When the manager is already loading, no new load is started; the result reaches the
		// playlist receiver. The expandable flag then comes from saved state or is recomputed on a
		// fresh start.
		if (!Audio475721_PlaylistManager.isLoading (this))
		{
			// Refresh playlist if it hasn't been imported
			boolean shouldLoadPlaylist =
					playlistExpandable = Playlist.isExpandable (this, R.array.Audio475721_track_types, R.array
							.Audio475721_track_files);
			// shouldLoadPlaylist and playlistExpandable receive the same value, so the load path
			// also marks the playlist as expandable.
			if (shouldLoadPlaylist)
			{
				// Import playlist if needed or >= one day old
				needRefresh = true;
				// 24 * 60 * 60 * 1000 = 86 400 000 ms, one day, which fits in an int. A max age of
				// 0 is passed while the track info dialog was showing or loading when the state
				// was saved.
				long maxAgeMillis = !showingTrackInfo && !gettingTrackInfo ? 24 * 60 * 60 * 1000 : 0;
				loadPlaylist (maxAgeMillis);
			}
			else
			{
				// Initialize playlist and recycler view using static data
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder (this);
				builder.path = "Audio475721/playlist_906139_702461_475721";
				builder = builder.fromResources (this, R.array.Audio475721_track_files, R.array.Audio475721_track_titles, R.array.Audio475721_track_descriptions, R.array.Audio475721_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode ();
				builder.repeatMode = getRepeatMode ();
				builder.ownerClassName = getClass ().getName ();
				playlist = builder.build ();

				// Show playlist
				refreshList ();
			}
		}
		else
		{
			// Determine whether configurable playlist is expandable
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable (this, R.array.Audio475721_track_types, R.array
						.Audio475721_track_files);
				needRefresh = playlistExpandable;
			}

			// Show refresh animation while expanding
			if (Audio475721_PlaylistManager.isExpanding (this))
			{
				startRefreshAnimation ();
			}
		}

		// Set stream volume to music (for the activity)
		setVolumeControlStream (AudioManager.STREAM_MUSIC);

		// Prepare ads
		AdManager.loadContentAd (this, findViewById (R.id.contentAdLayout));

		// Remember display rotation
		Display display = ((WindowManager) getSystemService (Context.WINDOW_SERVICE)).getDefaultDisplay ();
		if (display != null)
		{
			displayRotation = display.getRotation ();
		}

		applyTheme (-1);
	}

	/**
	 * -1 means derive the colors from the toolbar theme. A toolbar theme attribute of 0 leaves
	 * activeColor unchanged and inactiveColor equal to it; otherwise inactiveColor comes from the
	 * theme's secondary text color. All player views are then tinted.
	 */
	private void applyTheme (int controlColor)
	{
		// Apply theme colors
		if (controlColor == -1)
		{
			int toolbarTheme = ThemeUtils.getAttrResourceId (this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				int accentColor = ThemeUtils.getPrimaryTextColor (ThemeUtils.getThemedContext (this, toolbarTheme));
				activeColor = accentColor;
			}
		}
		else
		{
			activeColor = controlColor;
		}
		inactiveColor = activeColor;
		int toolbarTheme = ThemeUtils.getAttrResourceId (this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			inactiveColor = ThemeUtils.getSecondaryTextColor (ThemeUtils.getThemedContext (this, toolbarTheme), activeColor);
		}

		// Apply accent color to view icons
		ImageView playButton = findViewById (R.id.play);
		if (playButton != null)
		{
			playButton.setColorFilter (activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = findViewById (R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setColorFilter (activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = findViewById (R.id.track_title);
		if (titleView != null)
		{
			titleView.setTextColor (activeColor);
		}
		TextView timePassedView = findViewById (R.id.time_current);
		if (timePassedView != null)
		{
			timePassedView.setTextColor (activeColor);
		}
		ImageView prevButton = findViewById (R.id.prev);
		if (prevButton != null)
		{
			prevButton.setColorFilter (activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = findViewById (R.id.next);
		if (nextButton != null)
		{
			nextButton.setColorFilter (activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleButton = findViewById (R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setColorFilter (inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatButton = findViewById (R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setColorFilter (inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeView = findViewById (R.id.time_total);
		if (totalTimeView != null)
		{
			totalTimeView.setTextColor (activeColor);
		}
	}

	@Override
	protected Dialog onCreateDialog (int id)
	{
		// Dialog 2 is the track info view and dialog 3 the progress dialog shown while metadata
		// loads; other ids go to the base class.
		Dialog dialog = null;
		switch (id)
		{
			default:
			{
				dialog = super.onCreateDialog (id);
				break;
			}

			case 2:
			{
				trackInfoView = LayoutInflater.from (this).inflate (R.layout.audio_track_info, null);
				return new AlertDialog.Builder (this).setView (trackInfoView).setPositiveButton (android.R.string.ok, new
						DialogInterface.OnClickListener ()
						{
							public void onClick (DialogInterface dialog, int which)
							{
								// Both OK and cancel clear showingTrackInfo, so the dialog is not
								// restored after recreation once dismissed.
								showingTrackInfo = false;
							}
						}).setOnCancelListener (new DialogInterface.OnCancelListener ()
				{
					public void onCancel (DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				}).create ();
			}

			case 3:
			{
				ProgressDialog progress = new ProgressDialog (this);
				progress.setMessage (getString (R.string.getting_track_info));
				progress.setIndeterminate (true);
				progress.setOnCancelListener (new DialogInterface.OnCancelListener ()
				{
					public void onCancel (DialogInterface dialog)
					{
						// Cancelling the progress dialog stops the load and removes the dialog, so
						// the next showDialog (3) creates a new one and onPrepareDialog starts a
						// fresh load.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel (true);
							trackInfoTask = null;
							pendingTrack = null;
							removeDialog (3);
						}
					}
				});
				dialog = progress;
				break;
			}
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu (Menu menu)
	{
		MenuInflater inflater = getMenuInflater ();
		inflater.inflate (R.menu.audio_list_options_menu, menu);

		// Create action bar items
		if (this.shareMenuVisible)
		{
			MenuItem shareItem = menu.findItem (R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction (MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction (MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon (R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem (R.id.share);
		}

		// The refresh item stays only when the playlist can be refreshed; a spinner requested
		// before the menu existed is started now.
		if (needRefresh)
		{
			refreshItem = menu.findItem (R.id.refresh);
			if (refreshAnimating)
			{
				startRefreshAnimation ();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem (R.id.refresh);
		}

		return super.onCreateOptionsMenu (inflater, menu, false);
	}

	// Ad handler - sets up ads defined in the layout
	@Override
	public void onDelayedAdLoad ()
	{
		super.onDelayedAdLoad ();
		AdManager.loadContentAd (this, findViewById (R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy ()
	{
		// The info task is cancelled and the service reference dropped so no callback uses a
		// destroyed activity's state.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel (true);
			trackInfoTask = null;
		}
		pendingTrack = null;
		audioService = null;
		super.onDestroy ();
	}

	@Override
	public boolean onOptionsItemSelected (MenuItem item)
	{
		boolean handled = false;
		int itemId = item.getItemId ();

		switch (itemId)
		{
			default:
			{
				// Do nothing
				break;
			}

			// This activity answers the item with the no_current_track toast.
			case R.id.goto_current_track:
			{
				// No current track to scroll to
				String message = getString (R.string.no_current_track);
				Toast.makeText (this, message, Toast.LENGTH_LONG).show ();
				handled = true;
				break;
			}

			case R.id.share:
			{
				String listeningTo = "";
				// With a track loaded, the service's now-playing text is shared even when the
				// service plays another playlist. Example: text "Song" and a shareable URI gives
				// the listening_to wording around "Song", a space, then the URI.
				if (audioService != null && audioService.hasTrackLoaded ())
				{
					String trackTitle = audioService.getNowPlayingText ();
					if (trackTitle != null && trackTitle.length () > 0 && !trackTitle.equals (getString (R.string.no_track)))
					{
						listeningTo = getString (R.string.listening_to, trackTitle);
					}
					AudioItem currentItem = audioService.getCurrentItem ();
					if (currentItem != null && currentItem.hasShareableUrl ())
					{
						if (listeningTo.length () > 0)
						{
							listeningTo += " ";
						}
						listeningTo += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex () != -1)
				{
					// Without a loaded track, the activity playlist's current item is described
					// instead.
					listeningTo = describeTrack (playlist.getCurrentItem ());
				}

				if (listeningTo.length () == 0)
				{
					String msg = AppColors.getLabel (this, themeColor);
					listeningTo = getString (R.string.listening_to, msg);
				}

				// Share
				Intent shareIntent = new Intent (Intent.ACTION_SEND);
				shareIntent.setType ("text/plain");
				shareIntent.putExtra (Intent.EXTRA_TEXT, listeningTo);
				startActivity (shareIntent);
				handled = true;
				break;
			}

			case R.id.stop:
			{
				if (audioService != null)
				{
					final String actionStop = audioService.getStopAction ();
					Intent intent = new Intent (actionStop, null, this, audioService.getClass ());
					startService (intent);
				}

				handled = true;
				break;
			}

			// handled stays false for the shuffle items, so after the mode changes the item is
			// also passed to the base class.
			case R.id.shuffle_mode_on:
			{
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
				String statusMessage = null;
				setShuffleMode (mode, statusMessage);
				break;
			}

			case R.id.shuffle_mode_off:
			{
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
				String statusMessage = null;
				setShuffleMode (mode, statusMessage);
				break;
			}

			case R.id.repeat_mode_off:
			{
				// Repeat items are ignored without a playlist; handled then stays false and the
				// base class gets the item.
				if (playlist == null)
				{
					break;
				}
				Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
				String statusMessage = null;
				setRepeatMode (mode, statusMessage);
				handled = true;
				break;
			}

			case R.id.repeat_mode_single:
			{
				if (playlist == null)
				{
					break;
				}
				Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
				String statusMessage = null;
				setRepeatMode (mode, statusMessage);
				handled = true;
				break;
			}

			case R.id.repeat_mode_all:
			{
				if (playlist == null)
				{
					break;
				}
				Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
				String statusMessage = null;
				setRepeatMode (mode, statusMessage);
				handled = true;
				break;
			}

			// Saving the list position first lets refreshList scroll back to it when the expanded
			// playlist arrives.
			case R.id.refresh:
			{
				// Save current work
				savePlaybackState ();

				// Reload list in background service
				expandPlaylist ();

				handled = true;
				break;
			}
		}

		if (handled || super.onOptionsItemSelected (item))
			return true;
		return false;
	}

	@Override
	protected void onPause ()
	{
		// Saves the scroll position, player state and current track whenever the activity leaves
		// the foreground.
		super.onPause ();

		// Save changes
		savePlaybackState ();

		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog (int id, Dialog dialog)
	{
		// Runs before every showDialog. For id 2 it fills the sections from the trackInfo fields;
		// for id 3 it starts the metadata load for pendingTrack.
		super.onPrepareDialog (id, dialog);

		switch (id)
		{
			case 2:
			{
				// A section is shown with its heading and divider only when its text is non-empty;
				// otherwise all three views are GONE.
				if (showingTrackInfo && trackInfoView != null)
				{

					// Set track name
					TextView titleText = trackInfoView.findViewById (R.id.title_text);
					if (titleText != null)
					{
						// A null or empty title shows the track_has_no_title string.
						String trackName =
								(trackInfoTitle == null || trackInfoTitle.length () == 0) ? getString (R
										.string.track_has_no_title) : trackInfoTitle;
						titleText.setText (trackName);
					}

					// Set artist name
					{
						View headingView = trackInfoView.findViewById (R.id.artist_heading);
						View lineView = trackInfoView.findViewById (R.id.artist_line);
						TextView view = trackInfoView.findViewById (R.id.artist_text);
						if (trackInfoArtist != null && trackInfoArtist.length () > 0)
						{
							if (headingView != null)
							{
								headingView.setVisibility (View.VISIBLE);
							}
							if (lineView != null)
							{
								lineView.setVisibility (View.VISIBLE);
							}
							if (view != null)
							{
								view.setText (trackInfoArtist);
								view.setVisibility (View.VISIBLE);
							}
						}
						else
						{
							if (headingView != null)
							{
								headingView.setVisibility (View.GONE);
							}
							if (lineView != null)
							{
								lineView.setVisibility (View.GONE);
							}
							if (view != null)
							{
								view.setVisibility (View.GONE);
							}
						}
					}

					// Set album name
					{
						View headingView = trackInfoView.findViewById (R.id.album_heading);
						View lineView = trackInfoView.findViewById (R.id.album_line);
						TextView view = trackInfoView.findViewById (R.id.album_text);
						if (trackInfoAlbum != null && trackInfoAlbum.length () > 0)
						{
							if (headingView != null)
							{
								headingView.setVisibility (View.VISIBLE);
							}
							if (lineView != null)
							{
								lineView.setVisibility (View.VISIBLE);
							}
							if (view != null)
							{
								view.setText (trackInfoAlbum);
								view.setVisibility (View.VISIBLE);
							}
						}
						else
						{
							if (headingView != null)
							{
								headingView.setVisibility (View.GONE);
							}
							if (lineView != null)
							{
								lineView.setVisibility (View.GONE);
							}
							if (view != null)
							{
								view.setVisibility (View.GONE);
							}
						}
					}

					// Set track year
					{
						View headingView = trackInfoView.findViewById (R.id.year_heading);
						View lineView = trackInfoView.findViewById (R.id.year_line);
						TextView view = trackInfoView.findViewById (R.id.year_text);
						if (trackInfoYear != null && trackInfoYear.length () > 0)
						{
							if (headingView != null)
							{
								headingView.setVisibility (View.VISIBLE);
							}
							if (lineView != null)
							{
								lineView.setVisibility (View.VISIBLE);
							}
							if (view != null)
							{
								view.setText (trackInfoYear);
								view.setVisibility (View.VISIBLE);
							}
						}
						else
						{
							if (headingView != null)
							{
								headingView.setVisibility (View.GONE);
							}
							if (lineView != null)
							{
								lineView.setVisibility (View.GONE);
							}
							if (view != null)
							{
								view.setVisibility (View.GONE);
							}
						}
					}
					// Set live stream metrics
					{
						View headingView = trackInfoView.findViewById (R.id.shoutcast_heading);
						View lineView = trackInfoView.findViewById (R.id.shoutcast_line);
						TextView view = trackInfoView.findViewById (R.id.shoutcast_text);
						if (trackInfoShoutcast != null && trackInfoShoutcast.length () > 0)
						{
							if (headingView != null)
							{
								headingView.setVisibility (View.VISIBLE);
							}
							if (lineView != null)
							{
								lineView.setVisibility (View.VISIBLE);
							}
							if (view != null)
							{
								view.setText (trackInfoShoutcast);
								view.setVisibility (View.VISIBLE);
							}
						}
						else
						{
							if (headingView != null)
							{
								headingView.setVisibility (View.GONE);
							}
							if (lineView != null)
							{
								lineView.setVisibility (View.GONE);
							}
							if (view != null)
							{
								view.setVisibility (View.GONE);
							}
						}
					}

					// Set track descriptions
					{
						View headingView = trackInfoView.findViewById (R.id.description_heading);
						View lineView = trackInfoView.findViewById (R.id.description_line);
						TextView view = trackInfoView.findViewById (R.id.description_text);
						if (trackInfoDescription != null && trackInfoDescription.length () > 0)
						{
							if (headingView != null)
							{
								headingView.setVisibility (View.VISIBLE);
							}
							if (lineView != null)
							{
								lineView.setVisibility (View.VISIBLE);
							}
							if (view != null)
							{
								view.setText (trackInfoDescription);
								view.setVisibility (View.VISIBLE);
								final ScrollView scrollView = trackInfoView.findViewById (R.id.scrollview);
								if (scrollView != null)
								{
									// The scroll is posted so it runs after the text has been laid
									// out; scrolling before layout could not reach the saved
									// offset.
									scrollView.post (new Runnable ()
									{
										@Override
										public void run ()
										{
											scrollView.scrollTo (0, trackInfoScrollY);
										}
									});
								}
							}
						}
						else
						{
							if (headingView != null)
							{
								headingView.setVisibility (View.GONE);
							}
							if (lineView != null)
							{
								lineView.setVisibility (View.GONE);
							}
							if (view != null)
							{
								view.setVisibility (View.GONE);
							}
						}
					}
				}
				break;
			}

			case 3:
			{
				// Load track info while the progress dialog is shown
				AudioItem file = pendingTrack;
				// Live streams query stream metadata unless their URI failed before; other tracks
				// read tags from an asset or a file. Without a pending item the progress dialog is
				// closed.
				if (file != null)
				{
					if (file.type.isLiveStream ())
					{
						if (hasNewStatusHtml (file.uri))
						{
							TrackResolveListener listener = new TrackResolveListener ()
							{
								public void onTrackLoaded (StreamMetadata info)
								{
									showTrackInfo (file, info);
								}

								// The arguments are not used; any reported path marks the URI as
								// failed and shows an offline info dialog with a generic
								// description.
								public void onPathReported (String url, int result)
								{
									lastBadHtml = file.uri;
									pendingTrack = null;
									trackInfoTask = null;
									if (handler != null)
									{
										handler.post (new Runnable ()
										{
											@Override
											public void run ()
											{
												Audio475721.this.removeDialog (3);

												// Show local generic track info
												trackInfoTitle = file.title;
												trackInfoAlbum = "";
												trackInfoArtist = "";
												trackInfoYear = "";
												trackInfoShoutcast = getString (R.string.metadata_status_offline);
												trackInfoDescription = getString (R.string.track_has_no_description);
												trackInfoScrollY = 0;
												showingTrackInfo = true;
												showDialog (2);
											}
										});
									}
								}
							};
							// The task is stored before execute so a cancel of the progress dialog
							// can reach it.
							MetadataTask task = new MetadataTask (listener);
							trackInfoTask = task;
							task.execute (new String[]
									{
											file.uri
									});
						}
						else
						{
							// A URI that failed before gets the title-only dialog at once instead
							// of a new lookup.
							showTrackInfo (file, StreamMetadata.empty ());
						}
					}
					else
					{
						// Tag values merge with playlist values. Title: item description, then tag
						// title, then item title, then track_has_no_title. Album: tag album, else
						// item album. Artist: tag artist, then album artist, then item artist.
						// Description: item description, then tag album, tag artist, then a
						// generic string.
						MetadataCallback listener = new MetadataCallback ()
						{
							public void onMetadataLoaded (TrackMetadata result)
							{
								// Clear async task references
								trackInfoTask = null;
								pendingTrack = null;
								removeDialog (3);

								// Show local track's info
								TrackMetadata info = result;

								// Set track name
								String trackTitle = file.description;
								String title = null;
								if (trackTitle == null || trackTitle.length () == 0)
								{
									trackTitle = info.getTitle ();
								}
								if (trackTitle == null || trackTitle.length () == 0)
								{
									title = file.title;
									if (title == null || title.length () == 0)
									{
										title = getString (R.string.track_has_no_title);
									}
								}
								// title is still null when a description or tag title was found; a
								// track number then prefixes it, so number "3" and title "Intro"
								// give "3. Intro". A fallback to the item title gets no number.
								if (title == null)
								{
									String trackNumber = info.getTrackNumber ();
									if (trackNumber == null || trackNumber.length () == 0)
									{
										title = trackTitle;
									}
									else
									{
										title = trackNumber + ". " + trackTitle;
									}
								}
								trackInfoTitle = title;

								// Set album
								trackInfoAlbum = (trackTitle = info.album);
								if (trackTitle == null || trackTitle.length () == 0)
								{
									// Use playlist album if no album
									trackInfoAlbum = file.album;
								}

								// Set artist/performer
								trackInfoArtist = (trackTitle = info.artist);
								if (trackTitle == null || trackTitle.length () == 0)
								{
									// Defer to album artist
									trackInfoArtist = (trackTitle = info.getAlbumArtist ());
									if (trackTitle == null || trackTitle.length () == 0)
									{
										// Defer to artist provided by playlist
										trackInfoArtist = file.artist;
									}
								}

								// Set track year
								trackInfoYear = info.year;
								trackInfoShoutcast = "";

								// Set track description
								String trackDescription = file.description;
								if (trackDescription == null || trackDescription.length () == 0)
								{
									// Replace empty description with album name
									trackDescription = info.album;
									if (trackDescription == null || trackDescription.length () == 0)
									{
										// Replace empty description with artist name
										trackDescription = info.artist;
										if (trackDescription == null || trackDescription.length () == 0)
										{
											// Replace empty description with generic text
											trackDescription = getString (R.string.track_has_no_description);
										}
									}
								}
								trackInfoDescription = trackDescription;

								// Show dialog
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								showDialog (2);
							}

							// The file parameter shadows the captured one; the fallback dialog is
							// filled from the playlist item's own fields.
							public void onInfoLoadError (final AudioItem file, String error)
							{
								pendingTrack = null;
								trackInfoTask = null;
								if (handler != null)
								{
									handler.post (new Runnable ()
									{
										@Override
										public void run ()
										{
											Audio475721.this.removeDialog (3);

											// Show local generic track info
											trackInfoTitle = file.title;
											trackInfoAlbum = file.album;
											trackInfoArtist = file.artist;
											trackInfoYear = file.year;
											trackInfoShoutcast = "";
											trackInfoDescription = file.description;
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog (2);
										}
									});
								}
							}
						};
						// Asset tracks are opened relative to the playlist folder. Example: folder
						// "music" and uri "a.mp3" open "music/a.mp3"; a null or empty folder uses
						// the URI alone.
						if (file.isAsset ())
						{
							// Get asset track info
							AssetInfoTask task = new AssetInfoTask (listener);
							trackInfoTask = task;
							try
							{
								String unformattedFilename = file.uri;
								String filename = null;
								if (playlist != null && playlist.folder != null && !"".equals (playlist.folder))
								{
									filename = playlist.folder + "/" + unformattedFilename;
								}
								else
								{
									filename = unformattedFilename;
								}
								AssetFileDescriptor descriptor = getAssets ().openFd (filename);
								task.execute (new AssetFileDescriptor[]
										{
												descriptor
										});
							}
							catch (IOException e)
							{
								// When the asset cannot be opened, the fallback dialog shows the
								// item's title, album and artist with a generic description.
								e.printStackTrace ();
								trackInfoTask = null;
								pendingTrack = null;

								if (handler != null)
								{
									handler.post (new Runnable ()
									{
										@Override
										public void run ()
										{
											Audio475721.this.removeDialog (3);

											// Show local generic track info
											trackInfoTitle = file.title;
											trackInfoAlbum = file.album;
											trackInfoArtist = file.artist;
											trackInfoYear = "";
											trackInfoShoutcast = "";
											trackInfoDescription = getString (R.string.track_has_no_description);
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog (2);
										}
									});
								}
							}
						}
						else
						{
							// Get file track info
							FileMetadataLoader task = new FileMetadataLoader (listener);
							trackInfoTask = task;
							task.execute (new String[]
									{
											file.uri
									});
						}
					}
				}
				else
				{
					// Happens when dialog 3 is shown again with nothing pending, for example after
					// recreation with no load in flight.
					if (handler != null)
					{
						handler.post (new Runnable ()
						{
							@Override
							public void run ()
							{
								Audio475721.this.removeDialog (3);
							}
						});
					}
				}
			}
		}
	}

	/**
	 * Checks the radio item matching the stored shuffle and repeat modes each time the menu is
	 * about to show.
	 */
	@Override
	public boolean onPrepareOptionsMenu (Menu menu)
	{
		// Check appropriate shuffle menu item if need be
		MenuItem shuffleIndicator = menu.findItem (R.id.shuffle_mode);
		if (shuffleIndicator != null)
		{
			SubMenu shuffleMenu = shuffleIndicator.getSubMenu ();
			if (shuffleMenu != null)
			{
				Playlist.ShuffleMode mode = getShuffleMode ();
				int menuId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem modeItem = shuffleMenu.findItem (menuId);
				if (modeItem != null)
				{
					modeItem.setChecked (true);
				}
			}
		}

		// Check appropriate repeat menu item if need be
		MenuItem repeatIndicator = menu.findItem (R.id.repeat_mode);
		if (repeatIndicator != null)
		{
			SubMenu repeatMenu = repeatIndicator.getSubMenu ();
			if (repeatMenu != null)
			{
				Playlist.RepeatMode mode = getRepeatMode ();
				// OFF is the default, so any mode other than ONE_TRACK or ALL_TRACKS checks the
				// repeat-off item.
				int menuId = R.id.repeat_mode_off;
				switch (mode)
				{
					case ONE_TRACK:
						menuId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						menuId = R.id.repeat_mode_all;
						break;
				}
				MenuItem modeItem = repeatMenu.findItem (menuId);
				if (modeItem != null)
				{
					modeItem.setChecked (true);
				}
			}
		}

		return super.onPrepareOptionsMenu (menu);
	}

	@Override
	public void onRequestPermissionsResult (int requestCode,
	                                        String[] permissions,
	                                        int[] grantResults)
	{
		// Codes 1 to 3 come from requestStoragePermission. An empty grantResults array means the
		// request was cancelled and nothing is set. The pending row is used as stored; a row of -1
		// fails isValidIndex in setRingtoneType, which then shows the could-not-get-item toast.
		boolean handled = false;
		switch (requestCode)
		{
			case 1:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setRingtoneType (pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				handled = true;
				break;
			}

			case 2:
			{
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setRingtoneType (pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				handled = true;
				break;
			}

			case 3:
			{
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setRingtoneType (pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				handled = true;
				break;
			}
		}
		if (!handled)
		{
			// Pass to base class
			super.onRequestPermissionsResult (requestCode, permissions, grantResults);
		}
		// The pending request is cleared for every code, handled or not.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart ()
	{
		super.onRestart ();

		// Check if playlist needs to be expanded
		if (playlistExpandable)
		{
			// Only an expandable playlist is reconsidered here: EXPANDED triggers a new expansion,
			// SAVED a reload with a one-day max age, and other statuses do nothing.
			AdManager.onRestart ();
			PlaylistStatus status = Audio475721_PlaylistManager.getStatus (this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist ();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				// Reload saved playlist if it is older than a day
				long maxAgeMillis = 24 * 60 * 60 * 1000;
				loadPlaylist (maxAgeMillis);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState (Bundle savedInstanceState)
	{
		super.onRestoreInstanceState (savedInstanceState);
	}

	@Override
	protected void onResume ()
	{
		super.onResume ();
	}

	// Retaining instance support
	@Override
	public Object onRetainCustomNonConfigurationInstance ()
	{
		// The base class supplies the retained object; this override only records that an instance
		// is being retained.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance ();
	}

	// Preserve state across activity stops
	@Override
	public void onSaveInstanceState (Bundle outState)
	{
		// Save state
		super.onSaveInstanceState (outState);
		// The pending track is saved only while a load is in flight, and onCreate uses its
		// presence to mark that a load must restart.
		if (pendingTrack != null)
		{
			outState.putParcelable ("GettingTrackInfo", pendingTrack);
		}
		outState.putString ("LastBad7Html", lastBadHtml);
		outState.putBoolean ("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is shown; otherwise the key
		// is absent and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById (R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY ();
				outState.putInt ("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString ("TrackInfoTitle", trackInfoTitle);
		outState.putString ("TrackInfoAlbum", trackInfoAlbum);
		outState.putString ("TrackInfoArtist", trackInfoArtist);
		outState.putString ("TrackInfoYear", trackInfoYear);
		outState.putString ("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString ("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean ("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean ("NeedRefreshAction", needRefresh);
		outState.putBoolean ("PlaylistIsExpandable", playlistExpandable);
		outState.putString ("StatusText", statusText);
	}

	// Connect to service
	@Override
	protected void onStart ()
	{
		// The player type from preferences is re-read on every start.
		super.onStart ();
		this.playerType = PodcastPreferences.getPlayerType (this);

		// Open connection to media player controls
		if (!serviceBound && !serviceStarted)
		{
			// The playback service is bound with the START action and player type 0;
			// onServiceConnected finishes setup when the binding arrives.
			serviceStarted = true;
			Intent intent = new Intent ("com.galmebex.eungeung.newmp3.music.hhgj.audio.action.START", null, this, AudioService.class);
			intent.putExtra ("com.galmebex.eungeung.newmp3.music.hhgj.extra.PLAYER_TYPE", 0);
			bindService (intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		Intent cacheIntent = new Intent ("com.galmebex.eungeung.newmp3.music.hhgj.AudioCache.action.START", null, this, AudioCacheService.class);
		// The cache service is started before it is bound, so it stays running after onStop
		// unbinds it, while the binding gives this activity direct calls.
		startService (cacheIntent);
		bindService (cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);

		// Listen for audio service broadcasts
		if (audioReceiver == null)
		{
			// All five playback actions go to AudioServiceReceiver, which ignores them unless this
			// playlist is the one playing.
			IntentFilter filter = new IntentFilter ("com.galmebex.eungeung.newmp3.music.hhgj.broadcast.STATE_CHANGED");
			filter.addAction ("com.galmebex.eungeung.newmp3.music.hhgj.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction ("com.galmebex.eungeung.newmp3.music.hhgj.broadcast.POSITION_CHANGED");
			filter.addAction ("com.galmebex.eungeung.newmp3.music.hhgj.broadcast.TRACK_CHANGED");
			filter.addAction ("com.galmebex.eungeung.newmp3.music.hhgj.broadcast.ERROR");
			filter.addCategory (Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver ();
			if (audioReceiver != null)
			{
				localBroadcastManager.registerReceiver (audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter ("com.galmebex.eungeung.newmp3.music.hhgj.SetRingtoneService.RINGTONE_SET");
			filter.addAction ("com.galmebex.eungeung.newmp3.music.hhgj.SetRingtoneService.ERROR");
			filter.addCategory (Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver ();
			if (ringtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver (ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter ("com.galmebex.eungeung.newmp3.music.hhgj.Audio475721.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction ("com.galmebex.eungeung.newmp3.music.hhgj.Audio475721.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction ("com.galmebex.eungeung.newmp3.music.hhgj.Audio475721.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction ("com.galmebex.eungeung.newmp3.music.hhgj.Audio475721.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction ("com.galmebex.eungeung.newmp3.music.hhgj.Audio475721.PlaylistManager.broadcast.ERROR");
			filter.addCategory (Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver ();
			if (playlistReceiver != null)
			{
				localBroadcastManager.registerReceiver (playlistReceiver, filter);
			}
		}

		if (cacheReceiver == null)
		{
			IntentFilter filter = new IntentFilter ("com.galmebex.eungeung.newmp3.music.hhgj.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction ("com.galmebex.eungeung.newmp3.music.hhgj.AudioCache.broadcast.DOWNLOADING");
			filter.addAction ("com.galmebex.eungeung.newmp3.music.hhgj.AudioCache.broadcast.DOWNLOADED");
			filter.addAction ("com.galmebex.eungeung.newmp3.music.hhgj.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction ("com.galmebex.eungeung.newmp3.music.hhgj.AudioCache.broadcast.DELETED");
			filter.addAction ("com.galmebex.eungeung.newmp3.music.hhgj.AudioCache.broadcast.ERROR");
			filter.addAction ("com.galmebex.eungeung.newmp3.music.hhgj.AudioCache.broadcast.LOADED");
			filter.addAction ("com.galmebex.eungeung.newmp3.music.hhgj.AudioCache.broadcast.SAVED");
			filter.addAction ("com.galmebex.eungeung.newmp3.music.hhgj.AudioCache.broadcast.CANCELLED");
			filter.addCategory (Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver ();
			// Registered without a null check on the new receiver, unlike the three above.
			localBroadcastManager.registerReceiver (cacheReceiver, filter);
		}

		// Update player controls
		refreshPlayerUi ();
	}

	// Disconnect from service
	@Override
	protected void onStop ()
	{
        // Order: save the expandable playlist, cancel the status check, unbind both services,
        // unregister all receivers, then drop cached views and stop the spinner.
        super.onStop ();

        // Save an expandable playlist unless it is already being saved
        if (playlistExpandable)
        {
	        if (!Audio475721_PlaylistManager.isSaving (this))
	        {
		        savePlaylist ();
	        }
        }

	    // Stop checking download status
        if (cacheTask != null)
        {
            // Cancelling with interrupt ends the loop at its next isCancelled check and suppresses
            // onPostExecute.
            cacheTask.cancel (true);
            cacheTask = null;
        }

		// Unbind from playback service
		if (serviceBound || serviceStarted)
		{
			// The playback connection is unbound when a bind was requested even if it never
			// connected; the cache connection is unbound on every stop because onStart binds it on
			// every start.
			unbindService (playbackConnection);
			serviceBound = false;
			serviceStarted = false;
		}
		unbindService (cacheConnection);
		audioCacheService = null;
		cacheBound = false;

		// Stop listening for broadcasts
		if (audioReceiver != null)
		{
			localBroadcastManager.unregisterReceiver (audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver (ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver (playlistReceiver);
			playlistReceiver = null;
		}
		if (cacheReceiver != null)
		{
			localBroadcastManager.unregisterReceiver (cacheReceiver);
			cacheReceiver = null;
		}

		// Cached view references are dropped so the next start looks them up again.
		trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation ();
    }

	@Override
	protected void onToolbarSwatchReady (int swatchColor, int controlColor)
	{
		// -1 means no swatch color; the control colors are applied either way.
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;
			LinearLayout musicControls = findViewById (R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor (toolbarColor);
			}
		}
		applyTheme (controlColor);
	}

	@Override
	protected void onUserLeaveHint ()
	{
	}

    // Receives playback service broadcasts
    // AudioService must call LocalBroadcastManager#sendBroadcast in order for this to receive it
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        /**
         * Broadcasts about another playlist are ignored, so this activity's controls reflect only
         * its own playlist.
         */
        @Override
        public void onReceive (Context context, Intent intent)
        {
            // Check for action
            String action = intent.getAction ();

            // Restrict to matching playlist
            if (!isPlayingThisPlaylist ())
            {
                return;
            }

            // Check action type
            if ("com.galmebex.eungeung.newmp3.music.hhgj.broadcast.STATE_CHANGED".equals (action))
            {
                // Check for state change
                String stateExtra = intent.getStringExtra ("com.galmebex.eungeung.newmp3.music.hhgj.extra.STATE");

                // Implement additional side effects
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf (stateExtra);
                // Preparing resets the bar and time and shows pause; Playing refreshes all
                // controls; Paused shows play and starts the blink; Stopped resets the bar and
                // time and stops the blink.
                switch (state)
                {
                    case Preparing:
                        if (audioService != null)
                        {
                            String text = audioService.getNowPlayingText ();
                            setTrackTitle (text);
                        }
                        updatePlayPauseButtons (true);
                        stopTimeBlink ();

                        if (seekBar != null)
                        {
                            seekBar.setProgress (0);
                        }
                        String time = "0:00";
                        setCurrentTimeText (time);

                        break;

                    case Playing:
                        // Refresh controls
                        refreshPlayerUi ();
                        updatePlayPauseButtons (true);
                        stopTimeBlink ();
                        break;

                    case Paused:
                        updatePlayPauseButtons (false);
                        if (blinkController != null)
                        {
                            blinkController.start ();
                        }
                        break;

                    case Stopped:
	                    // The seek bar is looked up again because onStop clears the cached
	                    // reference.
	                    if (seekBar == null)
	                    {
		                    seekBar = findViewById (R.id.seekbar);
	                    }
                        if (seekBar != null)
                        {
	                        seekBar.setProgress (0);
                        }
                        time = "0:00";
                        setCurrentTimeText (time);
                        updatePlayPauseButtons (false);
                        stopTimeBlink ();

                        // Clear the track title unless it shows "no track"
                        if (statusText != null && !statusText.equals (getString (R.string.no_track)))
                        {
                            setTrackTitle ("");
                        }

                        break;
                }

                // Update views
                RecyclerView.Adapter adapter = recyclerView.getAdapter ();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged ();
                }
            }
            else if ("com.galmebex.eungeung.newmp3.music.hhgj.broadcast.POSITION_CHANGED".equals (action))
            {
                // Check for position updates
                if (seekBar != null)
                {
                    // A missing position extra is treated as 0.
                    int curPosition = intent.getIntExtra ("com.galmebex.eungeung.newmp3.music.hhgj.extra.SEEK_POSITION", 0);
                    seekBar.setProgress (curPosition);
                    String time = TimeFormat.format (curPosition);
                    setCurrentTimeText (time);
                }
            }
            else if ("com.galmebex.eungeung.newmp3.music.hhgj.broadcast.NOW_PLAYING_TEXT_CHANGED".equals (action))
            {
                // Check for display name updates
                String nowPlayingText = intent.getStringExtra ("com.galmebex.eungeung.newmp3.music.hhgj.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track string. A non-empty text arriving while the
                // service is stopped and a real title is shown blanks the title, matching the
                // Stopped case above.
                if (nowPlayingText == null || nowPlayingText.length () == 0)
                {
                    nowPlayingText = getString (R.string.no_track);
                }
                else
                {
                    if (audioService != null && audioService.getState () == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals (getString (R.string.no_track)))
                    {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle (nowPlayingText);
            }
            else if ("com.galmebex.eungeung.newmp3.music.hhgj.broadcast.TRACK_CHANGED".equals (action))
            {
                // Track changes need no handling here
            }
            else if ("com.galmebex.eungeung.newmp3.music.hhgj.broadcast.ERROR".equals (action))
            {
                // Errors replace the track title, so they stay visible until the next title
                // update.
                String errorMessage = intent.getStringExtra ("com.galmebex.eungeung.newmp3.music.hhgj.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle (errorMessage);
                }
            }
        }

    }

	public class SetRingtoneReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive (Context context, Intent intent)
		{
			// Results need no handling here
		}

	}

	// Receives playlist manager broadcasts
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive (Context context, Intent intent)
		{
			// Handles the manager's results: LOADED and EXPANDED install the new playlist,
			// NOT_LOADED falls back to expansion, and an expansion error stops the spinner.
			String action = intent.getAction ();
			if ("com.galmebex.eungeung.newmp3.music.hhgj.Audio475721.PlaylistManager.broadcast.PLAYLIST_LOADED".equals (action))
			{
				// Determine if the service playlist needs to be replaced
				boolean updatePlaylist = false;
				// updatePlaylist is decided before playlist is replaced, because the comparison
				// must use the playlist the service was given earlier; afterwards it would compare
				// against the new one.
				if (audioService != null && (audioService.getPlaylist () == null || audioService.getPlaylist ()
						.isSamePlaylist (playlist)))
				{
					updatePlaylist = true;
				}

				// Reinitialize service with reloaded data
				Playlist.RepeatMode repeatMode = getRepeatMode ();
				Playlist.ShuffleMode shuffleMode = getShuffleMode ();
				Playlist extendedPlaylist = Audio475721_PlaylistManager.getCurrentPlaylist ();
				if (extendedPlaylist != null)
				{
					// The loaded file may carry other modes, so the stored shuffle and repeat
					// modes are applied to it.
					playlist = extendedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					bindPlaylist (playlist);

					// Reinitialize list
					refreshList ();

					// Update shuffle/repeat buttons
					updateShuffleIndicator (getShuffleMode ());
					updateRepeatIndicator (getRepeatMode ());

					// Save data
					savePlaylist ();

					// Update service playlist before refreshing UI
					if (updatePlaylist)
					{
						audioService.setPlaylist (playlist);
						audioService.startPosition = 0;
					}

					refreshPlayerUi ();

					if (audioService != null && isPlayingThisPlaylist ())
					{
						AudioService.PlaybackState state = audioService.getState ();
						if (state == AudioService.PlaybackState.Paused)
						{
							if (blinkController != null)
							{
								blinkController.start ();
							}
						}
					}
				}
			}
			else if ("com.galmebex.eungeung.newmp3.music.hhgj.Audio475721.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals (action))
			{
				// No saved playlist could be used, so a fresh one is built from the resource
				// arrays.
				expandPlaylist ();
			}
			else if ("com.galmebex.eungeung.newmp3.music.hhgj.Audio475721.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals (action))
			{
				// Determine if the service playlist needs to be replaced
				boolean updatePlaylist = false;
				// Same as the loaded case, but without saving, since the expand request asked the
				// manager to save, and without refreshing the player controls; the spinner stops
				// even when no playlist came back.
				if (audioService != null && (audioService.getPlaylist () == null || audioService.getPlaylist ()
						.isSamePlaylist (playlist)))
				{
					updatePlaylist = true;
				}

				// Reinitialize service with all data
				Playlist.RepeatMode repeatMode = getRepeatMode ();
				Playlist.ShuffleMode shuffleMode = getShuffleMode ();
				Playlist extendedPlaylist = Audio475721_PlaylistManager.getCurrentPlaylist ();
				if (extendedPlaylist != null)
				{
					// Use the expanded playlist
					playlist = extendedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					bindPlaylist (playlist);

					// Reinitialize list
					refreshList ();

					// Update shuffle/repeat buttons
					updateShuffleIndicator (getShuffleMode ());
					updateRepeatIndicator (getRepeatMode ());

					// Update service playlist
					if (updatePlaylist)
					{
						audioService.setPlaylist (playlist);
						audioService.startPosition = 0;
					}
				}

				stopRefreshAnimation ();
			}
			else if ("com.galmebex.eungeung.newmp3.music.hhgj.Audio475721.PlaylistManager.broadcast.PLAYLIST_SAVED".equals (action))
			{
			}
			else if ("com.galmebex.eungeung.newmp3.music.hhgj.Audio475721.PlaylistManager.broadcast.ERROR".equals (action))
			{
				String message = intent.getStringExtra ("com.galmebex.eungeung.newmp3.music.hhgj.PlaylistManager.extra.STATUS");
				if (message != null)
				{
					// valueOf throws IllegalArgumentException for a status name that is not a
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf (message);
					switch (status)
					{
						case ERROR_LOADING:
							// Optional
							break;

						case ERROR_SAVING:
							// Optional
							break;

						case ERROR_EXPANDING:
						{
							stopRefreshAnimation ();
							break;
						}

						default:
							break;
					}
				}
			}
		}

		/**
		 * @brief Re-initialize music playback controls using the given playlist
		 *
		 */
		private void bindPlaylist (Playlist playlist)
		{
			// The parameter shadows the field; callers assign the field first, so
			// Audio475721.this.playlist is the same new object. A service playlist that differs in
			// content and is a different playlist returns early, leaving the service untouched. A
			// same-identity playlist with changed content has its current track located in the new
			// list.
			if (audioService != null && playlist != null)
			{
				// Copy service playlist settings to new playlist
				Playlist oldServicePlaylist = audioService.getPlaylist ();
				if (oldServicePlaylist != null)
				{
					Playlist.ensureDefaults ();
					if (!oldServicePlaylist.contentEquals (Audio475721.this.playlist))
					{
						if (!oldServicePlaylist.isSamePlaylist (playlist))
						{
							return;
						}

						// Preserve current position if the current track is in the new list
						int trackIndex = oldServicePlaylist.getCurrentIndex ();
						// The stored index is kept when it still names the service's current item;
						// otherwise the item is searched by equality, then by URI, and the index
						// is set only when the search finds a valid row.
						if (trackIndex == -1 || !AudioItem.sameTrack (oldServicePlaylist.getItem (trackIndex), audioService.getCurrentItem ()))
						{
							AudioItem oldItem = audioService.getCurrentItem ();
							if (oldItem != null)
							{
								// Try item comparison before URL-based comparison
								trackIndex = playlist.indexOf (oldItem);
								if (trackIndex == -1)
								{
									// Try comparing by URL
									String uri = oldItem.uri;
									trackIndex = playlist.indexOfUri (uri);
								}
							}
							else
							{
								trackIndex = -1;
							}
						}
						if (playlist.isValidIndex (trackIndex))
						{
							playlist.setCurrentIndex (trackIndex);
						}
					}
					// Copying the service state lets the new playlist show the same play, pause or
					// stop state in its rows.
					playlist.playerState = audioService.getState ();
				}

				// Initialize service playlist
				audioService.setPlaylist (playlist);
				audioService.startPosition = 0;
			}
		}
	}

	/**
	 * Registered for all cache broadcasts in onStart, but reacts to none of them; the list's
	 * download state is refreshed by PlaybackCacheTask.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive (Context context, Intent intent)
		{
		}
	}

}
