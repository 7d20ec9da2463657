/*
 * Hosts an audio playlist screen: a track list, a transport bar with play, pause, stop, previous,
 * next, shuffle and repeat controls, a per-track long-press menu, and a track-info dialog. The
 * activity binds to AudioService and AudioCacheService in onStart and unbinds in onStop. While
 * bound, it learns of playback, playlist and cache changes through local broadcasts that its inner
 * receivers turn into view updates. Commands go the other way as intents started against the
 * services, so most UI actions only send a request, and the visible state changes when the
 * matching broadcast arrives. The playlist is either built straight from resource arrays or, when
 * expandable, loaded and expanded by Audio475704_PlaylistManager, and a loaded result is merged
 * with whatever the audio service is already playing. Shuffle and repeat modes are kept in shared
 * preferences and reapplied to every loaded playlist, and the list scroll row is saved on pause
 * and restored when the list is refreshed.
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
 * The playlist adapter calls back into this activity through the two listener interfaces, so row
 * taps and long-press menus arrive here. All shared state sits in the field block at the end of
 * the class. The receivers, service connections and dialog callbacks read and write it on the main
 * thread, while SyncCacheTask also reads the playlist and services from its background thread.
 */
public class Audio475704 extends AndromoActivity implements
    View.OnClickListener,
    PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemMenuListener
{
    private static boolean enabled = true;

    /**
     * Turns the audio service's local broadcasts into transport-bar updates. onStart registers it
     * and onStop unregisters it, so it only runs while the activity is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Every broadcast is dropped while no service is bound or the service holds a
            // different playlist, so playback started from another screen never changes this bar.
            if (!isPlayingThisPlaylist())
            {
                return;
            }

            if ("com.galmebex.eungeung.newmp3.music.hhgj.broadcast.STATE_CHANGED".equals(action))
            {
                // The state extra must be a PlaybackState constant name. Enum valueOf throws on a
                // null or unknown name, so the service has to send this extra with every
                // STATE_CHANGED broadcast.
                String s = intent.getStringExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.STATE");

                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(s);

                switch (newState)
                {
                    case Playing:
                    {
                        // refreshPlayerViews rereads duration, position and title from the service
                        // and starts the one-second progress ticker while playing. Stopping the
                        // blink afterwards makes sure a label hidden mid-blink is shown again.
                        refreshPlayerViews();
                        updatePlayPauseVisibility(true);
                        stopTimeBlink();
                        break;
                    }

                    case Stopped:
                    {
                        // onStop clears seekBar, so the first Stopped broadcast after a restart
                        // may have to look it up again before it can reset it.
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

                        // The status line is blanked only when it shows something other than the
                        // no-track string. When it already reads no-track, that message stays
                        // visible.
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

                        // While paused, the blinker flashes the current-time label.
                        if (timeBlinker != null)
                        {
                            timeBlinker.start();
                        }

                        break;
                    }

                    case Preparing:
                    {
                        // At the start of preparation the title comes straight from the service's
                        // now-playing text. Passing true shows the pause button, but
                        // updatePlayPauseVisibility rechecks that the service still plays this
                        // list.
                        if (audioService != null)
                        {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }

                        updatePlayPauseVisibility(true);
                        stopTimeBlink();

                        // Unlike the Stopped case, this one does not look the seek bar up again.
                        // If the bar was never found, only the time label resets to 0:00.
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

                // After any state broadcast all rows are redrawn, whatever the new state was. Rows
                // can then show the current track's state without a targeted update.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            if ("com.galmebex.eungeung.newmp3.music.hhgj.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position broadcasts are ignored until refreshPlayerViews or the Stopped case has
                // found the seek bar.
                if (seekBar != null)
                {
                    // The position is in milliseconds. It is used both as the seek bar progress,
                    // whose maximum is the track duration set in refreshPlayerViews, and as the
                    // time label. For example, 83500 ms moves the bar to 83500 and goes through
                    // TimeFormat.format for the label. A missing extra counts as 0.
                    int millisecs = intent.getIntExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(millisecs);
                    setCurrentTimeText(TimeFormat.format(millisecs));
                }

                return;
            }

            if ("com.galmebex.eungeung.newmp3.music.hhgj.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.NOW_PLAYING_TEXT");

                // A missing or empty text becomes the no-track string. Otherwise, while the
                // service is stopped and the status line already shows something other than
                // no-track, the title is blanked, matching what the Stopped case does.
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else
                {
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

            if ("com.galmebex.eungeung.newmp3.music.hhgj.broadcast.TRACK_CHANGED".equals(action))
            {
                return;
            }

            if ("com.galmebex.eungeung.newmp3.music.hhgj.broadcast.ERROR".equals(action))
            {
                // Errors are shown in the title line. A broadcast without a message leaves the
                // current title untouched.
                String message = intent.getStringExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.ERROR_MESSAGE");

                if (message != null)
                {
                    setTrackTitleText(message);
                }

                return;
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Handles the playlist manager's replies to the requests sent by loadPlaylist, expandPlaylist
     * and savePlaylistFile. The new playlist itself comes back through the manager's static
     * getCurrentPlaylist slot, not through the broadcast.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.galmebex.eungeung.newmp3.music.hhgj.Audio475704.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // This is computed before the playlist field is replaced, so it compares the
                // service with the previous list. A service with no playlist yet counts as playing
                // this one, so the new list is handed to it.
                boolean isPlayingThisPlaylist = (
                    audioService != null &&
                    (audioService.getPlaylist() == null ||
                     audioService.getPlaylist().isSamePlaylist(playlist)));
                // The stored shuffle and repeat modes override whatever modes the loaded file
                // carried.
                Playlist.RepeatMode repeatMode = readRepeatMode();
                Playlist.ShuffleMode shuffleMode = readShuffleMode();
                Playlist newPlaylist = Audio475704_PlaylistManager.getCurrentPlaylist();

                // If the manager's slot is null, the current list, adapter and service are left
                // untouched.
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // mergePlaylist runs before the adapter sees the new list. It carries the
                    // service's current track and playback state into it and gives it to the
                    // service.
                    mergePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(readShuffleMode());
                    updateRepeatIcon(readRepeatMode());
                    // A loaded list is written back at once. savePlaylistFile publishes it through
                    // setCurrentPlaylist again and asks the manager to write PLAYLIST_FILENAME.
                    savePlaylistFile();

                    // Each time this screen hands a playlist to the service, startPosition is set
                    // to 0 along with it.
                    if (isPlayingThisPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlayerViews();

                    // If the service is paused on this list, the current-time label starts
                    // blinking again, just as the Paused broadcast would have done.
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
            else if ("com.galmebex.eungeung.newmp3.music.hhgj.Audio475704.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved file exists, so the list is rebuilt from the resource arrays
                // through the manager. The spinner starts, and a PLAYLIST_EXPANDED or error
                // broadcast follows.
                expandPlaylist();
            }
            else if ("com.galmebex.eungeung.newmp3.music.hhgj.Audio475704.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // This repeats the loaded branch without saving, because expandPlaylist already
                // asks the manager to save after expanding. The spinner is stopped whether or not
                // a playlist came back.
                boolean isPlayingThisPlaylist = (
                    audioService != null &&
                    (audioService.getPlaylist() == null ||
                     audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = readRepeatMode();
                Playlist.ShuffleMode shuffleMode = readShuffleMode();
                Playlist newPlaylist = Audio475704_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergePlaylist(playlist);

                    refreshList();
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
            else if ("com.galmebex.eungeung.newmp3.music.hhgj.Audio475704.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {

            }
            else if ("com.galmebex.eungeung.newmp3.music.hhgj.Audio475704.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra must be a PlaylistStatus name, and valueOf throws on any other
                // value. Only an expanding error needs action here: it stops the spinner that
                // expandPlaylist started.
                String status = intent.getStringExtra("com.galmebex.eungeung.newmp3.music.hhgj.PlaylistManager.extra.STATUS");

                if (status != null)
                {
                    PlaylistStatus s = PlaylistStatus.valueOf(status);

                    switch (s)
                    {
                        case ERROR_SAVING:
                        {
                            break;
                        }

                        case ERROR_LOADING:
                        {
                            break;
                        }

                        case ERROR_EXPANDING:
                        {
                            stopRefreshSpinner();
                            break;
                        }

                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.galmebex.eungeung.newmp3.music.hhgj.SetRingtoneService.RINGTONE_SET".equals(action))
            {

            }
            else if ("com.galmebex.eungeung.newmp3.music.hhgj.SetRingtoneService.ERROR".equals(action))
            {

            }
        }
    }

    @Override
    public final void onItemClick(int vpos)
    {
        if (vpos < 0)
        {
            return;
        }

        playTrack(vpos);
    }

    @Override
    public final void onCreateItemMenu(ContextMenu menu, int itemId)
    {
        // For a null playlist or an out-of-range index the menu is left empty.
        if (playlist != null && playlist.isValidIndex(itemId))
        {
            AudioItem item = playlist.getItem(itemId);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, itemId, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs a phone radio. hasTelephony treats a missing
            // TelephonyManager as having one, so the entry still shows in that case.
            if (ringtoneEnabled && hasTelephony())
            {
                menu.add(1, itemId, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled)
            {
                menu.add(2, itemId, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled)
            {
                menu.add(3, itemId, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
                menu.add(4, itemId, Menu.NONE, R.string.audio_context_menu_share);
            }

            // A remote file also gets the cache groups 11-19 by its cache record, and play, pause or
            // resume, stop and restart by the service's state when it is the service's current
            // track, as their handlers need.
            if (item != null && item.isCacheable() && !item.type.isLiveStream())
            {
                // When the cache service is not bound, CacheItem.empty() supplies the record that
                // the download entries are chosen by.
                CacheItem ci = cacheService != null ? cacheService.getStatus(item.uri) : CacheItem.empty();
                // current is true only when the service holds this same playlist and this row is
                // its current index. The pause, resume, stop and restart entries all depend on it.
                boolean current = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);

                // A queued or downloading file offers only cancel. Any other state offers
                // download-and-play plus download, unless the file is already downloaded.
                if (ci.state == CacheItem.CacheState.QUEUED || ci.state == CacheItem.CacheState.DOWNLOADING)
                {
                    menu.add(13, itemId, Menu.NONE, R.string.audio_context_menu_cancel_download);
                }
                else if (!ci.downloaded)
                {
                    menu.add(11, itemId, Menu.NONE, R.string.audio_context_menu_download_and_play);
                    menu.add(12, itemId, Menu.NONE, R.string.audio_context_menu_download);
                }

                // Exactly one of pause, resume and play is added. Pause shows when this row is
                // playing, resume when it is paused, and play in every other case, including every
                // row that is not current.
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

                if (current && audioService.hasTrackLoaded())
                {
                    menu.add(17, itemId, Menu.NONE, R.string.audio_context_menu_stop);
                    menu.add(18, itemId, Menu.NONE, R.string.audio_context_menu_restart);
                }

                // Delete is offered alongside the other entries whenever the record says the file
                // is downloaded.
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
        return getString(R.string.Audio475704_activity_title);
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
            case PERMISSION_REQUEST_WRITE_SETTINGS:
            {
                if (canWriteSettings())
                {
                    // A value of -1 in either field means no request is waiting, for example after
                    // a dialog cancel has already cleared them.
                    if (this.requestCode != -1 && pendingTrack != -1)
                    {
                        setAudioWithPermission(this.requestCode, pendingTrack);
                    }
                }
                else
                {
                    this.requestCode = -1;
                    pendingTrack = -1;
                }

                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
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

                    // Play always hands this screen's playlist to the service first, so pressing
                    // play here takes over playback from any other list.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The index sent is the playlist's current index, so a row chosen with
                    // previous or next while stopped is the one that plays. Without a playlist the
                    // index is 0.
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
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // When the service plays this list, previous is forwarded to the service.
                // Otherwise only the local current index moves and the rows are redrawn, and
                // nothing is played.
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
                // Next follows the same split as previous. The local list advances with
                // AdvanceReason.MANUAL when the service is playing something else.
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
                // The current shuffle mode is read from preferences, not from the playlist, so the
                // stored value decides which mode comes next.
                Playlist.ShuffleMode current = readShuffleMode();
                Playlist.ShuffleMode newMode;
                String message;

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

                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Any other
                // value returns before anything is changed or stored.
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

        // An item id of -1 carries no track, so the choice goes straight to the base class.
        if (itemId == -1)
        {
            return super.onContextItemSelected(item);
        }

        switch (groupId)
        {
            case 1: // Ringtone
            {
                // Setting a system sound needs write-settings permission first. Without it,
                // requestWriteSettings remembers the request and track and sends the user to grant
                // it, and onActivityResult picks the request up again.
                if (ringtoneEnabled)
                {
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

                // When the feature is disabled, the case breaks and the method still returns true.
                break;
            }

            case 2: // Notification sound
            {
                if (notificationEnabled)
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

                break;
            }

            case 3: // Alarm sound
            {
                if (alarmEnabled)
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

                break;
            }

            case 4: // Share
            {
                if (shareEnabled)
                {
                    Playlist playlist = this.playlist;

                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(itemId);

                        if (trackItem != null)
                        {
                            String message = describeTrack(trackItem);

                            if (message.length() == 0)
                            {
                                message = getString(R.string.listening_to, AppColors.getLabel(this, defaultColor));
                            }

                            // The share text goes out through a plain ACTION_SEND intent of type
                            // text/plain.
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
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

                    // intent stays null when the playlist or item is missing. In that case only
                    // the toast is shown, and the case breaks.
                    if (intent != null)
                    {
                        startActivity(intent);
                        return true;
                    }
                }

                break;
            }

            case 6: // Track info
            {
                Playlist playlist = this.playlist;

                if (playlist != null)
                {
                    AudioItem trackItem = playlist.getItem(itemId);

                    if (trackItem != null)
                    {
                        // The item is parked in pendingItem. Showing the wait dialog triggers
                        // onPrepareDialog, which starts the metadata lookup for it.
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

                    if (trackItem != null &&
                        trackItem.isCacheable() &&
                        !trackItem.type.isLiveStream())
                    {
                        // Each PendingIntent gets a fresh request code. Without FLAG_UPDATE_CURRENT, an existing
                        // PendingIntent whose intent matches when extras are ignored would be
                        // reused, so a shared code would replay an earlier track index and title
                        // instead of this one.
                        int requestCode = IdGenerator.next();
                        String title = trackItem.title;
                        Intent playIntent = new Intent("com.galmebex.eungeung.newmp3.music.hhgj.audio.action.PLAY", null, this, AudioService.class);

                        // The play intent carries the track index and the manager's action prefix,
                        // plus the playlist id and title when they are present.
                        playIntent.putExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.PLAYER_TYPE", 0);

                        if (playlist != null)
                        {
                            playIntent.putExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.PLAYLIST_ID", playlist.id);
                        }

                        playIntent.putExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.PLAYLIST_MANAGER_PREFIX", Audio475704_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.TITLE", title);
                        }

                        // A second PendingIntent, with its own fresh request code, wraps a manager
                        // load of PLAYLIST_FILENAME. The receiver of the play intent can use it to
                        // reload this list.
                        Intent loadIntent = Audio475704_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);

                        playIntent.putExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));

                        // FLAG_IMMUTABLE stops whoever holds the PendingIntent from filling in its
                        // extras, so it fires exactly as built here.
                        PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);

                        if (pendingPlayIntent != null)
                        {
                            // With the cache service bound, the download is queued directly.
                            // Otherwise the same request goes out as a DOWNLOAD intent with
                            // AUTOPLAY and the PendingIntent attached.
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
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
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

                // Cancelling needs a bound cache service. Without one the case breaks, and the
                // choice is still reported as handled.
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

            // Play and resume share one handler. Both send the service's play action for this
            // index through playTrack.
            case 14:
            case 15:
            {
                playTrack(itemId);
                return true;
            }

            case 16:
            {
                Playlist playlist = this.playlist;

                if (audioService != null &&
                    playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(itemId))
                {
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

                    // The rows are redrawn so the cleared progress shows. If there is no adapter,
                    // the case breaks, and the choice still returns true.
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
                // Unknown groups go to the base class, whose result is returned unchanged.
                return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    @Override
    public void onCreate(Bundle state)
    {
        super.onCreate(state);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio475704_activity_title);

        // The controls layout is inflated into a ViewStub. setInflatedId(NO_ID) keeps the inflated
        // root's own id instead of giving it the stub's id.
        ViewStub v = findViewById(R.id.music_controls);

        if (v != null)
        {
            v.setLayoutResource(R.layout.music_controls);
            v.setInflatedId(View.NO_ID);

            if (v.inflate() == null)
            {
                v.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because updatePlayPauseVisibility toggles them
        // often. The other buttons are only looked up to attach this activity as their click
        // listener.
        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton;

        if ((imageButton = findViewById(R.id.prev)) != null)
        {
            imageButton.setOnClickListener(this);
        }

        if ((imageButton = findViewById(R.id.next)) != null)
        {
            imageButton.setOnClickListener(this);
        }

        if ((imageButton = findViewById(R.id.indicator_shuffle)) != null)
        {
            imageButton.setOnClickListener(this);
        }

        if ((imageButton = findViewById(R.id.indicator_repeat)) != null)
        {
            imageButton.setOnClickListener(this);
        }

        // The layout must provide R.id.recycler. The list code and most handlers use recyclerView
        // without a null check.
        recyclerView = findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        // defaultColor starts at -1, so it is resolved only once for each activity instance.
        if (defaultColor == -1)
        {
            defaultColor = AppColors.resolve(this);
        }

        // True when a track-info lookup was still running before the restart. Together with
        // showingTrackInfo, it selects a max age of 0 for the load below.
        boolean gettingTrackInfo = false;

        if (state != null)
        {
            // These are the keys onSaveInstanceState writes. The strings must stay identical in
            // both methods, or the values silently come back as defaults.
            showingTrackInfo = state.getBoolean("ShowingTrackInfo");
            lastBadHtml = state.getString("LastBad7Html");

            pendingItem = state.getParcelable("GettingTrackInfo");
            gettingTrackInfo = pendingItem != null;

            trackInfoTitle = state.getString("TrackInfoTitle");
            trackInfoAlbum = state.getString("TrackInfoAlbum");
            trackInfoArtist = state.getString("TrackInfoArtist");
            trackInfoYear = state.getString("TrackInfoYear");
            trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            trackInfoDescription = state.getString("TrackInfoDescription");
            trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);
            statusText = state.getString("StatusText");

            // Restoring the status text also puts it back into the title view.
            if (statusText != null)
            {
                setTrackTitleText(statusText);
            }

            // A spinner request made before the menu existed is kept, so onCreateOptionsMenu can
            // start the spinner once the refresh item exists.
            startProgressPending = state.getBoolean(START_PROGRESS);
            needRefreshAction = state.getBoolean("NeedRefreshAction");
            playlistExpandable = state.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null)
        {
            // AutoPlayTrack is -1 unless the launching intent names a track. refreshList or the
            // service connection plays it once both the playlist and the service exist.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        // A fresh instance never starts with the first track pending.
        autoPlayPending = false;

        // While the manager is already loading, no new request is sent, and the list waits for
        // that load's broadcast.
        if (!Audio475704_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(
                this,
                R.array.Audio475704_track_types,
                R.array.Audio475704_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                // The max age is 0 when the info dialog was open or loading, and
                // PLAYLIST_LOAD_MAX_AGE otherwise.
                loadPlaylist((showingTrackInfo || gettingTrackInfo) ? 0 : PLAYLIST_LOAD_MAX_AGE);
            }
            else
            {
                // A list that is not expandable is built here from the four resource arrays and
                // needs no round trip through the manager.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                // The same path and owner are set in expandPlaylist, so lists built by either
                // route match.
                builder.path = "Audio475704/playlist_906139_702461_475704";

                builder = builder.fromResources(
                    this,
                    R.array.Audio475704_track_files,
                    R.array.Audio475704_track_titles,
                    R.array.Audio475704_track_descriptions,
                    R.array.Audio475704_track_types);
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
            // On a first start during a load there is no saved state to supply the flags, so they
            // are computed here.
            if (state == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio475704_track_types,
                    R.array.Audio475704_track_files);
            }

            // If the manager is expanding, the spinner is requested now. It appears once the
            // refresh menu item exists.
            if (Audio475704_PlaylistManager.isExpanding(this))
            {
                startRefreshSpinner();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(
            this,
            findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
        {
            rotation = display.getRotation();
        }

        // Passing -1 tells applyToolbarTheme to take its colors from the toolbar theme attribute.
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

                // The inflated view is kept in trackInfoView. onPrepareDialog fills it, and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Clearing showingTrackInfo on OK or cancel stops onPrepareDialog from
                            // refilling the view. It also lets onCreate use the normal max age for
                            // playlist loads again.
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
                            // Cancelling the wait dialog cancels the running lookup and removes
                            // the dialog, so the next request builds a fresh one. If no task is
                            // running, cancelling does nothing.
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

        // When shown, share is forced onto the action bar with the share icon.
        if (shareMenuVisible)
        {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable lists. A spinner requested before the menu
        // existed starts here.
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
            // refreshItem is nulled with the removal, so the spinner methods only record pending
            // starts.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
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
        // Handle item selection
        boolean result = true;

        switch (item.getItemId())
        {
            // ----------
            // The list
            // ----------
            case R.id.goto_current_track:
            {
                Toast.makeText(
                    this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                break;
            }

            // The scroll row is saved before expanding, so refreshList can scroll back to it when
            // the expanded list arrives.
            case R.id.refresh:
            {
                //
                // Save all of the relevant player state
                //
                savePlaybackState();
                expandPlaylist();
                break;
            }

            // ----------
            // The submenu
            // ----------
            case R.id.shuffle_mode_on:
            {
                // The shuffle submenu items set result to false, so the base class also receives
                // them, and its answer becomes the return value.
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
                // Repeat choices need a playlist. Without one, the item goes to the base class
                // instead.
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

            // ----------
            // Player menu items
            // ----------
            case R.id.share:
            {
                // The share text is built from the service's now-playing text and URL when a track
                // is loaded. Otherwise it comes from this list's current track, and as a last
                // resort from the app label.
                String message = "";

                if (audioService != null && audioService.hasTrackLoaded())
                {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0)
                    {
                        // The no-track string is not shared, so the message stays empty.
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
                            // A space separates the text from the URL only when some text came
                            // before it.
                            message += " ";
                        }

                        message += currentItem.uri;
                    }
                }
                else
                {
                    if (playlist != null)
                    {
                        // A current index of -1 means there is no current track, so nothing is
                        // described.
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

        // When nothing here handled the item, the base class decides. Its true becomes the result,
        // and its false leaves the result false.
        if (result == false)
        {
            if (super.onOptionsItemSelected(item) == true)
            {
                result = true;
            }
        }

        return result;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackState();
        retainedConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                // Nothing is filled unless the dialog is meant to be showing and onCreateDialog
                // has inflated its view.
                if (!showingTrackInfo || trackInfoView == null)
                {
                    break;
                }

                TextView titleTextView = trackInfoView.findViewById(R.id.title_text);

                if (titleTextView != null)
                {
                    // An empty title falls back to the no-title string. Every other section is
                    // hidden entirely when its text is empty.
                    titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);

                // Each section has a heading, a divider line and a text view, and all three are
                // shown or hidden together, so no empty heading is left behind.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeadingView != null)
                    {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (artistLineView != null)
                    {
                        artistLineView.setVisibility(View.VISIBLE);
                    }

                    if (artistTextView != null)
                    {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeadingView != null)
                    {
                        artistHeadingView.setVisibility(View.GONE);
                    }

                    if (artistLineView != null)
                    {
                        artistLineView.setVisibility(View.GONE);
                    }

                    if (artistTextView != null)
                    {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeadingView != null)
                    {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (albumLineView != null)
                    {
                        albumLineView.setVisibility(View.VISIBLE);
                    }

                    if (albumTextView != null)
                    {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeadingView != null)
                    {
                        albumHeadingView.setVisibility(View.GONE);
                    }

                    if (albumLineView != null)
                    {
                        albumLineView.setVisibility(View.GONE);
                    }

                    if (albumTextView != null)
                    {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeadingView != null)
                    {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (yearLineView != null)
                    {
                        yearLineView.setVisibility(View.VISIBLE);
                    }

                    if (yearTextView != null)
                    {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeadingView != null)
                    {
                        yearHeadingView.setVisibility(View.GONE);
                    }

                    if (yearLineView != null)
                    {
                        yearLineView.setVisibility(View.GONE);
                    }

                    if (yearTextView != null)
                    {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeadingView != null)
                    {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLineView != null)
                    {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeadingView != null)
                    {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }

                    if (shoutcastLineView != null)
                    {
                        shoutcastLineView.setVisibility(View.GONE);
                    }

                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeadingView != null)
                    {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLineView != null)
                    {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }

                    if (descriptionTextView != null)
                    {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs on a later pass of the message queue,
                        // after the text has been laid out.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    // trackInfoScrollY holds the offset saved in
                                    // onSaveInstanceState, or 0 for a freshly loaded track.
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeadingView != null)
                    {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }

                    if (descriptionLineView != null)
                    {
                        descriptionLineView.setVisibility(View.GONE);
                    }

                    if (descriptionTextView != null)
                    {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }

                break;
            }

            case DIALOG_WAIT_FOR_TRACK_INFO:
            {
                // The lookup depends on the item: live streams get a status fetch, packaged assets
                // an asset reader, and everything else a file metadata loader. Every path ends by
                // removing this dialog and showing DIALOG_TRACK_INFO.
                final AudioItem item = pendingItem;

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        // A stream URL equal to lastBadHtml skips the fetch and shows only the
                        // item's own title and description.
                        if (hasNewHtml(item.uri))
                        {
                            // pendingItem is set again so it stays non-null while the task runs,
                            // and onSaveInstanceState can keep it across a restart.
                            pendingItem = item;

                            TrackResolveListener callback = new TrackDetailLoadListener(this, item);

                            MetadataTask task = new MetadataTask(callback);
                            infoTask = task;
                            task.execute(new String[] { item.uri });
                        }
                        else
                        {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    }
                    else
                    {
                        pendingItem = item;

                        // Runs when the metadata is ready and replaces the wait dialog with the
                        // info dialog. A non-empty metadata title wins over the item title, and
                        // the status section stays empty for files.
                        MetadataCallback callback = new MetadataCallback()
                        {
                            @Override
                            public void onMetadataLoaded(TrackMetadata metadata)
                            {
                                infoTask = null;
                                pendingItem = null;

                                removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);

                                trackInfoTitle = metadata.getTitle() != null && metadata.getTitle().length() > 0 ? metadata.getTitle() : item.title;
                                trackInfoAlbum = metadata.album;
                                trackInfoArtist = metadata.artist;
                                trackInfoYear = metadata.year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;

                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        };

                        // Assets are opened as an AssetFileDescriptor under the playlist's folder.
                        // For example, folder "music" and uri "a.mp3" give the path "music/a.mp3".
                        // Without a folder, the uri is used as is.
                        if (item.isAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            infoTask = task;

                            try
                            {
                                String url = item.uri;
                                String path = playlist != null ? playlist.folder : null;

                                if (path != null && !"".equals(path))
                                {
                                    // Asset path inside the playlist's folder
                                    path += "/" + url;
                                }
                                else
                                {
                                    path = url;
                                }

                                task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                            }
                            catch (IOException e)
                            {
                                // If the asset cannot be opened, the dialog still appears, filled
                                // from the item's own fields. Posting defers the dialog swap until
                                // onPrepareDialog has returned.
                                e.printStackTrace();

                                infoTask = null;
                                pendingItem = null;

                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);

                                            trackInfoTitle = item.title;
                                            trackInfoAlbum = item.album;
                                            trackInfoArtist = item.artist;
                                            trackInfoYear = item.year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;

                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            FileMetadataLoader task = new FileMetadataLoader(callback);
                            infoTask = task;
                            task.execute(new String[] { item.uri });
                        }
                    }
                }
                else
                {
                    // With no item to look up, the wait dialog removes itself. This too is posted,
                    // so the dialog is not removed while it is being prepared.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
                            }
                        });
                    }
                }

                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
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
                // Any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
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
        switch (requestCode)
        {
            case PERMISSION_REQUEST_RINGTONE:
            {
                // An empty grantResults array, as when the request is interrupted, counts as a
                // denial, and no sound is set.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    int position = pendingTrack;

                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case PERMISSION_REQUEST_NOTIFICATION:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    int position = pendingTrack;

                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case PERMISSION_REQUEST_ALARM:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    int position = pendingTrack;

                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        this.requestCode = -1;
        pendingTrack = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.onRestart();

            PlaylistStatus status = Audio475704_PlaylistManager.readStatus(this);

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
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainedConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);

        AudioItem item = pendingItem;

        if (item != null)
        {
            // The item being looked up is saved only when present. onCreate treats its presence as
            // an interrupted lookup.
            state.putParcelable("GettingTrackInfo", item);
        }

        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);

        View v;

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

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceStarting stops a second bind while the first is still connecting. onStop clears
        // both flags together.
        if (!serviceBound && !serviceStarting)
        {
            serviceStarting = true;

            Intent intent = new Intent("com.galmebex.eungeung.newmp3.music.hhgj.audio.action.START", null, this, AudioService.class);

            intent.putExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.PLAYER_TYPE", 0);

            // BIND_AUTO_CREATE creates the service if needed. playerConnection receives it and
            // reconciles the playlists.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        Intent cacheIntent = new Intent("com.galmebex.eungeung.newmp3.music.hhgj.AudioCache.action.START", null, this, AudioCacheService.class);
        // The cache service is both started and bound, so it keeps running after onStop unbinds
        // it.
        startService(cacheIntent);
        bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is created only when its field is null, and onStop nulls the field after
        // unregistering, so each receiver is registered at most once at a time.
        if (audioReceiver == null)
        {
            IntentFilter serviceFilter = new IntentFilter("com.galmebex.eungeung.newmp3.music.hhgj.broadcast.STATE_CHANGED");

            serviceFilter.addAction("com.galmebex.eungeung.newmp3.music.hhgj.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.galmebex.eungeung.newmp3.music.hhgj.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.galmebex.eungeung.newmp3.music.hhgj.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.galmebex.eungeung.newmp3.music.hhgj.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, serviceFilter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter serviceFilter = new IntentFilter("com.galmebex.eungeung.newmp3.music.hhgj.SetRingtoneService.RINGTONE_SET");

            serviceFilter.addAction("com.galmebex.eungeung.newmp3.music.hhgj.SetRingtoneService.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, serviceFilter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter serviceFilter = new IntentFilter("com.galmebex.eungeung.newmp3.music.hhgj.Audio475704.PlaylistManager.broadcast.PLAYLIST_LOADED");

            serviceFilter.addAction("com.galmebex.eungeung.newmp3.music.hhgj.Audio475704.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            serviceFilter.addAction("com.galmebex.eungeung.newmp3.music.hhgj.Audio475704.PlaylistManager.broadcast.PLAYLIST_SAVED");
            serviceFilter.addAction("com.galmebex.eungeung.newmp3.music.hhgj.Audio475704.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            serviceFilter.addAction("com.galmebex.eungeung.newmp3.music.hhgj.Audio475704.PlaylistManager.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, serviceFilter);
            }
        }

        if (cacheReceiver == null)
        {
            IntentFilter serviceFilter = new IntentFilter("com.galmebex.eungeung.newmp3.music.hhgj.AudioCache.broadcast.STATUS_CHANGE");

            serviceFilter.addAction("com.galmebex.eungeung.newmp3.music.hhgj.AudioCache.broadcast.DOWNLOADING");
            serviceFilter.addAction("com.galmebex.eungeung.newmp3.music.hhgj.AudioCache.broadcast.DOWNLOADED");
            serviceFilter.addAction("com.galmebex.eungeung.newmp3.music.hhgj.AudioCache.broadcast.ALREADY_IN_CACHE");
            serviceFilter.addAction("com.galmebex.eungeung.newmp3.music.hhgj.AudioCache.broadcast.DELETED");
            serviceFilter.addAction("com.galmebex.eungeung.newmp3.music.hhgj.AudioCache.broadcast.ERROR");
            serviceFilter.addAction("com.galmebex.eungeung.newmp3.music.hhgj.AudioCache.broadcast.LOADED");
            serviceFilter.addAction("com.galmebex.eungeung.newmp3.music.hhgj.AudioCache.broadcast.SAVED");
            serviceFilter.addAction("com.galmebex.eungeung.newmp3.music.hhgj.AudioCache.broadcast.CANCELLED");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, serviceFilter);
        }

        // This uses whatever audioService reference is set at this moment. playerConnection calls
        // it again once the service binds.
        refreshPlayerViews();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable)
        {
            if (!Audio475704_PlaylistManager.isSaving(this))
            {
                savePlaylistFile();
            }
        }

        if (syncTask != null)
        {
            syncTask.cancel(true);
            syncTask = null;
        }

        if (serviceBound || serviceStarting)
        {
            // The player is unbound only when a bind was made or is in progress, and both flags
            // are reset together.
            unbindService(playerConnection);

            serviceBound = false;
            serviceStarting = false;
        }

        // The cache connection is unbound unconditionally. This relies on onStart binding it on
        // every start.
        unbindService(cacheConnection);
        cacheService = null;
        cacheBound = false;

        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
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

        // titleView and seekBar are dropped here, so the next start looks them up again.
        titleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor)
    {
        if (color != -1)
        {
            toolbarColor = color;

            LinearLayout layout = findViewById(R.id.music_controls);

            if (layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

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

                // A shareable URL is appended after a space.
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

        // External storage must be mounted. getSoundTypeName throws for any type other than
        // ringtone, notification or alarm, and the callers pass only those three.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            Toast.makeText(
                this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                Toast.LENGTH_LONG).show();
            return;
        }

        //
        // Good to go; find the audio item associated with the selected track
        //
        if ((playlist = this.playlist) == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist.isValidIndex(position))
        {
            item = playlist.getItem(position);
        }
        else
        {
            item = null;
        }

        if (item == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // Live streams are refused for every sound type.
        if (item.type.isLiveStream())
        {
            Toast.makeText(
                this,
                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                Toast.LENGTH_LONG).show();
            return;
        }

        // Only the ringtone type needs telephony. Notification and alarm sounds can be set on any
        // device.
        if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE)
        {
            Toast.makeText(
                this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.galmebex.eungeung.newmp3.music.hhgj.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.galmebex.eungeung.newmp3.music.hhgj.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.galmebex.eungeung.newmp3.music.hhgj.SetRingtoneService.RINGTONE_TYPE", soundType);
        startService(intent);
    }

    private void setTotalTimeText(String text)
    {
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
        AudioItem item;
        if (playlist != null)
        {
            // The index moves even when nothing can be played, so a later press of the play button
            // starts from this track.
            playlist.setCurrentIndex(position);
        }

        item = null;

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        if (adapter != null)
        {
            item = adapter.getItem(position);
        }

        if (item != null && audioService != null)
        {
            Intent intent;

            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumeOnPrepare(false);

            intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.TRACK_INDEX", position);
            startService(intent);

            // titleView is cleared so that refreshPlayerViews treats the title as stale and takes
            // the service's now-playing text.
            titleView = null;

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
        Intent intent = new Intent("com.galmebex.eungeung.newmp3.music.hhgj.Audio475704.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio475704_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.path = "Audio475704/playlist_906139_702461_475704";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = readShuffleMode();
        builder.repeatMode = readRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio475704_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.galmebex.eungeung.newmp3.music.hhgj.PlaylistManager.extra.FILES_RES_ID", R.array.Audio475704_track_files);
        intent.putExtra("com.galmebex.eungeung.newmp3.music.hhgj.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio475704_track_titles);
        intent.putExtra("com.galmebex.eungeung.newmp3.music.hhgj.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio475704_track_descriptions);
        intent.putExtra("com.galmebex.eungeung.newmp3.music.hhgj.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio475704_track_types);
        intent.putExtra("com.galmebex.eungeung.newmp3.music.hhgj.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.galmebex.eungeung.newmp3.music.hhgj.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spinner stops in the receiver, on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
        startRefreshSpinner();
    }

    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.galmebex.eungeung.newmp3.music.hhgj.Audio475704.PlaylistManager.action.LOAD", null, this, Audio475704_PlaylistManager.class);
        intent.putExtra("com.galmebex.eungeung.newmp3.music.hhgj.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.galmebex.eungeung.newmp3.music.hhgj.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }

        // The adapter is created only once. Later calls swap its playlist, so the same adapter
        // instance stays attached.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(
                new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio475704));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);

        if (pref != null)
        {
            // listIndex is the first fully visible row saved by savePlaybackState, or 0 if nothing
            // was ever saved.
            int index = pref.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null)
        {
            boolean playingThisPlaylist;

            // An explicit autoplay track plays only if the service is stopped, or paused on
            // another playlist. A service paused on this list stays paused. The request is
            // consumed either way.
            if (autoPlayTrack >= 0)
            {
                playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist))
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else if (autoPlayPending)
            {
                playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist))
                {
                    playTrack(0);
                }
            }
            else
            {
                return;
            }

            autoPlayPending = false;
        }
    }

    private SharedPreferences getAudioPrefs()
    {
        return getSharedPreferences("com.galmebex.eungeung.newmp3.music.hhgj.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode readRepeatMode()
    {
        Playlist.RepeatMode returnValue = null;
        SharedPreferences prefs = getAudioPrefs();

        if (prefs != null)
        {
            String s = prefs.getString(
                "REPEAT_MODE",
                Playlist.RepeatMode.OFF.name());

            returnValue = Playlist.RepeatMode.valueOf(s);
        }

        if (returnValue == null)
        {
            if (playlist != null)
            {
                returnValue = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                returnValue = audioService.getRepeatMode();
            }
            else
            {
                returnValue = Playlist.RepeatMode.OFF;
            }
        }

        return returnValue;
    }

    private Playlist.ShuffleMode readShuffleMode()
    {
        Playlist.ShuffleMode returnValue = null;
        SharedPreferences prefs = getAudioPrefs();

        if (prefs != null)
        {
            String s = prefs.getString(
                "PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name());

            returnValue = Playlist.ShuffleMode.valueOf(s);
        }

        if (returnValue == null)
        {
            if (playlist != null)
            {
                returnValue = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                returnValue = audioService.getShuffleMode();
            }
            else
            {
                returnValue = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return returnValue;
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton button = findViewById(R.id.indicator_shuffle);

        if (button != null)
        {
            int color;

            switch (shuffleMode)
            {
                case SHUFFLE:
                {
                    color = activeColor;
                    break;
                }

                case SEQUENTIAL:
                {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                }

                default:
                {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView iv = findViewById(R.id.indicator_repeat);

        if (iv != null)
        {
            int color;

            switch (repeatMode)
            {
                case OFF:
                {
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                }

                case ONE_TRACK:
                {
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                }

                case ALL_TRACKS:
                {
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                }

                default:
                {
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        SharedPreferences prefs;
        Playlist localPlaylist = playlist;

        if (localPlaylist != null)
        {
            localPlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                localPlaylist.shuffle();
            }
        }

        Playlist audioPlaylist = (audioService != null ? audioService.getPlaylist() : null);

        if (audioPlaylist != null)
        {
            audioPlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service's list is shuffled only when its order differs from this list's, so
                // a list that already matches is not reshuffled.
                if (localPlaylist == null || !audioPlaylist.hasSameOrder(localPlaylist))
                {
                    audioPlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        if ((prefs = getAudioPrefs()) != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the mode is stored before any later
                // readShuffleMode call.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        SharedPreferences prefs;

        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        if ((prefs = getAudioPrefs()) != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString(
                    "REPEAT_MODE",
                    repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    private void savePlaybackState()
    {
        if (layoutManager == null)
        {
            return;
        }

        //
        // List position: the first fully visible row
        //
        int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();

        // NO_POSITION means no row is fully visible, so 0 is saved instead.
        if (listPosition == RecyclerView.NO_POSITION)
        {
            listPosition = 0;
        }

        SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);

        if (pref != null)
        {
            SharedPreferences.Editor editor = pref.edit();

            if (editor != null)
            {
                editor.putInt("listIndex", listPosition);

                Playlist playlist = this.playlist;

                if (playlist != null)
                {
                    editor.putString(
                        "playerState",
                        playlist.playerState.name());

                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    private boolean isPlayingThisPlaylist()
    {
        return (audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    private void setAudioWithPermission(int requestCode, int position)
    {
        this.requestCode = requestCode;
        pendingTrack = position;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(
            this,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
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
                                    // The remembered requestCode doubles as the permission request
                                    // code, so onRequestPermissionsResult knows which sound type
                                    // was asked for.
                                    ActivityCompat.requestPermissions(
                                        Audio475704.this,
                                        new String[] {
                                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        Audio475704.this.requestCode);
                                    break;
                                }

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                {
                                    // Declining or cancelling clears both fields, so no later
                                    // result can resume the request.
                                    Audio475704.this.requestCode = -1;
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
                            Audio475704.this.requestCode = -1;
                            pendingTrack = -1;
                        }
                    });

                return;
            }

            ActivityCompat.requestPermissions(
                this,
                new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                requestCode);
            return;
        }

        //
        // The permission is already granted
        //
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

        this.requestCode = -1;
        pendingTrack = -1;
    }

    private boolean hasTelephony()
    {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void requestWriteSettings(int requestCode, int position)
    {
        this.requestCode = requestCode;
        pendingTrack = position;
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

                            // The package: URI points the settings page at this app, so the name
                            // in it must match the application id.
                            intent.setData(Uri.parse("package:com.galmebex.eungeung.newmp3.music.hhgj"));
                            startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
                            break;
                        }

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                        {
                            Audio475704.this.requestCode = -1;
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
                    Audio475704.this.requestCode = -1;
                    pendingTrack = -1;
                }
            });
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    private void savePlaylistFile()
    {
        Intent intent = new Intent("com.galmebex.eungeung.newmp3.music.hhgj.Audio475704.PlaylistManager.action.SAVE", null, this, Audio475704_PlaylistManager.class);
        intent.putExtra("com.galmebex.eungeung.newmp3.music.hhgj.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio475704_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startRefreshSpinner()
    {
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

        startProgressPending = false;
    }

    private void refreshPlayerViews()
    {
        // The seek bar is looked up on every call because onStop clears it. Without one the method
        // does nothing.
        seekBar = findViewById(R.id.seekbar);

        if (seekBar == null)
        {
            return;
        }

        if (audioService != null &&
            isPlayingThisPlaylist())
        {
            int millisecs;

            seekBar.setEnabled(true);

            if (audioService.hasTrackLoaded())
            {
                seekBar.setMax(audioService.getDuration());

                // The title is replaced only when no view is cached, no status text exists, or the
                // status reads no-track, so an error message or blank title from a broadcast
                // stays.
                if (titleView == null ||
                    statusText == null ||
                    statusText.equals(getString(R.string.no_track)))
                {
                    setTrackTitleText(audioService.getNowPlayingText());
                }

                millisecs = audioService.getCurrentPosition();

                // A position of -1 from the service means no position is known, and the bar shows
                // 0:00.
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

                // While the service plays, the ticker is posted one second ahead and then reposts
                // itself every second until playback stops.
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressTicker, 1000L);
                }
            }
            else
            {
                seekBar.setProgress(0);
            }

            // A fresh listener is installed on every refresh. Only user drags seek, and only while
            // the service still plays this list, but the time label follows the drag either way.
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

            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void updatePlayPauseVisibility(boolean isPlaying)
    {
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
        if (timeBlinker != null && currentTimeView != null)
        {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    void showTrackInfo(final AudioItem item, final StreamMetadata m)
    {
        infoTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);

                    String serverStatus = "";

                    if (m != null && m != StreamMetadata.empty())
                    {
                        String lineBreak = System.getProperty("line.separator");

                        // With a now-playing string, the title becomes the item title, a blank
                        // line, and that string. The status block lists online state, listeners,
                        // peak, maximum and bitrate, one per line, with any non-zero streamStatus
                        // counting as online.
                        trackInfoTitle = m.getNowPlaying().length() > 0 ? item.title + lineBreak + lineBreak + m.getNowPlaying() : item.title;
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
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    private boolean hasNewHtml(String url)
    {
        return url != null && !url.equals(lastBadHtml);
    }

    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void applyToolbarTheme(int swatchColor)
    {
        ImageView imageView;

        if (swatchColor == -1)
        {
            int res = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            // If the theme attribute does not resolve and -1 was passed, activeColor keeps its
            // previous value, which starts as the field's initial value.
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

        // inactiveColor falls back to activeColor when no toolbar theme resolves.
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

        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        textView = findViewById(R.id.time_total);
        if (textView != null) textView.setTextColor(activeColor);
    }

    //
    // Carries the service's current track and state over to a reloaded playlist
    //
    private void mergePlaylist(Playlist newPlaylist)
    {
        // Needs both a bound service and a new list. The new list is given to the service on every
        // path except the early return below.
        if (audioService != null && newPlaylist != null)
        {
            Playlist oldPlaylist = audioService.getPlaylist();

            if (oldPlaylist != null)
            {
                Playlist.ensureDefaults();

                // Callers have already assigned newPlaylist to the playlist field, so this asks
                // whether the service's list matches the loaded one in content. When it does, the
                // loaded current index is kept.
                if (!oldPlaylist.contentEquals(playlist))
                {
                    // A service list belonging to another playlist is left alone and is not
                    // replaced.
                    if (!oldPlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    int track = oldPlaylist.getCurrentIndex();

                    // The service's index is trusted only if the item there is still the service's
                    // current item. Otherwise the current item is searched for in the new list,
                    // first by item and then by URI. For example, if the old index is -1 and the
                    // service's current item sits at index 5 of the new list, index 5 becomes
                    // current.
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

                    // A track that was not found, giving -1, leaves the new list's own current
                    // index in place.
                    if (newPlaylist.isValidIndex(track))
                    {
                        newPlaylist.setCurrentIndex(track);
                    }
                }

                // The service's playback state is copied whenever the service had a list, even
                // when the contents matched.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private boolean isCachedFileOnDisk(String path)
    {
        return cacheService != null &&
               path != null &&
               path.length() > 0 &&
               new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * When the audio service binds, this refreshes the bar, resumes the blink for a paused
     * session, reconciles the two playlists, and runs any pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            refreshPlayerViews();

            if (audioService != null &&
                isPlayingThisPlaylist() &&
                audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (timeBlinker != null)
                {
                    timeBlinker.start();
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist audioServicePlaylist = audioService.getPlaylist();

                // An empty or missing service list is replaced with this one. When the service
                // already holds this same playlist, the activity adopts the service's object
                // instead, so both sides share one current index.
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumeOnPrepare(false);
                }
                else
                {
                    if (playlist.isSamePlaylist(audioServicePlaylist) == true)
                    {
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

                // Pending autoplay also runs in refreshList; whichever of the two finds both the
                // playlist and the service first plays the track. Each path clears the flags it
                // used.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);

                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The icons follow the stored modes, not the service's list.
            updateShuffleIcon(readShuffleMode());
            updateRepeatIcon(readRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Selects the cache's data file, schedules a merge of this screen's own cache file, then
        // starts a background pass that lines the cache records up with the files on disk.
        @Override
        public void onServiceConnected (ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            cacheService.selectFile("audio_cache.dat");
            cacheService.scheduleMerge("Audio475704_cache.dat");

            syncTask = new SyncCacheTask();
            syncTask.activity = Audio475704.this;
            syncTask.execute();
        }

        @Override
        public void onServiceDisconnected (ComponentName className) {
            cacheBound = false;
            cachePlaybackTask = null;
        }
    };

    /**
     * Walks this list in the background. It brings each tracked record's downloaded flag into line
     * with the file on disk. When the audio service is bound, it also marks the current track
     * PLAYING, STREAMING or PAUSED and marks every other playing record STOPPED. It returns
     * whether anything changed, so the rows are redrawn.
     */
    final class SyncCacheTask extends AsyncTask<Object, Void, Boolean>
    {
        Audio475704 activity;

        @Override
        protected final Boolean doInBackground(Object[] params)
        {
            Playlist playlist = activity.playlist;
            boolean hasListChanged = false;

            if (playlist != null && activity.cacheService != null)
            {
                // With caching disabled, every file counts as missing, so downloaded records are
                // cleared.
                boolean cachingEnabled = CacheSettings.isEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another list is playing, the current item is AudioItem.empty(), and
                    // every current-track branch below also requires playingThisPlaylist.
                    AudioItem currentItem = (playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int n = activity.playlist.size();

                    // The loop stops early once the cancel(true) call in onStop marks the task
                    // cancelled.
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

                            // A record flagged downloaded whose file is gone is set back to not
                            // downloaded.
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

                        if (playingThisPlaylist && isCurrentTrack)
                        {
                            CacheItem.CacheState state;

                            // The current track is marked STREAMING or PLAYING while it plays and
                            // PAUSED while paused. In any other state its record is left as it is.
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
                                continue;
                            }

                            activity.cacheService.setStatus(itemUrl, state);

                            hasListChanged = true;
                        }
                    }
                }
                else
                {
                    // Without a bound audio service only the disk check runs, and the playback
                    // marks are left untouched.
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

            return new Boolean(hasListChanged);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Boolean result)
        {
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
     * Updates the bar and the time label once a second while the service plays. It stops
     * rescheduling itself when playback stops, or when the service or seek bar is gone.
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
                    seekBar.setProgress(millisecs);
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
     * Each tick flips the current-time label between visible and invisible, with BlinkController
     * deciding the timing. timeVisible starts false, so the first tick hides the label and sets
     * the flag true, and the second tick shows it again.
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
     * Local broadcasts reach only receivers in this app's process, and all four receivers register
     * through it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Set by playerConnection and cleared in onDestroy, not in onStop, so it can still point at
     * the service after unbinding.
     */
    private AudioService audioService;
    private boolean cacheBound;
    /**
     * Null until cacheConnection binds and again after onStop. Each use checks it or falls back to
     * sending an intent.
     */
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Cancelled and cleared in onStop, so the background pass does not outlive a stop.
     */
    private SyncCacheTask syncTask;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CachePlaybackTask cachePlaybackTask;

    //
    // Views
    //
    protected RecyclerView recyclerView;
    /**
     * Used both to restore the saved row in refreshList and to read the visible row in
     * savePlaybackState.
     */
    protected LinearLayoutManager layoutManager;
    private View trackInfoView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Cleared by playTrack and onStop, which forces a fresh lookup and a fresh title from the
     * service.
     */
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Null whenever the refresh action is absent, and the spinner methods rely on that.
     */
    private MenuItem refreshItem;
    private Toast toast = null;

    //
    // Request codes
    //
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    /**
     * Codes 1 to 3 serve both as runtime permission request codes and as the remembered
     * requestCode. Code 50 is used only for the write-settings activity result.
     */
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;
    private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

    /**
     * Dialog ids for showDialog. They share numbers with the permission codes, but those belong to
     * separate callbacks.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_WAIT_FOR_TRACK_INFO = 3;

    private static final String PLAYLIST_FILENAME = "Audio475704_playlist.json";
    private static final String START_PROGRESS = "StartProgressWhenActionReady";
    /**
     * 24 hours in milliseconds: 1000 * 60 * 60 * 24 = 86,400,000.
     */
    private static final long PLAYLIST_LOAD_MAX_AGE = (1000L * 60L * 60L * 24L);

    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * The sound request waiting for a permission, or -1 when none. Every completion, denial and
     * cancel path resets both fields.
     */
    private int requestCode = -1;
    private int pendingTrack = -1;
    private boolean retainedConfig;
    private boolean playlistExpandable;

    //
    // Track info dialog
    //
    int trackInfoScrollY;
    /**
     * Contents of the info dialog. They are kept in fields so onPrepareDialog can refill the
     * dialog and so they survive a restart through the saved state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item a lookup is running for. Non-null after a restart means the lookup has to be
     * redone.
     */
    AudioItem pendingItem;
    InfoLoadTask infoTask;
    volatile String lastBadHtml;
    /**
     * True while the info dialog is meant to be open. It gates onPrepareDialog and forces the 0
     * max age in onCreate.
     */
    boolean showingTrackInfo;

    /**
     * The list shown here. After playerConnection adopts the service's list, it may be the very
     * object the service plays.
     */
    private Playlist playlist;
    /**
     * Mirrors the title text. It is saved and compared against the no-track string elsewhere.
     */
    private String statusText;
    private int toolbarColor;
    /**
     * Stays -1 until onCreate resolves it. It is passed to AppColors.getLabel for the share
     * fallback text.
     */
    int defaultColor = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Both colors start with the same value until applyToolbarTheme replaces them.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * Bound means playerConnection has connected. Starting means a bind is in flight. onStop
     * clears both together.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Records a spinner request made while no refresh item existed. It is saved across restarts.
     */
    private boolean startProgressPending;
    private boolean needRefreshAction;
    /**
     * Feature switches for the long-press menu entries. onContextItemSelected checks them again
     * before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    private boolean timeVisible = false;
    /**
     * Created along with the activity on the main thread, so posted dialog work runs there.
     */
    private final Handler handler = new Handler();

    // Play tracking
    private boolean autoPlayPending;
    private int rotation = -1;

    private int autoPlayTrack = -1;
}
