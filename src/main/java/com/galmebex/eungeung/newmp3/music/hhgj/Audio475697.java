/*
 * Runs one playlist screen from start to finish. The track list comes either straight from
 * resource arrays or, for expandable playlists, from Audio475697_PlaylistManager, which loads a
 * saved JSON file or expands and saves the list and answers through local broadcasts. Playback
 * lives in AudioService and the download cache in AudioCacheService. Both are bound in onStart and
 * released in onStop, and three receivers registered in the same window keep the player bar, rows
 * and cache records in step. Repeat and shuffle modes persist in shared preferences and are pushed
 * to both this screen's playlist and the service's.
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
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
 * The screen of playlist Audio475697: its tracks, built, saved and loaded by
 * Audio475697_PlaylistManager, played by AudioService under the player controls; each track offers
 * its info, use as a system sound, sharing and the download cache.
 */
public class Audio475697 extends AndromoActivity implements
    View.OnClickListener,
    PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemMenuListener
{
    /**
     * Mirrors AudioService broadcasts onto the player bar. Every broadcast is ignored unless the
     * service is playing this screen's playlist, so another screen's playback never moves this
     * bar.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
            {
                return;
            }

            if ("com.galmebex.eungeung.newmp3.music.hhgj.broadcast.STATE_CHANGED".equals(action))
            {
                // valueOf throws for a missing (null) or unknown state name, so every
                // STATE_CHANGED broadcast must carry a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(intent.getStringExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.STATE")))
                {
                    case Playing:
                    {
                        refreshPlayerViews();
                        updatePlayPauseVisibility(true);
                        // Playing ends any pause blink and leaves the current time visible.
                        stopTimeBlink();
                        break;
                    }

                    case Stopped:
                    {
                        // onStop nulls the seek bar field, so it may need to be found again here.
                        if (seekBar == null)
                        {
                            seekBar = findViewById(R.id.seekbar);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseVisibility(false);
                        stopTimeBlink();

                        // The title is blanked only when it shows something other than the
                        // no-track text, so an idle bar keeps its placeholder.
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitleText("");
                        }

                        break;
                    }

                    case Paused:
                    {
                        updatePlayPauseVisibility(false);

                        // Paused makes the current time blink until a Playing, Stopped or
                        // Preparing state stops it.
                        if (timeBlinker != null)
                        {
                            timeBlinker.start();
                        }

                        break;
                    }

                    case Preparing:
                    {
                        // Preparing shows the new track's text at once and resets the position to
                        // the start, before the service reports any progress.
                        if (audioService != null)
                        {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }

                        // The pause button shows while preparing because playback follows.
                        // updatePlayPauseVisibility still confirms that this playlist is the one
                        // playing.
                        updatePlayPauseVisibility(true);
                        stopTimeBlink();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    }

                    default:
                    {
                        break;
                    }
                }

                // Every state change redraws all rows so the playing marker moves. recyclerView is
                // set in onCreate, which runs before onStart registers this receiver.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            if ("com.galmebex.eungeung.newmp3.music.hhgj.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The seek bar's max is the track duration in milliseconds (set in
                    // refreshPlayerViews), so the position maps straight onto it. A missing extra
                    // moves the bar to 0.
                    int millisecs = intent.getIntExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(millisecs);
                    setCurrentTimeText(TimeFormat.format(millisecs));
                }

                return;
            }

            if ("com.galmebex.eungeung.newmp3.music.hhgj.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.NOW_PLAYING_TEXT");

                // A missing or empty text shows the no-track placeholder instead.
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else
                {
                    // While stopped, a real title is blanked when the bar already shows something
                    // other than the placeholder, matching the Stopped branch above.
                    if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }
                }

                setTrackTitleText(text);

                return;
            }

            if ("com.galmebex.eungeung.newmp3.music.hhgj.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.ERROR_MESSAGE");

                // An error without a message leaves the title as it is.
                if (message != null)
                {
                    setTrackTitleText(message);
                }
            }
        }
    }

    /**
     * Any cache LOADED broadcast reruns syncCache, which starts a new background reconciliation
     * only while the cache service is bound.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            syncCache();
        }
    }

    /**
     * Handles the playlist manager's replies. A loaded or expanded playlist replaces this
     * screen's, a missing saved file triggers an expansion, and an expansion error stops the
     * refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.galmebex.eungeung.newmp3.music.hhgj.Audio475697.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Taken before playlist is replaced, so it compares against the old list. Unlike
                // isPlayingThisPlaylist(), a service with no playlist yet counts as playing this
                // one, so the new list is handed to it.
                boolean isPlayingThisPlaylist = (
                    audioService != null &&
                    (audioService.getPlaylist() == null ||
                     audioService.getPlaylist().isSamePlaylist(playlist)));

                // The saved modes override whatever modes the loaded playlist carries, so the
                // user's last choice wins over the file.
                Playlist.RepeatMode repeatMode = readRepeatMode();
                Playlist.ShuffleMode shuffleMode = readShuffleMode();
                // The manager hands the result over through its static state, not through the
                // broadcast's extras.
                Playlist newPlaylist = Audio475697_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Carries the service's current track over into the new list, then gives the
                    // list to the service when the playlist matches.
                    mergePlaylist(playlist);

                    refreshList();
                    syncCache();
                    updateShuffleIcon(readShuffleMode());
                    updateRepeatIcon(readRepeatMode());

                    // Writes the just-loaded list back through the manager, now carrying the
                    // restored modes.
                    savePlaylistFile();

                    if (isPlayingThisPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlayerViews();

                    // Uses the live check now that playlist is the new list. refreshPlayerViews
                    // does not start the blink, so a paused service restarts it here.
                    if (audioService != null &&
                        isPlayingThisPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (timeBlinker != null)
                        {
                            timeBlinker.start();
                        }
                    }
                }
            }
            else if ("com.galmebex.eungeung.newmp3.music.hhgj.Audio475697.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved file, so the playlist is built afresh by expansion; its reply
                // arrives as PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.galmebex.eungeung.newmp3.music.hhgj.Audio475697.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same sequence as PLAYLIST_LOADED, with two differences. Nothing is saved here,
                // because expandPlaylist already asks the manager to save after expanding. The
                // spinner is stopped even when no playlist came back.
                boolean isPlayingThisPlaylist = (
                    audioService != null &&
                    (audioService.getPlaylist() == null ||
                     audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = readRepeatMode();
                Playlist.ShuffleMode shuffleMode = readShuffleMode();
                Playlist newPlaylist = Audio475697_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergePlaylist(playlist);

                    refreshList();
                    syncCache();
                    updateShuffleIcon(readShuffleMode());
                    updateRepeatIcon(readRepeatMode());

                    if (isPlayingThisPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshSpinner();
            }
            else if ("com.galmebex.eungeung.newmp3.music.hhgj.Audio475697.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.galmebex.eungeung.newmp3.music.hhgj.PlaylistManager.extra.STATUS");

                // valueOf throws on an unknown status name. Only expansion errors end the spinner;
                // other errors leave the screen as it is.
                if (status != null && PlaylistStatus.valueOf(status) == PlaylistStatus.ERROR_EXPANDING)
                {
                    stopRefreshSpinner();
                }
            }
        }
    }

    @Override
    public final void onItemClick(int vpos)
    {
        // The row position is used directly as the playlist index.
        playTrack(vpos);
    }

    @Override
    public final void onCreateItemMenu(ContextMenu menu, int itemId)
    {
        // Builds a track's context menu. The group id encodes the action (onContextItemSelected
        // switches on it) and the item id is the track index, so one handler serves every row.
        AudioItem item = playlist != null ? playlist.getItem(itemId) : null;

        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(6, itemId, Menu.NONE, R.string.audio_context_menu_track_info);

            // The ringtone entry needs a phone radio; hasTelephony also answers yes when the
            // telephony service is unavailable.
            if (hasTelephony())
            {
                menu.add(1, itemId, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            menu.add(2, itemId, Menu.NONE, R.string.audio_context_menu_notification_sound);
            menu.add(3, itemId, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            menu.add(4, itemId, Menu.NONE, R.string.audio_context_menu_share);

            // Cache and playback entries appear only for cacheable tracks that are not live
            // streams.
            if (item.isCacheable() && !item.type.isLiveStream())
            {
                // Without a bound cache the record reads as empty, so the download entries are
                // offered. The chosen command then goes to the service as an intent instead.
                CacheItem ci = cacheService != null ? cacheService.getStatus(item.uri) : CacheItem.empty();
                // isPlayingThisPlaylist() is checked first, so audioService is non-null in the
                // branches below whenever current is true.
                boolean current = isPlayingThisPlaylist() && playlist.isCurrentIndex(itemId);

                // A queued or running download can only be cancelled. A finished download offers
                // neither download entry.
                if (ci.state == CacheItem.CacheState.QUEUED || ci.state == CacheItem.CacheState.DOWNLOADING)
                {
                    menu.add(13, itemId, Menu.NONE, R.string.audio_context_menu_cancel_download);
                }
                else if (!ci.downloaded)
                {
                    menu.add(11, itemId, Menu.NONE, R.string.audio_context_menu_download_and_play);
                    menu.add(12, itemId, Menu.NONE, R.string.audio_context_menu_download);
                }

                // Exactly one of pause, resume or play appears, depending on the state of the
                // current track.
                if (current && audioService.isPlaying())
                {
                    menu.add(16, itemId, Menu.NONE, R.string.audio_context_menu_pause);
                }
                else if (current && audioService.isPaused())
                {
                    menu.add(15, itemId, Menu.NONE, R.string.audio_context_menu_resume);
                }
                else
                {
                    menu.add(14, itemId, Menu.NONE, R.string.audio_context_menu_play);
                }

                // Stop and restart are offered only for the current track while the service has
                // something loaded.
                if (current && audioService.hasTrackLoaded())
                {
                    menu.add(17, itemId, Menu.NONE, R.string.audio_context_menu_stop);
                    menu.add(18, itemId, Menu.NONE, R.string.audio_context_menu_restart);
                }

                if (ci.downloaded)
                {
                    menu.add(19, itemId, Menu.NONE, R.string.audio_context_menu_delete_download);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio475697_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent screens come from a string array resource; AndromoActivity.findParent picks the
        // first declared activity among them.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Uses the shared static checker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            // Returns from the system write-settings screen opened by requestWriteSettings.
            // requestCode and pendingTrack still hold the chosen sound type and track.
            case PERMISSION_REQUEST_WRITE_SETTINGS:
            {
                // Whether access was granted is judged by rechecking canWriteSettings(), not by
                // resultCode.
                if (canWriteSettings())
                {
                    // -1 in either field means there is no pending request, so nothing is set.
                    if (this.requestCode != -1 && pendingTrack != -1)
                    {
                        setAudioWithPermission(this.requestCode, pendingTrack);
                    }
                }
                else
                {
                    // Refused: the pending sound request is dropped.
                    this.requestCode = -1;
                    pendingTrack = -1;
                }

                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();

            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    Intent intent;

                    // Play always hands this screen's playlist to the service first, so tapping
                    // play after another screen played moves playback over to this list.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Starts from the playlist's current index; with no playlist, index 0 is sent.
                    intent.putExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.PLAYER_TYPE", 0);

                    startService(intent);
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // When another playlist (or none) is playing, prev and next only move this list's
                // selection and redraw it; nothing starts playing.
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                Playlist.ShuffleMode current = readShuffleMode();
                Playlist.ShuffleMode newMode;
                String message;

                // Shuffle toggles between two modes; any mode other than SEQUENTIAL counts as on.
                if (current == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    newMode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                }
                else
                {
                    newMode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }

                setShuffleMode(newMode, message);
            }
            else if (id == R.id.indicator_repeat)
            {
                String message;
                Playlist.RepeatMode current = readRepeatMode();
                Playlist.RepeatMode newMode;

                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. For example, from ONE_TRACK
                // the next tap gives ALL_TRACKS with the repeating-all toast.
                switch (current)
                {
                    case OFF:
                    {
                        newMode = Playlist.RepeatMode.ONE_TRACK;
                        message = getString(R.string.repeating_current_song);
                        break;
                    }

                    case ONE_TRACK:
                    {
                        newMode = Playlist.RepeatMode.ALL_TRACKS;
                        message = getString(R.string.repeating_all_songs);
                        break;
                    }

                    case ALL_TRACKS:
                    {
                        newMode = Playlist.RepeatMode.OFF;
                        message = getString(R.string.repeat_is_off);
                        break;
                    }

                    default:
                    {
                        // A mode outside the three leaves the repeat setting unchanged.
                        return;
                    }
                }

                setRepeatMode(newMode, message);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Intent intent = null;
        int itemId = item.getItemId();
        int groupId = item.getGroupId();

        // An item id of -1 is not a track index, so such items go to the platform.
        if (itemId == -1)
        {
            return super.onContextItemSelected(item);
        }

        // Group ids match the ones onCreateItemMenu assigns, and the item id is the track index.
        switch (groupId)
        {
            case 1:
            {
                // Setting a system sound needs write-settings access first. Without it the user is
                // asked, and the request resumes in onActivityResult.
                if (canWriteSettings())
                {
                    setAudioWithPermission(PERMISSION_REQUEST_RINGTONE, itemId);
                }
                else
                {
                    requestWriteSettings(PERMISSION_REQUEST_RINGTONE, itemId);
                }

                return true;
            }

            case 2:
            {
                if (canWriteSettings())
                {
                    setAudioWithPermission(PERMISSION_REQUEST_NOTIFICATION, itemId);
                }
                else
                {
                    requestWriteSettings(PERMISSION_REQUEST_NOTIFICATION, itemId);
                }

                return true;
            }

            case 3:
            {
                if (canWriteSettings())
                {
                    setAudioWithPermission(PERMISSION_REQUEST_ALARM, itemId);
                }
                else
                {
                    requestWriteSettings(PERMISSION_REQUEST_ALARM, itemId);
                }

                return true;
            }

            case 4:
            {
                // The field is read once into a local, so the checks and the use below see the
                // same playlist object.
                Playlist playlist = this.playlist;

                if (playlist != null)
                {
                    AudioItem trackItem = playlist.getItem(itemId);

                    if (trackItem != null)
                    {
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        // describeTrack already wraps the text in the listening-to string.
                        intent.putExtra(Intent.EXTRA_TEXT, describeTrack(trackItem));
                        startActivity(intent);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                return true;
            }

            case 6:
            {
                Playlist playlist = this.playlist;

                if (playlist != null)
                {
                    AudioItem trackItem = playlist.getItem(itemId);

                    if (trackItem != null)
                    {
                        // onPrepareDialog reads pendingItem when the wait dialog is shown and
                        // starts the metadata load for this track.
                        pendingItem = trackItem;

                        showDialog(DIALOG_WAIT_FOR_TRACK_INFO);
                    }
                }

                return true;
            }

            case 11:
            {
                Playlist playlist = this.playlist;

                if (playlist != null)
                {
                    AudioItem trackItem = playlist.getItem(itemId);

                    // The same rule as the menu. A track that fails it breaks out of the switch,
                    // and the method still returns true at the end.
                    if (trackItem != null &&
                        trackItem.isCacheable() &&
                        !trackItem.type.isLiveStream())
                    {
                        // Each PendingIntent gets its own request code from IdGenerator. Pending
                        // intents built from otherwise equal intents would be treated as the same
                        // one, because extras are not compared.
                        int requestCode = IdGenerator.next();
                        String title = trackItem.title;
                        // The play command names the playlist by id and by the manager's action
                        // prefix. It also carries a pending intent that loads this screen's saved
                        // playlist file.
                        Intent playIntent = new Intent("com.galmebex.eungeung.newmp3.music.hhgj.audio.action.PLAY", null, this, AudioService.class);

                        playIntent.putExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.PLAYER_TYPE", 0);
                        playIntent.putExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.PLAYLIST_ID", playlist.id);
                        playIntent.putExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.PLAYLIST_MANAGER_PREFIX", Audio475697_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio475697_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);

                        playIntent.putExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));

                        // Immutable, so whoever fires it cannot change the extras set above.
                        PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);

                        // With the cache bound, the download is queued directly. Otherwise the
                        // same request goes to AudioCacheService as a DOWNLOAD intent, which also
                        // starts that service.
                        if (cacheService != null)
                        {
                            cacheService.enqueueDownload(trackItem.uri, false, true, pendingPlayIntent);
                        }
                        else
                        {
                            intent = new Intent("com.galmebex.eungeung.newmp3.music.hhgj.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.FROM_URI", trackItem.uri);
                            intent.putExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.AUTOPLAY", true);
                            intent.putExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.AUTOPLAY_INTENT", pendingPlayIntent);

                            startService(intent);
                        }

                        return true;
                    }
                }

                break;
            }

            case 12:
            {
                Playlist playlist = this.playlist;

                if (playlist != null)
                {
                    AudioItem trackItem = playlist.getItem(itemId);

                    if (trackItem != null &&
                        trackItem.isCacheable() &&
                        !trackItem.type.isLiveStream())
                    {
                        // Plain download without autoplay, by the same two routes as the case
                        // above.
                        if (cacheService != null)
                        {
                            cacheService.startDownload(trackItem.uri);
                        }
                        else
                        {
                            intent = new Intent("com.galmebex.eungeung.newmp3.music.hhgj.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.FROM_URI", trackItem.uri);
                            intent.putExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.AUTOPLAY", false);

                            startService(intent);
                        }

                        return true;
                    }
                }

                break;
            }

            case 13:
            {
                Playlist playlist = this.playlist;

                // Cancelling needs the bound service. Without it the case breaks out and the
                // method still returns true.
                if (playlist != null && cacheService != null)
                {
                    AudioItem trackItem = playlist.getItem(itemId);

                    if (trackItem != null)
                    {
                        cacheService.cancelDownload(trackItem.uri);

                        return true;
                    }
                }

                break;
            }

            case 14:
            case 15:
            {
                // Play and resume both go through playTrack, which selects the index and sends a
                // fresh play command.
                playTrack(itemId);
                return true;
            }

            case 16:
            {
                Playlist playlist = this.playlist;

                // Applies only to the track that is current in this playlist while the service
                // holds this playlist; otherwise the case breaks out.
                if (audioService != null &&
                    playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(itemId))
                {
                    // Both values are reset before each command this screen sends to the service,
                    // as in playTrack and the play button.
                    audioService.startPosition = 0;
                    audioService.setResumeOnPrepare(false);

                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }

                break;
            }

            case 17:
            {
                Playlist playlist = this.playlist;

                if (audioService != null &&
                    playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(itemId))
                {
                    audioService.startPosition = 0;
                    audioService.setResumeOnPrepare(false);

                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }

                break;
            }

            case 18:
            {
                boolean handled = false;
                Playlist playlist = this.playlist;

                if (audioService != null && playlist != null)
                {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(itemId))
                    {
                        audioService.startPosition = 0;
                        audioService.setResumeOnPrepare(false);
                        // Restarting the current track seeks to 0 and also zeroes the cached
                        // progress stored under the item's key.
                        audioService.seekTo(0);

                        if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getItemKey(itemId), 0);
                        }

                        handled = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setProgress(playlist.getItemKey(itemId), 0);
                        handled = true;
                    }

                    // Rows are redrawn to show the reset. With no adapter the case falls through
                    // to the final return true.
                    if (handled)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }

                break;
            }

            case 19:
            {
                Playlist playlist = this.playlist;

                if (playlist != null)
                {
                    AudioItem trackItem = playlist.getItem(itemId);

                    if (trackItem != null)
                    {
                        if (cacheService != null)
                        {
                            // Deletion takes the same two routes as downloading: a direct call
                            // when bound, a DELETE intent otherwise.
                            cacheService.deleteCachedFile(trackItem.uri);
                        }
                        else
                        {
                            intent = new Intent("com.galmebex.eungeung.newmp3.music.hhgj.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.FROM_URI", trackItem.uri);

                            startService(intent);
                        }

                        return true;
                    }
                }

                break;
            }

            default:
            {
                return super.onContextItemSelected(item);
            }
        }

        // Cases that break out of the switch still report the item as handled.
        return true;
    }

    @Override
    public void onCreate(Bundle state)
    {
        // The base onCreate sets the layout through setContentView(), so the views below can be
        // found.
        super.onCreate(state);

        // Local broadcasts stay inside this process; the receivers registered in onStart use this
        // manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio475697_activity_title);

        ViewStub v = findViewById(R.id.music_controls);

        if (v != null)
        {
            // The player bar is a ViewStub filled with music_controls. With NO_ID, the inflated
            // root keeps its own id from that layout when it replaces the stub.
            v.setLayoutResource(R.layout.music_controls);
            v.setInflatedId(View.NO_ID);

            if (v.inflate() == null)
            {
                v.setVisibility(View.GONE);
            }
        }

        playButton = findViewById(R.id.play);
        pauseButton = findViewById(R.id.pause);

        // Buttons missing from the layout are skipped, so the layout may leave any of them out.
        for (int id : new int[] { R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat })
        {
            View button = findViewById(id);

            if (button != null)
            {
                button.setOnClickListener(this);
            }
        }

        recyclerView = findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        // Only used as the colour argument to AppColors.getLabel when sharing.
        defaultColor = AppColors.resolve(this);

        boolean gettingTrackInfo = false;

        // Restores the track-info dialog, status text, spinner and refresh flags after recreation;
        // the keys match onSaveInstanceState.
        if (state != null)
        {
            showingTrackInfo = state.getBoolean("ShowingTrackInfo");

            lastBadHtml = state.getString("LastBad7Html");

            pendingItem = state.getParcelable("GettingTrackInfo");

            // A saved pendingItem means a metadata load was under way.
            gettingTrackInfo = pendingItem != null;

            trackInfoTitle = state.getString("TrackInfoTitle");
            trackInfoAlbum = state.getString("TrackInfoAlbum");
            trackInfoArtist = state.getString("TrackInfoArtist");
            trackInfoYear = state.getString("TrackInfoYear");
            trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            trackInfoDescription = state.getString("TrackInfoDescription");
            trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);
            statusText = state.getString("StatusText");

            if (statusText != null)
            {
                setTrackTitleText(statusText);
            }

            startProgressPending = state.getBoolean(START_PROGRESS);
            needRefreshAction = state.getBoolean("NeedRefreshAction");
            playlistExpandable = state.getBoolean("PlaylistIsExpandable");
        }

        // While the manager is already loading, no second request is sent; the reply arrives
        // through PlaylistManagerReceiver.
        if (!Audio475697_PlaylistManager.isLoading(this))
        {
            // Expandable playlists go through the manager and its saved file. Others are built
            // synchronously from the resource arrays.
            playlistExpandable = Playlist.isExpandable(
                this,
                R.array.Audio475697_track_types,
                R.array.Audio475697_track_files);

            if (playlistExpandable)
            {
                // Only expandable playlists get the refresh item in the options menu.
                needRefreshAction = true;

                // While track info is showing or loading, the load asks for max age 0 instead of
                // one day.
                loadPlaylist((showingTrackInfo || gettingTrackInfo) ? 0 : PLAYLIST_LOAD_MAX_AGE);
            }
            else
            {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                // Same path, source, modes and owner that expandPlaylist sets, so both routes
                // build the playlist with the same settings.
                builder.path = "Audio475697/playlist_906139_702461_475697";

                builder = builder.fromResources(
                    this,
                    R.array.Audio475697_track_files,
                    R.array.Audio475697_track_titles,
                    R.array.Audio475697_track_descriptions,
                    R.array.Audio475697_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = readShuffleMode();
                builder.repeatMode = readRepeatMode();
                builder.ownerClassName = getClass().getName();

                playlist = builder.build();

                refreshList();
            }
        }
        else
        {
            // Without saved state the flags are recomputed; with saved state they were restored
            // above.
            if (state == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio475697_track_types,
                    R.array.Audio475697_track_files);
            }

            // Only an expansion shows the spinner; a plain load does not.
            if (Audio475697_PlaylistManager.isExpanding(this))
            {
                startRefreshSpinner();
            }
        }

        // The hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(
            this,
            findViewById(R.id.contentAdLayout));

        // -1 makes applyToolbarTheme read the text colour from the toolbar theme.
        // onToolbarSwatchReady applies colours again later with the swatch value.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                LayoutInflater factory = LayoutInflater.from(this);

                // Kept in trackInfoView so onPrepareDialog can fill it and onSaveInstanceState can
                // read its scroll offset.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Either way of closing clears showingTrackInfo. onPrepareDialog needs
                            // that flag set before it fills the view.
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    }).create();

                break;
            }

            case DIALOG_WAIT_FOR_TRACK_INFO:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            // Cancelling the wait stops the metadata task and forgets the item.
                            // removeDialog drops the managed dialog, so the next showDialog builds
                            // it anew.
                            if (infoTask != null)
                            {
                                infoTask.cancel(true);
                                infoTask = null;

                                pendingItem = null;

                                removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
                            }
                        }
                    });

                dialog = progressDialog;
                break;
            }

            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        MenuItem item = menu.findItem(R.id.share);

        if (item != null)
        {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item.setIcon(R.drawable.ic_share_black_24dp);
        }

        // The refresh item exists only for expandable playlists. A spinner request made before the
        // menu existed is honoured here.
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressPending)
            {
                startRefreshSpinner();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy()
    {
        // A running metadata task is cancelled so it does not report to a destroyed screen.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = true;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                Toast.makeText(
                    this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                break;
            }

            case R.id.refresh:
            {
                // The scroll position is saved first, because the expanded list is shown through
                // refreshList, which scrolls back to the stored row.
                savePlaybackState();
                expandPlaylist();
                break;
            }

            case R.id.shuffle_mode_on:
            {
                // result false passes these items on to the base handler as well.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            }

            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            }

            case R.id.repeat_mode_all:
            {
                // Without a playlist the mode is neither changed nor saved, and the item goes to
                // the base handler.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    result = false;
                }

                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    result = false;
                }

                break;
            }

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                {
                    result = false;
                }

                break;
            }

            case R.id.share:
            {
                // Shares the playing track when the service has one loaded, else this list's
                // current item, else the app label. For example, now-playing "A" with a shareable
                // URL u gives the listening-to text for "A" followed by a space and u.
                String message = "";

                if (audioService != null && audioService.hasTrackLoaded())
                {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0)
                    {
                        // The placeholder text is not treated as a title.
                        if (!title.equals(getString(R.string.no_track)))
                        {
                            message = getString(R.string.listening_to, title);
                        }
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.hasShareableUrl())
                    {
                        if (message.length() > 0)
                        {
                            message += " ";
                        }

                        message += currentItem.uri;
                    }
                }
                else
                {
                    if (playlist != null)
                    {
                        // -1 means there is no current item. The message stays empty and falls
                        // back to the app label below.
                        if (playlist.getCurrentIndex() != -1)
                        {
                            message = describeTrack(playlist.getCurrentItem());
                        }
                    }
                }

                if (message.length() == 0)
                {
                    message = getString(R.string.listening_to, AppColors.getLabel(this, defaultColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);

                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(intent);
                }

                break;
            }

            default:
            {
                result = false;
                break;
            }
        }

        if (!result)
        {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Stores the first fully visible row each time the screen leaves the foreground.
        savePlaybackState();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                // Fills the view only while the info is meant to be shown and the dialog's view
                // exists.
                if (!showingTrackInfo || trackInfoView == null)
                {
                    break;
                }

                TextView titleTextView = trackInfoView.findViewById(R.id.title_text);

                if (titleTextView != null)
                {
                    titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                showTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
                showTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
                showTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
                showTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);

                final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);

                // The saved scroll offset is restored only when a description is shown. post waits
                // until after layout, so the scroll takes effect.
                if (showTrackInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription) &&
                    scrollView != null)
                {
                    scrollView.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            scrollView.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }

                break;
            }

            case DIALOG_WAIT_FOR_TRACK_INFO:
            {
                final AudioItem item = pendingItem;

                if (item == null)
                {
                    // No item to describe: the failure is reported through a runnable on the main
                    // handler.
                    handler.post(new TrackListFailureRunnable(this));
                }
                else if (item.type.isLiveStream())
                {
                    // For live streams the status page is fetched unless this URL equals
                    // lastBadHtml. Such a URL shows the info at once with empty metadata.
                    if (hasNewHtml(item.uri))
                    {
                        MetadataTask task = new MetadataTask(new TrackListLoadListener(this, item));
                        infoTask = task;
                        task.execute(item.uri);
                    }
                    else
                    {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                }
                else if (item.isAsset())
                {
                    // Assets live under the playlist's folder when it has one; for example, folder
                    // "a" and uri "b.mp3" open "a/b.mp3".
                    String path = playlist != null ? playlist.folder : null;

                    path = (path != null && !"".equals(path)) ? path + "/" + item.uri : item.uri;

                    try
                    {
                        AssetInfoTask task = new AssetInfoTask(new TrackListMetadataCallback(this, item));
                        // openFd can throw before the task exists; the fallback runnable then
                        // takes over.
                        task.execute(getAssets().openFd(path));
                        infoTask = task;
                    }
                    catch (IOException e)
                    {
                        handler.post(new TrackListFallbackRunnable(this, item));
                    }
                }
                else
                {
                    // Any other track is read by FileMetadataLoader from its uri.
                    FileMetadataLoader task = new FileMetadataLoader(new TrackListMetadataCallback(this, item));
                    infoTask = task;
                    task.execute(item.uri);
                }

                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Each time the menu opens, the submenu entry matching the saved mode is checked.
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();

            if (submenu != null)
            {
                item = submenu.findItem(
                    (readShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                     R.id.shuffle_mode_off :
                     R.id.shuffle_mode_on));

                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();

            if (submenu != null)
            {
                Playlist.RepeatMode mode = readRepeatMode();
                // OFF, and any mode not listed below, checks repeat_mode_off.
                int id = R.id.repeat_mode_off;

                switch (mode)
                {
                    case ONE_TRACK:
                    {
                        id = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS:
                    {
                        id = R.id.repeat_mode_all;
                        break;
                    }

                    default:
                    {
                        break;
                    }
                }

                item = submenu.findItem(id);

                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults)
    {
        // The request code is the sound type chosen in onContextItemSelected, and pendingTrack
        // still holds the track index.
        switch (requestCode)
        {
            case PERMISSION_REQUEST_RINGTONE:
            {
                // An empty result array means the request was interrupted, so nothing is set.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case PERMISSION_REQUEST_NOTIFICATION:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case PERMISSION_REQUEST_ALARM:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrack, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Every outcome clears the pending request, including a denial.
        this.requestCode = -1;
        pendingTrack = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // For expandable lists, a returning screen acts on the manager's last status: EXPANDED
        // expands again and SAVED reloads with the one-day limit. Other statuses start nothing.
        if (playlistExpandable)
        {
            AdManager.onRestart();

            PlaylistStatus status = Audio475697_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(PLAYLIST_LOAD_MAX_AGE);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);

        AudioItem item = pendingItem;

        if (item != null)
        {
            state.putParcelable("GettingTrackInfo", item);
        }

        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);

        View v;

        // The offset is read only while the dialog view exists and is showing. Otherwise no offset
        // is saved, and a restore reads 0.
        if (showingTrackInfo && trackInfoView != null &&
            (v = trackInfoView.findViewById(R.id.scrollview)) != null)
        {
            trackInfoScrollY = v.getScrollY();
            state.putInt("TrackInfoScrollY", trackInfoScrollY);
        }

        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean(START_PROGRESS, startProgressPending);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // serviceStarting guards against a second bind while the first connection is pending.
        // onStop unbinds when either flag is set.
        if (!serviceBound && !serviceStarting)
        {
            serviceStarting = true;

            Intent intent = new Intent("com.galmebex.eungeung.newmp3.music.hhgj.audio.action.START", null, this, AudioService.class);

            intent.putExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.PLAYER_TYPE", 0);

            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        Intent cacheIntent = new Intent("com.galmebex.eungeung.newmp3.music.hhgj.AudioCache.action.START", null, this, AudioCacheService.class);
        // The cache service is started, so it outlives this binding, and also bound for direct
        // calls.
        startService(cacheIntent);
        bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);

        // Receivers are registered only after onStop has unregistered them, so repeated onStart
        // calls never register twice.
        if (audioReceiver == null)
        {
            IntentFilter serviceFilter = new IntentFilter("com.galmebex.eungeung.newmp3.music.hhgj.broadcast.STATE_CHANGED");

            serviceFilter.addAction("com.galmebex.eungeung.newmp3.music.hhgj.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.galmebex.eungeung.newmp3.music.hhgj.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.galmebex.eungeung.newmp3.music.hhgj.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioReceiver, serviceFilter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter serviceFilter = new IntentFilter("com.galmebex.eungeung.newmp3.music.hhgj.Audio475697.PlaylistManager.broadcast.PLAYLIST_LOADED");

            serviceFilter.addAction("com.galmebex.eungeung.newmp3.music.hhgj.Audio475697.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            serviceFilter.addAction("com.galmebex.eungeung.newmp3.music.hhgj.Audio475697.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            serviceFilter.addAction("com.galmebex.eungeung.newmp3.music.hhgj.Audio475697.PlaylistManager.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistReceiver, serviceFilter);
        }

        if (cacheReceiver == null)
        {
            IntentFilter serviceFilter = new IntentFilter("com.galmebex.eungeung.newmp3.music.hhgj.AudioCache.broadcast.LOADED");

            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, serviceFilter);
        }

        // Draws the bar from what is known now; it is drawn again once the player connects.
        refreshPlayerViews();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable)
        {
            // Saving is skipped while the manager is already saving.
            if (!Audio475697_PlaylistManager.isSaving(this))
            {
                savePlaylistFile();
            }
        }

        if (syncTask != null)
        {
            // A pass cut short here leaves the cache records as far as it got.
            syncTask.cancel(true);
            syncTask = null;
        }

        if (serviceBound || serviceStarting)
        {
            // Unbinding while only serviceStarting is set also drops a bind that has not connected
            // yet.
            unbindService(playerConnection);

            serviceBound = false;
            serviceStarting = false;
        }

        // Released unconditionally because onStart always binds it.
        unbindService(cacheConnection);
        cacheService = null;

        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (cacheReceiver != null)
        {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Cached views are forgotten so the next start looks them up again.
        titleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor)
    {
        // -1 means the theme has no colorPrimary; the player bar then keeps its layout background.
        if (color != -1)
        {
            LinearLayout layout = findViewById(R.id.music_controls);

            if (layout != null)
            {
                layout.setBackgroundColor(color);
            }
        }

        applyToolbarTheme(textColor);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the share text. It starts with the title, adds album, artist and year in brackets as
     * far as they are present, then adds the URL when it is shareable, and wraps the whole in the
     * listening-to string. For example, title "T", no album, artist "A" and year "1999" give "T
     * (A, 1999)".
     */
    private String describeTrack(AudioItem trackInfoItem)
    {
        String trackDescription = "";

        if (trackInfoItem != null)
        {
            String title = trackInfoItem.title;

            if (title != null && title.length() > 0)
            {
                trackDescription = title;

                String album = trackInfoItem.album;
                String artist = trackInfoItem.artist;
                String year = trackInfoItem.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtistName = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                if (haveAlbum || haveArtistName || haveYear)
                {
                    trackDescription += " (";

                    if (haveAlbum)
                    {
                        trackDescription += album;

                        if (haveArtistName)
                        {
                            trackDescription += ", " + artist;
                        }

                        if (haveYear)
                        {
                            trackDescription += ", " + year;
                        }
                    }
                    else if (haveArtistName)
                    {
                        trackDescription += artist;

                        if (haveYear)
                        {
                            trackDescription += ", " + year;
                        }
                    }
                    else if (haveYear)
                    {
                        trackDescription += year;
                    }

                    trackDescription += ")";
                }

                if (trackInfoItem.hasShareableUrl())
                {
                    if (trackDescription.length() > 0)
                    {
                        trackDescription += " ";
                    }

                    trackDescription += trackInfoItem.uri;
                }
            }
            else
            {
                // An item without a title falls back to its URI. With neither, the listening-to
                // string gets an empty argument.
                if (trackInfoItem.uri != null && trackInfoItem.uri.length() > 0)
                {
                    trackDescription = trackInfoItem.uri;
                }
            }
        }

        trackDescription = getString(R.string.listening_to, trackDescription);

        return trackDescription;
    }

    private void setAsSound(int position, int soundType)
    {
        Intent intent;
        AudioItem item;
        Playlist playlist;

        // Each check refuses with a toast. getSoundTypeName throws for any type other than
        // ringtone, notification or alarm.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            Toast.makeText(
                this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                Toast.LENGTH_LONG).show();
            return;
        }

        if ((playlist = this.playlist) == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        if ((item = playlist.getItem(position)) == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream())
        {
            Toast.makeText(
                this,
                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                Toast.LENGTH_LONG).show();
            return;
        }

        // Ringtones need a phone; notification and alarm sounds do not.
        if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE)
        {
            Toast.makeText(
                this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // SetRingtoneService receives the item, its playlist folder and the RingtoneManager type.
        intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.galmebex.eungeung.newmp3.music.hhgj.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.galmebex.eungeung.newmp3.music.hhgj.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.galmebex.eungeung.newmp3.music.hhgj.SetRingtoneService.RINGTONE_TYPE", soundType);
        startService(intent);
    }

    private void setTotalTimeText(String text)
    {
        // The view is looked up once and kept; a layout without it skips the update.
        if (totalTimeView == null)
        {
            totalTimeView = findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    private void playTrack(int position)
    {
        AudioItem item = null;

        if (playlist != null)
        {
            // The index is set even when nothing can play, so the row selection still moves.
            playlist.setCurrentIndex(position);
        }

        // The cast relies on refreshList having installed a PlaylistAdapter.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        if (adapter != null)
        {
            item = adapter.getItem(position);
        }

        // Nothing plays without a track at that position and a bound service.
        if (item != null && audioService != null)
        {
            Intent intent;

            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumeOnPrepare(false);

            intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.TRACK_INDEX", position);
            startService(intent);

            // Nulling titleView makes refreshPlayerViews write the new track's text into the
            // title.
            titleView = null;

            // If not yet bound, binds with the play intent, and the connection callback redraws
            // the bar. Otherwise the bar is redrawn now.
            if (!serviceBound)
            {
                serviceStarting = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlayerViews();
            }
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private String getSoundTypeName(int type)
    {
        int resId;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                resId = R.string.ringtone;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION:
            {
                resId = R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_ALARM:
            {
                resId = R.string.alarm_sound;
                break;
            }

            default:
            {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return getString(resId);
    }

    private void setTrackTitleText(String text)
    {
        // statusText keeps the last text even when the view is missing. The receivers and
        // onSaveInstanceState read it.
        statusText = text;

        if (titleView == null)
        {
            titleView = findViewById(R.id.track_title);
        }

        if (titleView != null)
        {
            titleView.setText(text);
        }
    }

    private void expandPlaylist()
    {
        Intent intent = new Intent("com.galmebex.eungeung.newmp3.music.hhgj.Audio475697.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio475697_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.path = "Audio475697/playlist_906139_702461_475697";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = readShuffleMode();
        builder.repeatMode = readRepeatMode();
        builder.ownerClassName = getClass().getName();

        // Publishes the target playlist through the manager's static state before sending the
        // command that refers to it.
        Audio475697_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.galmebex.eungeung.newmp3.music.hhgj.PlaylistManager.extra.FILES_RES_ID", R.array.Audio475697_track_files);
        intent.putExtra("com.galmebex.eungeung.newmp3.music.hhgj.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio475697_track_titles);
        intent.putExtra("com.galmebex.eungeung.newmp3.music.hhgj.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio475697_track_descriptions);
        intent.putExtra("com.galmebex.eungeung.newmp3.music.hhgj.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio475697_track_types);
        intent.putExtra("com.galmebex.eungeung.newmp3.music.hhgj.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The manager writes the file itself after expanding, which is why the PLAYLIST_EXPANDED
        // handler does not save.
        intent.putExtra("com.galmebex.eungeung.newmp3.music.hhgj.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshSpinner();
    }

    private void loadPlaylist(long maxAge)
    {
        // maxAge is in milliseconds. The manager's LOADED and NOT_LOADED replies are handled by
        // PlaylistManagerReceiver.
        Intent intent = new Intent("com.galmebex.eungeung.newmp3.music.hhgj.Audio475697.PlaylistManager.action.LOAD", null, this, Audio475697_PlaylistManager.class);
        intent.putExtra("com.galmebex.eungeung.newmp3.music.hhgj.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.galmebex.eungeung.newmp3.music.hhgj.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void refreshList()
    {
        // The adapter is created once and then given each new playlist, so the list keeps one
        // adapter across reloads.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(
                new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio475697));
        }
        else
        {
            ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
        }

        // Scrolls back to the row savePlaybackState stored, or to row 0 by default.
        layoutManager.scrollToPosition(getPreferences(Context.MODE_PRIVATE).getInt("listIndex", 0));
    }

    private SharedPreferences getAudioPrefs()
    {
        return getSharedPreferences("com.galmebex.eungeung.newmp3.music.hhgj.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode readRepeatMode()
    {
        // valueOf throws if the stored name is not a RepeatMode constant. OFF applies when nothing
        // is stored.
        return Playlist.RepeatMode.valueOf(getAudioPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    private Playlist.ShuffleMode readShuffleMode()
    {
        // Shuffle is stored under the PLAYLIST_MODE key, with SEQUENTIAL when nothing is stored.
        return Playlist.ShuffleMode.valueOf(getAudioPrefs().getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageView iv = findViewById(R.id.indicator_shuffle);

        if (iv != null)
        {
            iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            // One icon serves both modes; the active colour marks shuffle as on.
            iv.setColorFilter(shuffleMode == Playlist.ShuffleMode.SHUFFLE ? activeColor : inactiveColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView iv = findViewById(R.id.indicator_repeat);

        if (iv != null)
        {
            // ONE_TRACK gets the repeat-one icon, and OFF is drawn in the inactive colour.
            iv.setImageDrawable(getResources().getDrawable(repeatMode == Playlist.RepeatMode.ONE_TRACK ? R.drawable.ic_repeat_one_black_24dp : R.drawable.ic_repeat_black_24dp));
            iv.setColorFilter(repeatMode == Playlist.RepeatMode.OFF ? inactiveColor : activeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        Playlist localPlaylist = playlist;

        if (localPlaylist != null)
        {
            localPlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // Switching on reshuffles this list; switching off keeps its current order.
                localPlaylist.shuffle();
            }
        }

        Playlist audioPlaylist = (audioService != null ? audioService.getPlaylist() : null);

        if (audioPlaylist != null)
        {
            audioPlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service's list is shuffled only when its order differs from this list's.
                // After onServiceConnected adopts the service's playlist, both fields hold the
                // same object, which has just been shuffled.
                if (localPlaylist == null || !audioPlaylist.hasSameOrder(localPlaylist))
                {
                    audioPlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);
        // commit() writes synchronously, so readShuffleMode() sees the new value straight away.
        getAudioPrefs().edit().putString("PLAYLIST_MODE", shuffleMode.name()).commit();

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            // The service applies the mode to its own playlist, and this list's field is set
            // directly below.
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);
        // Saved synchronously, like the shuffle mode, so readRepeatMode() agrees at once.
        getAudioPrefs().edit().putString("REPEAT_MODE", repeatMode.name()).commit();

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    private void savePlaybackState()
    {
        // Before onCreate has set up the list there is nothing to store.
        if (layoutManager == null)
        {
            return;
        }

        int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();

        // NO_POSITION when no row is fully visible, for example with an empty list; 0 is stored
        // then.
        if (listPosition == RecyclerView.NO_POSITION)
        {
            listPosition = 0;
        }

        getPreferences(Context.MODE_PRIVATE).edit().putInt("listIndex", listPosition).commit();
    }

    private boolean isPlayingThisPlaylist()
    {
        // True only while the bound service holds a playlist that isSamePlaylist matches; a
        // service with no playlist does not count.
        return (audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private boolean canWriteSettings()
    {
        // Write-settings access is a special grant only from API 23 (M); earlier versions always
        // allow it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    private void setAudioWithPermission(int requestCode, int position)
    {
        // The request is stored first so the permission callbacks can finish it.
        this.requestCode = requestCode;
        pendingTrack = position;

        // The storage permission is asked for only below API 29 (Q). From Q on, the sound is set
        // directly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
            ContextCompat.checkSelfPermission(
            this,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // After an earlier refusal, a dialog explains first. OK asks again with the stored
            // request code; any other button drops the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                {
                                    ActivityCompat.requestPermissions(
                                        Audio475697.this,
                                        new String[] {
                                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        Audio475697.this.requestCode);
                                    break;
                                }

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                {
                                    Audio475697.this.requestCode = -1;
                                    pendingTrack = -1;
                                    break;
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            Audio475697.this.requestCode = -1;
                            pendingTrack = -1;
                        }
                    });

                return;
            }

            // The answer arrives in onRequestPermissionsResult under the same request code.
            ActivityCompat.requestPermissions(
                this,
                new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                requestCode);
            return;
        }

        switch (requestCode)
        {
            case PERMISSION_REQUEST_RINGTONE:
            {
                setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            }

            case PERMISSION_REQUEST_NOTIFICATION:
            {
                setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }

            case PERMISSION_REQUEST_ALARM:
            {
                setAsSound(position, RingtoneManager.TYPE_ALARM);
                break;
            }

            default:
            {
                break;
            }
        }

        // Cleared after the sound was set, or for an unknown code.
        this.requestCode = -1;
        pendingTrack = -1;
    }

    private boolean hasTelephony()
    {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // A missing telephony service counts as a phone; only PHONE_TYPE_NONE counts as no phone.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void requestWriteSettings(int requestCode, int position)
    {
        this.requestCode = requestCode;
        pendingTrack = position;
        // Explains the need, then opens the system write-settings screen for this package. The
        // return is handled under PERMISSION_REQUEST_WRITE_SETTINGS in onActivityResult.
        showPermissionDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                            intent.setData(Uri.parse("package:com.galmebex.eungeung.newmp3.music.hhgj"));
                            startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
                            break;
                        }

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                        {
                            Audio475697.this.requestCode = -1;
                            pendingTrack = -1;
                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    Audio475697.this.requestCode = -1;
                    pendingTrack = -1;
                }
            });
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        // One listener serves both buttons, which are told apart by the which argument. Dismissing
        // the dialog without a button calls the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    private void savePlaylistFile()
    {
        Intent intent = new Intent("com.galmebex.eungeung.newmp3.music.hhgj.Audio475697.PlaylistManager.action.SAVE", null, this, Audio475697_PlaylistManager.class);
        intent.putExtra("com.galmebex.eungeung.newmp3.music.hhgj.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        // The manager saves whatever playlist it holds, so this screen's list is published just
        // before the SAVE command.
        Audio475697_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startRefreshSpinner()
    {
        // Before the options menu exists, the request is remembered in startProgressPending and
        // honoured by onCreateOptionsMenu. It is also saved across recreation.
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressPending = false;
        }
        else
        {
            startProgressPending = true;
        }
    }

    private void stopRefreshSpinner()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }

        // Clears the pending flag too, so a menu built later shows no spinner.
        startProgressPending = false;
    }

    private void refreshPlayerViews()
    {
        // The seek bar is looked up on every call; a layout without one leaves the bar untouched.
        seekBar = findViewById(R.id.seekbar);

        if (seekBar == null)
        {
            return;
        }

        // The bar is live only while the service plays this playlist; otherwise everything resets
        // to the no-track state.
        if (audioService != null &&
            isPlayingThisPlaylist())
        {
            int millisecs;

            seekBar.setEnabled(true);

            if (audioService.hasTrackLoaded())
            {
                // Setting the duration as max makes progress count in milliseconds. For example, a
                // 180000 ms track at 90000 ms fills the bar halfway.
                seekBar.setMax(audioService.getDuration());

                // The title is rewritten only when none is shown yet, or only the placeholder is.
                if (titleView == null ||
                    statusText == null ||
                    statusText.equals(getString(R.string.no_track)))
                {
                    setTrackTitleText(audioService.getNowPlayingText());
                }

                millisecs = audioService.getCurrentPosition();

                // -1 from the service means no position is known, so the bar shows 0:00.
                if (millisecs != -1)
                {
                    seekBar.setProgress(millisecs);
                    setCurrentTimeText(TimeFormat.format(millisecs));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                millisecs = audioService.getDuration();
                setTotalTimeText(millisecs != -1 ? TimeFormat.format(millisecs) : "0:00");

                if (audioService.isPlaying())
                {
                    // Starts the once-a-second ticker, which reposts itself only while playing.
                    seekBar.postDelayed(progressTicker, 1000L);
                }
            }
            else
            {
                seekBar.setProgress(0);
            }

            // The listener is replaced on each refresh. Only user drags seek, and only while this
            // playlist plays, but the time text follows the drag either way.
            seekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingThisPlaylist())
                            {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

            updatePlayPauseVisibility(audioService.isPlaying());
        }
        else
        {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseVisibility(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitleText(getString(R.string.no_track));
            stopTimeBlink();

            // All rows are redrawn so no row keeps a playing marker.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void updatePlayPauseVisibility(boolean isPlaying)
    {
        // A playing state is shown only for this playlist. For example, true while another
        // playlist plays still shows the play button.
        if (isPlaying)
        {
            isPlaying = isPlayingThisPlaylist();
        }

        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    private void stopTimeBlink()
    {
        // Stops the blinker and makes the time visible again, in case it was mid-blink.
        if (timeBlinker != null && currentTimeView != null)
        {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    void showTrackInfo(final AudioItem item, final StreamMetadata m)
    {
        // The in-flight task and item are cleared first, so a cancel or a save in between sees no
        // pending load. The dialog work is posted to the handler, so callers need not be on the
        // main thread.
        infoTask = null;
        pendingItem = null;

        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);

                String serverStatus = "";

                // StreamMetadata.empty() is compared by identity and means no stream data. Only
                // real metadata adds the now-playing line and the server status lines.
                if (m != null && m != StreamMetadata.empty())
                {
                    String lineBreak = System.getProperty("line.separator");

                    // For example, title "Radio" and now-playing "Song" give "Radio", two line
                    // breaks, then "Song".
                    trackInfoTitle = m.getNowPlaying().length() > 0 ? item.title + lineBreak + lineBreak + m.getNowPlaying() : item.title;
                    // A streamStatus of 0 reads as offline; any other value reads as online.
                    serverStatus = getString(m.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                    serverStatus = serverStatus + lineBreak + getString(R.string.metadata_current_listeners, m.currentListeners, m.uniqueListeners);
                    serverStatus = serverStatus + lineBreak + getString(R.string.metadata_peak_listeners, m.peakListeners);
                    serverStatus = serverStatus + lineBreak + getString(R.string.metadata_max_listeners, m.maxListeners);
                    serverStatus = serverStatus + lineBreak + getString(R.string.metadata_bitrate, m.bitrate);
                }
                else
                {
                    trackInfoTitle = item.title;
                }

                trackInfoShoutcast = serverStatus;
                // This path has no tags, so the artist, album and year sections are hidden.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                // New info always opens scrolled to the top.
                trackInfoScrollY = 0;

                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
            }
        });
    }

    private boolean hasNewHtml(String url)
    {
        // A URL equal to lastBadHtml is not fetched again, and a null URL never is.
        return url != null && !url.equals(lastBadHtml);
    }

    /** Shows a track info section's heading, line and text when it has a text, else hides them. */
    private boolean showTrackInfoSection(int headingId, int lineId, int textId, String text)
    {
        boolean shown = text != null && text.length() > 0;
        int visibility = shown ? View.VISIBLE : View.GONE;

        for (int id : new int[] { headingId, lineId, textId })
        {
            // trackInfoView must be set; onPrepareDialog checks that before calling here.
            View v = trackInfoView.findViewById(id);

            if (v != null)
            {
                v.setVisibility(visibility);
            }
        }

        TextView textView = trackInfoView.findViewById(textId);

        if (shown && textView != null)
        {
            textView.setText(text);
        }

        // The caller uses this result to decide whether to restore the description's scroll
        // offset.
        return shown;
    }

    private void showToast(String message)
    {
        // One Toast is reused, so a new message replaces the one on screen instead of queueing
        // behind it.
        if (toast == null)
        {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        toast.setText(message);
        toast.show();
    }

    private void applyToolbarTheme(int swatchColor)
    {
        ImageView imageView;

        // -1 asks for the toolbar theme's primary text colour. If the theme has none, activeColor
        // keeps its previous value.
        if (swatchColor == -1)
        {
            int res = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (res != 0)
            {
                swatchColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, res));
                activeColor = swatchColor;
            }
        }
        else
        {
            activeColor = swatchColor;
        }

        // inactiveColor starts equal to activeColor. When a toolbar theme exists, it becomes that
        // theme's secondary text colour, with activeColor passed along.
        inactiveColor = activeColor;

        int res = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (res != 0)
        {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, res), activeColor);
        }

        imageView = findViewById(R.id.play);
        if (imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        imageView = findViewById(R.id.pause);
        if (imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView textView = findViewById(R.id.track_title);
        if (textView != null) textView.setTextColor(activeColor);

        textView = findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(activeColor);

        imageView = findViewById(R.id.prev);
        if (imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        imageView = findViewById(R.id.next);
        if (imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        // Shuffle and repeat start in the inactive colour; updateShuffleIcon and updateRepeatIcon
        // recolour them for the current mode.
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        textView = findViewById(R.id.time_total);
        if (textView != null) textView.setTextColor(activeColor);
    }

    private void mergePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist oldPlaylist = audioService.getPlaylist();

            if (oldPlaylist != null)
            {
                // With the same content there is nothing to carry over; the new list simply
                // replaces the service's.
                if (!oldPlaylist.contentEquals(newPlaylist))
                {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist))
                    {
                        // A different playlist is left alone, and the service keeps playing its
                        // own.
                        return;
                    }

                    // Finds the playing track's index. The old current index is used if it still
                    // names the service's item; otherwise the new list is searched by item, then
                    // by URI. For example, if the item now sits at 5 in the new list, 5 becomes
                    // current.
                    int track = oldPlaylist.getCurrentIndex();

                    if (track == -1 ||
                        !AudioItem.sameTrack(oldPlaylist.getItem(track), audioService.getCurrentItem()))
                    {
                        AudioItem curItem = audioService.getCurrentItem();

                        if (curItem != null)
                        {
                            track = newPlaylist.indexOf(curItem);

                            if (track == -1)
                            {
                                track = newPlaylist.indexOfUri(curItem.uri);
                            }
                        }
                        else
                        {
                            track = -1;
                        }
                    }

                    // An index that was not found (-1) leaves the new list's own current index.
                    if (newPlaylist.isValidIndex(track))
                    {
                        newPlaylist.setCurrentIndex(track);
                    }
                }
            }

            // Reached for identical content or for a matching playlist; the service adopts the new
            // list with startPosition 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Reconciles the cache's records of this playlist's tracks with the files and the player; run
     * whenever the cache connects or has loaded and whenever the playlist arrives.
     */
    private void syncCache()
    {
        if (cacheService != null)
        {
            // Each call starts a new task; only the latest one is kept in syncTask, which onStop
            // cancels.
            syncTask = new SyncCacheTask();
            syncTask.activity = this;
            syncTask.execute();
        }
    }

    private boolean isCachedFileOnDisk(String path)
    {
        // True only with a bound cache and a non-empty record path whose mapped file exists.
        return cacheService != null &&
               path != null &&
               path.length() > 0 &&
               new File(cacheService.getFilePath(path)).exists();
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the running service, which is then used directly
            // for queries and setters.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            refreshPlayerViews();

            // If the service is paused on connect, the time blink resumes.
            if (isPlayingThisPlaylist() &&
                audioService.getState() == AudioService.PlaybackState.Paused)
            {
                timeBlinker.start();
            }

            if (playlist != null && audioService != null)
            {
                Playlist audioServicePlaylist = audioService.getPlaylist();

                // A service with no tracks takes this screen's playlist without starting playback.
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumeOnPrepare(false);
                }
                else if (playlist.isSamePlaylist(audioServicePlaylist))
                {
                    // If the service already holds this playlist, the screen adopts the service's
                    // object, so both share order and current index.
                    playlist = audioServicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setResumeOnPrepare(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.setPlaylist(audioServicePlaylist);
                    }
                }
            }

            updateShuffleIcon(readShuffleMode());
            updateRepeatIcon(readRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the bound flag drops; audioService keeps its last value.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected (ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();

            // Selects the cache's record file and schedules a merge of this screen's file before
            // the first sync.
            cacheService.selectFile("audio_cache.dat");
            cacheService.scheduleMerge("Audio475697_cache.dat");

            syncCache();
        }

        @Override
        public void onServiceDisconnected (ComponentName className) {
        }
    };

    /**
     * A background pass over every track that corrects cache records against the files on disk and
     * the player's state. It reads the activity's fields from the worker thread and returns
     * whether any record changed; rows are redrawn only then.
     */
    final class SyncCacheTask extends AsyncTask<Object, Void, Boolean>
    {
        /**
         * Set before execute(); the task holds the screen for its whole run.
         */
        Audio475697 activity;

        @Override
        protected final Boolean doInBackground(Object[] params)
        {
            Playlist playlist = activity.playlist;
            boolean hasListChanged = false;

            if (playlist != null && activity.cacheService != null)
            {
                // With caching off, every downloaded record is treated as not on disk.
                boolean cachingEnabled = CacheSettings.isEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist plays, the comparison item is AudioItem.empty(), so no
                    // track counts as current.
                    AudioItem currentItem = (playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int n = activity.playlist.size();

                    // Stops early once cancelled, for example by onStop.
                    for (int i = 0; i < n && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item == null)
                        {
                            continue;
                        }

                        String itemUrl = item.uri;
                        boolean isCurrentTrack = item.matches(currentItem);

                        if (activity.cacheService.isTracked(itemUrl))
                        {
                            CacheItem ci = activity.cacheService.getStatus(itemUrl);

                            // A record marked downloaded whose file is gone, or with caching off,
                            // is unmarked.
                            if (ci.downloaded)
                            {
                                boolean isOnDisc = (cachingEnabled && activity.isCachedFileOnDisk(ci.filePath));

                                if (!isOnDisc)
                                {
                                    activity.cacheService.setDownloaded(itemUrl, false);
                                    hasListChanged = true;
                                }
                            }
                            else if (ci.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean isOnDisc = (cachingEnabled && activity.isCachedFileOnDisk(ci.filePath));

                                if (isOnDisc)
                                {
                                    activity.cacheService.setDownloaded(itemUrl, true);
                                }
                                else
                                {
                                    activity.cacheService.setStatus(itemUrl, CacheItem.CacheState.NONE);
                                }

                                hasListChanged = true;
                            }

                            CacheItem.CacheState state = ci.state;

                            // With auto-download on, queued tracks that are cacheable and not live
                            // are started.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isCacheable() && !item.type.isLiveStream())
                                {
                                    activity.cacheService.startDownload(item.uri);
                                }
                            }
                            else if (state == CacheItem.CacheState.PLAYING ||
                                state == CacheItem.CacheState.STREAMING)
                            {
                                if (!playingThisPlaylist || !isCurrentTrack)
                                {
                                    activity.cacheService.setStatus(itemUrl, CacheItem.CacheState.STOPPED);
                                    hasListChanged = true;
                                }
                            }
                        }

                        // The current track's record follows the player: STREAMING or PLAYING
                        // while playing, PAUSED while paused.
                        if (playingThisPlaylist && isCurrentTrack)
                        {
                            CacheItem.CacheState state;

                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                {
                                    state = CacheItem.CacheState.STREAMING;
                                }
                                else
                                {
                                    state = CacheItem.CacheState.PLAYING;
                                }
                            }
                            else
                            if (activity.audioService.isPaused())
                            {
                                state = CacheItem.CacheState.PAUSED;
                            }
                            else
                            {
                                // A current track that is neither playing nor paused keeps its
                                // record as it is.
                                continue;
                            }

                            activity.cacheService.setStatus(itemUrl, state);

                            hasListChanged = true;
                        }
                    }
                }
                else
                {
                    // Without a player only the on-disk checks run; no playback states change.
                    int n = activity.playlist.size();

                    for (int i = 0; i < n && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item == null)
                        {
                            continue;
                        }

                        String itemUrl = item.uri;

                        if (activity.cacheService.isTracked(itemUrl))
                        {
                            CacheItem ci = activity.cacheService.getStatus(itemUrl);

                            if (ci.downloaded)
                            {
                                boolean isOnDisc = (cachingEnabled && activity.isCachedFileOnDisk(ci.filePath));

                                if (isOnDisc)
                                {
                                    // Downloaded and present on disk: nothing to change.
                                    continue;
                                }

                                activity.cacheService.setDownloaded(itemUrl, false);
                            }
                            else
                            {
                                if (ci.state != CacheItem.CacheState.DOWNLOADED)
                                {
                                    continue;
                                }

                                boolean isOnDisc = (cachingEnabled && activity.isCachedFileOnDisk(ci.filePath));

                                if (isOnDisc)
                                {
                                    activity.cacheService.setDownloaded(itemUrl, true);
                                }
                                else
                                {
                                    activity.cacheService.setStatus(itemUrl, CacheItem.CacheState.NONE);
                                }
                            }

                            hasListChanged = true;
                        }
                    }
                }
            }

            return hasListChanged;
        }

        @Override
        protected final void onPostExecute(Boolean result)
        {
            // Rows are redrawn only after an uncancelled pass that changed something.
            if (!isCancelled() && result && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Posted through seekBar.postDelayed, so it runs on the main thread once a second. It stops
     * rescheduling when playback stops, or when onStop nulls seekBar.
     */
    private Runnable progressTicker = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null && seekBar != null)
            {
                int millisecs = audioService.getCurrentPosition();

                if (millisecs != -1)
                {
                    seekBar.setProgress(millisecs);
                    setCurrentTimeText(TimeFormat.format(millisecs));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressTicker, 1000L);
                }
            }
        }
    };

    /**
     * Each tick flips the current time between visible and invisible; BlinkController drives the
     * ticks.
     */
    private BlinkController timeBlinker = new BlinkController(
        new Runnable()
        {
            @Override
            public void run()
            {
                if (currentTimeView != null)
                {
                    currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                    timeVisible = !timeVisible;
                }
            }
        });

    /**
     * Set in onCreate and used to register and unregister the three receivers.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Set when the player connects; nulled only in onDestroy.
     */
    private AudioService audioService;
    /**
     * Non-null only between the cache connection and onStop.
     */
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioReceiver;
    private SyncCacheTask syncTask;
    private AudioCacheServiceReceiver cacheReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private View trackInfoView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private MenuItem refreshItem;
    private Toast toast;

    /**
     * Request codes for the three system sounds. Each is passed to requestPermissions and selects
     * the branch in setAudioWithPermission and onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;
    /**
     * Request code for the write-settings screen, kept apart from the sound codes 1 to 3.
     */
    private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

    /**
     * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_WAIT_FOR_TRACK_INFO = 3;

    /**
     * Name of the saved playlist file passed with every manager command.
     */
    private static final String PLAYLIST_FILENAME = "Audio475697_playlist.json";
    private static final String START_PROGRESS = "StartProgressWhenActionReady";
    /**
     * One day in milliseconds: 1000 × 60 × 60 × 24 = 86,400,000.
     */
    private static final long PLAYLIST_LOAD_MAX_AGE = (1000L * 60L * 60L * 24L);

    /**
     * The checker has no fields, so one static instance serves every screen.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * The pending system-sound request: this.requestCode holds a PERMISSION_REQUEST_* value and
     * pendingTrack a track index. -1 in both means none.
     */
    private int requestCode = -1;
    private int pendingTrack = -1;
    /**
     * Decides between building the list through the manager and building it directly from
     * resources; saved across recreation.
     */
    private boolean playlistExpandable;

    /**
     * The track-info dialog's contents, kept in fields so they survive recreation through
     * onSaveInstanceState.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched; null when no fetch is pending.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task, cancelled from the wait dialog or in onDestroy.
     */
    InfoLoadTask infoTask;
    /**
     * volatile, so a write from another thread is seen by hasNewHtml.
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo;

    private Playlist playlist;
    /**
     * The last text given to setTrackTitleText, kept even when there is no title view.
     */
    private String statusText;
    private int defaultColor;
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * serviceBound is set on connection. serviceStarting is set at bind time and cleared only in
     * onStop, so the pair covers a pending bind.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * A spinner request made before the options menu existed.
     */
    private boolean startProgressPending;
    /**
     * Whether the options menu keeps the refresh item; true for expandable lists.
     */
    private boolean needRefreshAction;
    /**
     * The visibility the blinker applies next; it flips on each tick.
     */
    private boolean timeVisible = false;
    /**
     * Created with the screen on the main thread, so posted runnables run there.
     */
    private final Handler handler = new Handler();
}
