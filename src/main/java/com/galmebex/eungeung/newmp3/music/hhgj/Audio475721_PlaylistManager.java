package com.galmebex.eungeung.newmp3.music.hhgj;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads and expands the playlist in the background. 
 * Posts broadcasts telling clients about the results. 
 * Also saves the expanded playlist to a local file. 
 */
public class Audio475721_PlaylistManager extends IntentService {

	/**
	 * Static, so the playlist outlives a single service instance and is shared with the static
	 * accessors used by other components.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set by a cancel request on the main thread. It is never reset, so every later load or expand
	 * handled by this instance is reported as cancelled.
	 */
	private volatile boolean cancelled;

	// broadcast manager
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Action signals
	 */
	public static final String ACTION_PREFIX = "com.galmebex.eungeung.newmp3.music.hhgj.Audio475721.PlaylistManager.";
	
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * Signals broadcasted by the playlist manager
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	/**
	 * Extra keys
	 */
	private static final String KEY_EXTRA_PREFIX = "com.galmebex.eungeung.newmp3.music.hhgj.PlaylistManager.extra.";
	
	// pass to load action
	public static final String EXTRA_FILENAME = KEY_EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = KEY_EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	// pass to expand action
	public static final String EXTRA_FILES_RES_ID = KEY_EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = KEY_EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = KEY_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = KEY_EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = KEY_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	// posted by playlist manager
	public static final String EXTRA_PLAYLIST_ID = KEY_EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_STATUS = KEY_EXTRA_PREFIX + "STATUS";

	/**
	 * SharedPreferences
	 */
	private static final String SHARED_PREFERENCES_NAME = 
			"com.galmebex.eungeung.newmp3.music.hhgj.Audio475721.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Default constructor
	 */
	public Audio475721_PlaylistManager() {
		super("Audio475721_PlaylistManager");
	}

	/**
	 * Creates an Intent to load a playlist from a local file. 
	 * Sets the maximum age of a playlist that will be loaded to zero,
	 * so any playlist file on the file system is loaded. 
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent loadIntent = new Intent(ACTION_LOAD, null, context, 
				Audio475721_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the age check in loadPlaylist, so a file of any age is
		// accepted.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}
	
	/**
	 * Loads a saved copy of the playlist from a local file. 
	 * Returns null if the file is missing or unreadable, if loading was 
	 * stopped, or if the file is older than maxAge (when maxAge is positive). 
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		// If the loader stops early, null is returned and the status stays LOADING, as set by
		// onHandleIntent.
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
			try {
				final long startTime = System.currentTimeMillis();	
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					// stopped early; the status is left unchanged
					return playlist;
				}
				else {
					// Age is measured from when this load started. For example, with a 24 h limit
					// (86,400,000 ms), a file saved 25 h earlier has age 90,000,000 and is STALE.
					// A timestamp in the future gives a negative age, which is also treated as
					// STALE.
					final long age = startTime - loader.timestamp;
					if (maxAge > 0L && (age < 0L || age > maxAge))  {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					// The playlist is built only after the age check passes, so a stale file never
					// becomes a Playlist.
					playlist = loader.read(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
					return playlist;
				}
			}
			// if the playlist file does not exist. 
			catch (FileNotFoundException fileNotFoundException) {
				newStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e)  {
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING; 
			}	
			// Reached only through one of the catches, because every path through the try returns.
			setStatus(newStatus);
		}

		return playlist;
	}

	/**
	 * Returns playlist status saved in persistent storage
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME, 
				Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				// setStatus stores name(), which valueOf reverses. Renaming or removing an enum
				// constant makes a previously stored value throw here.
				status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}


	/**
	 * Sets current playlist value
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Save the current expanded playlist to cache. 
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean saved = false;
		// A null playlist, or a null or empty filename, skips saving and falls through to
		// ERROR_SAVING with an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);					
				// Status is stored before broadcasting, so receivers that call getStatus see
				// SAVED.
				setStatus(PlaylistStatus.SAVED);
				final Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME,  filename);
				broadcastManager.sendBroadcast(intent);
				saved = true;
			}
			catch (IOException e)  {
				e.printStackTrace();
			}	
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Set playlist status in persistent storage
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		final SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, newStatus.name());
				// commit writes synchronously, so the static status queries see the new value as
				// soon as this returns.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcast an error
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whatever status was set last, so callers set the status before calling this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}


	/**
	 * Returns current expanded playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}


	

	/**
	 * Returns true if the expander thread is currently running, 
	 * otherwise returns false. 
	 */
	static boolean isExpanding(final ContextWrapper context) {
		// Reads the stored status, so it reports the last state written, not whether a thread is
		// actually alive.
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns true if the loader thread is currently running or 
	 * if the expander thread is currently running; 
	 * otherwise returns false. 
	 */
	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus currentStatus = getStatus(context);
		return (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns true if the playlist is currently being saved or 
	 * if the expander thread is currently running; 
	 * otherwise returns false. 
	 */
	static boolean isSaving(final ContextWrapper context) {
		final PlaylistStatus currentStatus = getStatus(context);
		return (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns the action prefix shared by all Intents and broadcasts
	 * associated with the playlist manager. 
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A save in progress is not cancelled on destroy, but a load is.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isExpanding() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			String action = intent.getAction();

			// load playlist
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				// get extras
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 1000 * 60 * 60 * 24 = 86,400,000 ms. This applies only when the extra is absent.
				// createLoadIntent always passes 0.
				long maxAge = 1000L * 60L * 60L * 24L; // 24 hours
				maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);

				// An empty or missing filename fails at once with ERROR_LOADING, before any file
				// access.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// load playlist
				final Playlist playlist = loadPlaylist(filename, maxAge);
				// Any of the three cancel signals results in CANCELLED_LOADING: the cancel flag, a
				// cancelled loader, or a cancelled expander left from an earlier expand.
				if (!cancelled) {
					if (loader == null || !loader.isCancelled()) {			
						if (expander == null || !expander.isCancelled()) {
							// broadcast intent            	
							if (playlist != null) {
								// successfully loaded!
								if (playlist != null) {
									final Intent loadedIntent = new Intent();
									loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
									loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
									// Set before broadcasting, so receivers that call
									// getCurrentPlaylist get the new playlist.
									currentPlaylist = playlist;
									loadedIntent.putExtra(EXTRA_FILENAME, filename);
									loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
									broadcastManager.sendBroadcast(loadedIntent);									
								}
							}
							else {
								// didn't load, for whatever reason
								final Intent notLoadedIntent = new Intent();
								notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
								notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The status tells receivers why loading failed: NOT_FOUND, STALE,
								// ERROR_LOADING, or LOADING if the loader stopped early.
								notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
								notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastManager.sendBroadcast(notLoadedIntent);								
							}
						}
						else {
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(filename, null);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);						
					}
				}
				else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			}

			// expand playlist
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expanding requires a playlist already loaded or set. Without one, it fails with
				// ERROR_EXPANDING.
				final Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// get extras
				final String oldId = oldPlaylist.id;
				// Callers must pass all four array ids, because the default 0 names no resource.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving happens only when the extra is true and the filename is not empty. A null
				// filename still reaches savePlaylist, which reports ERROR_SAVING.
				boolean save = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				// expand playlist based on the old playlist and resources
				Playlist playlist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylist.id);
					return;
				}
				else {
					if (oldPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// create playlist expander
							expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descs = resources.getStringArray(descResId);
								final String[] types = resources.getStringArray(typesResId);
								expander.description = oldPlaylist.description;
								expander.created = oldPlaylist.created;
								expander.url = oldPlaylist.url;
								expander.updated = oldPlaylist.updated;
								expander.ownerClassName = oldPlaylist.ownerClassName;
								playlist = expander.addTracks(files, titles, descs, types).build();
							}
						}
					}
				}
				// Checked after building, so a cancel that arrives during the build overrides a
				// successful result.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldId);
				}
				else {
					// broadcast intent
					if (playlist != null) {
						// success!
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							final Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before broadcasting, so receivers read the expanded
							// playlist from getCurrentPlaylist.
							currentPlaylist = playlist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}
						if (save) {
							// The save runs after the expanded broadcast. A save failure is
							// reported separately and does not undo EXPANDED.
							savePlaylist(playlist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldId);
					}
				}
			}

			// save current playlist
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever the static current playlist holds at this moment. If it is null,
				// ERROR_SAVING is reported.
				savePlaylist(currentPlaylist, filename);
			}

			// cancel action
			else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Runs on the main thread as soon as the request arrives, so it can stop a job the
				// worker thread is still running.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// Every intent, including the cancel intent, still goes to super, which queues it for
		// onHandleIntent. There, cancel does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}
