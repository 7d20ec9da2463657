/*
 * Runs playlist load, save and expand requests one at a time on the IntentService worker thread
 * and reports each outcome both as a LocalBroadcastManager broadcast and as a PlaylistStatus.
 * setStatus keeps that status in a field and in SharedPreferences, where readStatus and the is*
 * helpers read it from other components. A load reads a file through Playlist.PlaylistLoader,
 * rejects it when older than the allowed age and on success makes it the static currentPlaylist.
 * An expand adds tracks from string-array resources to currentPlaylist through a
 * Playlist.PlaylistBuilder, hands the result to AudioService and can save it afterwards. Cancel
 * requests reach the running task through the volatile fields loadTask, expandTask and cancelled.
 */
package com.galmebex.eungeung.newmp3.music.hhgj;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio475697_PlaylistManager extends IntentService {
	/**
	 * Shared by the four request actions and the five broadcast actions below; the extra keys use
	 * their own prefix.
	 */
	private static final String ACTION_PREFIX = "com.galmebex.eungeung.newmp3.music.hhgj.Audio475697.PlaylistManager.";

	public static String getActionPrefix() { return ACTION_PREFIX; }

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String EXTRA_PLAYLIST_FILENAME = "com.galmebex.eungeung.newmp3.music.hhgj.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECONDS = "com.galmebex.eungeung.newmp3.music.hhgj.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.galmebex.eungeung.newmp3.music.hhgj.PlaylistManager.extra.PLAYLIST_ID";

	private static final String EXTRA_PLAYLIST_FILES_RES_ID = "com.galmebex.eungeung.newmp3.music.hhgj.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_PLAYLIST_TITLES_RES_ID = "com.galmebex.eungeung.newmp3.music.hhgj.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID = "com.galmebex.eungeung.newmp3.music.hhgj.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_PLAYLIST_TRACK_TYPES_RES_ID = "com.galmebex.eungeung.newmp3.music.hhgj.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_PLAYLIST_AFTER_EXPANDING = "com.galmebex.eungeung.newmp3.music.hhgj.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	static final String BROADCAST_ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * Carries status.name() in error and not-loaded broadcasts.
	 */
	public static final String EXTRA_PLAYLIST_MANAGER_STATUS = "com.galmebex.eungeung.newmp3.music.hhgj.PlaylistManager.extra.STATUS";

	/**
	 * Holds the loader for a load and also the saver made in savePlaylist, which is why onDestroy
	 * checks for SAVING before cancelling it.
	 */
	private volatile Playlist.PlaylistLoader loadTask;
	private volatile Playlist.PlaylistBuilder expandTask;
	/**
	 * Set only by a cancel request and never cleared, so it lasts for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives the service instance; it is replaced on load success, expand success
	 * and through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist; an intent without this extra
	 * falls back to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio475697_PlaylistManager.class);
		intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECONDS, 0L);
		return intent;
	}

	/**
	 * Gives UNKNOWN when the preferences hold no STATUS key; otherwise the name written by
	 * setStatus is mapped back with valueOf.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPref = cw.getSharedPreferences("com.galmebex.eungeung.newmp3.music.hhgj.Audio475697.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPref != null && sharedPref.contains("STATUS"))
				playlistStatus = PlaylistStatus.valueOf(sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

		return playlistStatus;
	}

	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		// EXPANDING counts as loading here and as saving in isSaving.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.EXPANDING;
	}

	public Audio475697_PlaylistManager() {
		super("Audio475697_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any onHandleIntent call, and every broadcast helper relies on it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, loadTask is the saver, so it is not marked cancelled on destroy.
		if (status != PlaylistStatus.SAVING) {
			if (loadTask != null && (loadTask.isRunning() || loadTask.isPending()))
				loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expandTask != null && (expandTask.isRunning() || expandTask.isExpanding()))
			expandTask.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		final String action = intent.getAction();

		 if (ACTION_LOAD.equals(action)) {
			 setStatus(PlaylistStatus.LOADING);
			 String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
			 // defaults to one day
			 long maxAgeInMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, DateUtils.DAY_IN_MILLIS);
			 if (filename == null || "".equals(filename)) {
				 setStatus(PlaylistStatus.ERROR_LOADING);
				 broadcastError(filename, null);
			 }
			 else {
				 // Afterwards status is FRESH, STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
				 // when the loader reported cancel or failure, and the not-loaded broadcast
				 // carries whichever it is.
				 Playlist playlist = loadPlaylist(filename, maxAgeInMS);
				 // Cancellation is checked after the load, so it wins even when a playlist came
				 // back; an expandTask cancelled earlier in this instance also counts.
				 if (cancelled || loadTask != null && loadTask.isCancelled() || expandTask != null && expandTask.isCancelled()) {
					 setStatus(PlaylistStatus.CANCELLED_LOADING);
					 broadcastError(filename, null);
				 }
				 else if (playlist != null) {
					 broadcastLoadSuccess(playlist, filename);
				 }
				 else {
					 broadcastLoadFailure(filename);
				 }
			 }
		 }
		 else if (ACTION_SAVE.equals(action)) {
			 setStatus(PlaylistStatus.SAVING);
			 // The playlist to save is currentPlaylist, not an extra; savePlaylist sends its own
			 // success or error broadcast.
			 savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_PLAYLIST_FILENAME));
		 }
		 else if (ACTION_EXPAND.equals(action)) {
			 setStatus(PlaylistStatus.EXPANDING);
			 Playlist playlist = currentPlaylist;
			 if (playlist == null) {
				 setStatus(PlaylistStatus.ERROR_EXPANDING);
				 broadcastError(null, null);
			 }
			 else {
				 String playlistId = playlist.id;
				 int filesResId;
				 String[] files, titles, descriptions, trackTypes;
				 filesResId = intent.getIntExtra(EXTRA_PLAYLIST_FILES_RES_ID, 0);
				 int titlesResId = intent.getIntExtra(EXTRA_PLAYLIST_TITLES_RES_ID, 0);
				 int descriptionsResId = intent.getIntExtra(EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID, 0);
				 int trackTypesResId = intent.getIntExtra(EXTRA_PLAYLIST_TRACK_TYPES_RES_ID, 0);
				 String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
				 // Saving follows only when the flag is true and the filename is not empty; a null
				 // filename is then rejected by savePlaylist with ERROR_SAVING.
				 boolean savePlaylistAfterExpanding =  !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_PLAYLIST_AFTER_EXPANDING, false);
				 Playlist newPlaylist = null;
				 // A cancel that arrived before the work began ends the request without building
				 // anything.
				 if (cancelled) {
					 setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					 broadcastError(null, playlist.id);
					 return;
				 }
				 else {
					 Resources res = playlist != null ? getResources() : null;
					 if (res != null) {
						 // Kept in the field so onStartCommand and onDestroy can cancel it while
						 // addTracks and build run.
						 expandTask = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
						 if (expandTask != null) {
							 files = res.getStringArray(filesResId);
							 titles = res.getStringArray(titlesResId);
							 descriptions = res.getStringArray(descriptionsResId);
							 trackTypes = res.getStringArray(trackTypesResId);
							 // The expander starts from the current playlist's arrays, and addTracks
							 // adds the resource arrays read above.
							 expandTask.files = playlist.files;
							 expandTask.titles = playlist.titles;
							 expandTask.descriptions = playlist.descriptions;
							 expandTask.trackTypes = playlist.trackTypes;
							 expandTask.ownerClassName = playlist.ownerClassName;
							 newPlaylist = expandTask.addTracks(files, titles, descriptions, trackTypes).build();
						 }
					 }
				 }
				 // A cancel during building wins over a built result.
				 if (expandTask != null && expandTask.isCancelled()) {
					 setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					 broadcastError(null, playlistId);
				 }
				 else if (newPlaylist != null) {
					 setStatus(PlaylistStatus.EXPANDED);
					 // The service receives the expanded playlist, which also becomes current in
					 // broadcastExpandSuccess.
					 AudioService.onPlaylistExpanded(newPlaylist);
					 playlist = newPlaylist;
					 broadcastExpandSuccess(playlist);
					 // Saving moves status on from EXPANDED to SAVING and then SAVED or
					 // ERROR_SAVING.
					 if (savePlaylistAfterExpanding)
						 savePlaylist(playlist, filename);
				 }
				 else {
					 setStatus(PlaylistStatus.ERROR_EXPANDING);
					 broadcastError(null, playlistId);
				 }
			 }
		}
		else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// The cancel intent still goes to super.onStartCommand and is queued, where
				// onHandleIntent does nothing with it.
				cancelled = true;
				if (loadTask != null)
					loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expandTask != null)
					expandTask.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The status name is always included; filename and playlist id only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_PLAYLIST_MANAGER_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	private void broadcastLoadSuccess(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// currentPlaylist is set before sending, so a receiver reading getCurrentPlaylist sees
			// the new playlist.
			currentPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(broadcastIntent);
		}
	}

	private void broadcastLoadFailure(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_PLAYLIST_MANAGER_STATUS, status.name());
		broadcastIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	private void broadcastExpandSuccess(Playlist playlist) {
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(broadcastIntent);
		}
	}

	/**
	 * Gives null on cancel, loader failure, stale data or a file error, and sets status for the
	 * last two. Example: with the one-day default of 86,400,000 ms, a file stamped two days ago
	 * has age 172,800,000 and is STALE before read runs.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMS) {
		Playlist playlist = null;

		loadTask = new Playlist.PlaylistLoader();
		if (loadTask != null) {
			try {
				// Taken before load, so the age is measured from the start of the load.
				long now = System.currentTimeMillis();
				loadTask.load(this, filename);
				if (loadTask.isCancelled() || loadTask.hasFailed()) return null;
				long age = now - loadTask.timestamp;
				// A timestamp later than now gives a negative age, which is treated as stale too.
				if (maxAgeInMS > 0 && (age < 0 || age > maxAgeInMS)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loadTask.read(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioex) {
				ioex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * A null playlist, null or empty filename, or IOException all end at the ERROR_SAVING tail;
	 * success returns early to skip it.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing loadTask with the saver lets a cancel request mark the save as CANCELLED
			// too.
			loadTask = new Playlist.PlaylistLoader(playlist);
			if (loadTask == null)
				return;
			try {
				loadTask.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
				broadcaster.sendBroadcast(broadcastIntent);
				return;
			} catch (IOException ioex) {
				ioex.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field is set first, and commit writes synchronously, so readStatus elsewhere sees the
	 * new value once this returns.
	 */
	private void setStatus(PlaylistStatus playlistManagerStatus) {
		status = playlistManagerStatus;
		SharedPreferences sharedPref = getSharedPreferences("com.galmebex.eungeung.newmp3.music.hhgj.Audio475697.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPref != null) {
			SharedPreferences.Editor editor = sharedPref.edit();
			if (editor != null) {
				editor.putString("STATUS", playlistManagerStatus.name());
				editor.commit();
			}
		}
	}
}
