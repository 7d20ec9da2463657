/*
 * Exercises the Audio475737 screen, whose tracks come from the screen's own arrays: a bundled
 * asset, a remote file and a live stream. Each test opens the screen through ScreenHost, keeps it
 * in the screen field for the click helper, then reads playback state from the running
 * AudioService and labels, visibility and dialogs from the views. Playback, shuffle and repeat
 * modes are held by the service, so the screen's indicators, options menu and player bar are
 * checked against the same service state after each action. dialogText turns a hidden field into
 * null, so one assertion covers both a field's text and whether the dialog shows it.
 */
package com.galmebex.eungeung.newmp3.music.hhgj;

import static com.galmebex.eungeung.newmp3.music.hhgj.ScreenHost.row;
import static com.galmebex.eungeung.newmp3.music.hhgj.ScreenHost.rowTitles;
import static com.galmebex.eungeung.newmp3.music.hhgj.ScreenHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

/** The Audio475737 screen, used as a user uses it, with the services run as the device runs them. */
@RunWith(RobolectricTestRunner.class)
public class Audio475737Test {
    /**
     * Remote URI of the "Tone" row; the cache reports that track's file path by it.
     */
    private static final String TONE = "http://127.0.0.1:8765/audio/tone.wav";

    @Rule
    public final ScreenHost host = new ScreenHost();

    /**
     * Set by each test before click is used; after a recreate it must be reassigned, since click
     * looks its views up on this screen.
     */
    private Audio475737 screen;

    private void click(int id) {
        host.tap(screen.findViewById(id));
    }

    private AudioService player() {
        return host.service(AudioService.class);
    }

    private static String dialogText(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // GONE and INVISIBLE both give null, so assertNull on a field means the dialog hides it,
        // not that it is empty.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void launcherOpensTheScreenWithItsTracksAndUpReturnsToIt() {
        screen = host.openScreen(3);

        assertEquals("Playlist 4", screen.getTitle().toString());
        assertEquals(List.of("Beep", "Tone", "Live Tone Radio"), rowTitles(screen));
        // Before any tap the player bar shows a placeholder title and a zero length.
        assertEquals("No track", text(screen, R.id.track_title));
        assertEquals("0:00", text(screen, R.id.time_total));

        // clickMenuItem with android.R.id.home acts as the Up arrow; Up starts MainActivity and
        // finishes this screen.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void tappedTrackPlaysAndTheControlsPauseSkipAndSeek() {
        screen = host.openScreen(3);
        host.tap(row(screen, 0));
        host.advance(1200);

        assertEquals(AudioService.PlaybackState.Playing, player().getState());
        assertEquals("Beep", text(screen, R.id.track_title));
        // After the advance the current time already reads 0:01 of the 0:03 track, so the position
        // label updates while playing.
        assertEquals("0:01", text(screen, R.id.time_current));
        assertEquals("0:03", text(screen, R.id.time_total));
        // While playing, the play button is hidden; pausing brings it back below.
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, player().getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        host.advance(1000);
        // A paused screen still shows the current time a second later.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        click(R.id.next);
        // next and prev are each followed by a short advance so the new track is set before its
        // title is read.
        host.advance(200);
        assertEquals("Tone", text(screen, R.id.track_title));
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, player().getState());
        // prev from Tone goes back to Beep and keeps playing, since play was pressed just before.
        click(R.id.prev);
        host.advance(200);
        assertEquals("Beep", text(screen, R.id.track_title));
        assertEquals(AudioService.PlaybackState.Playing, player().getState());

        // The user drags the seek bar to 2 s.
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Progress 2000 with fromUser true plays the part of a drag; the player ends at position
        // 2000 and the label reads 0:02, so progress maps one to one onto milliseconds of the
        // track.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        host.settle();
        assertEquals(2000, player().getCurrentPosition());
        assertEquals("0:02", text(screen, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromTheIndicatorsAndTheMenu() {
        screen = host.openScreen(3);
        ImageButton shuffle = screen.findViewById(R.id.indicator_shuffle);
        // The shuffle button's filter while shuffle is off, kept to see the tint change and later
        // return.
        Object offTint = shuffle.getColorFilter();

        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
        assertNotEquals(offTint, shuffle.getColorFilter());

        ImageButton repeat = screen.findViewById(R.id.indicator_repeat);
        // Repeat starts OFF, so three taps cycle ONE_TRACK, ALL_TRACKS and back to OFF; index i
        // pairs the toast, mode and icon expected after tap i+1.
        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
        for (int i = 0; i < modes.length; i++) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], player().getRepeatMode());
            // getCreatedFromResId names the drawable resource set on the button; OFF shows the
            // same repeat icon as ALL_TRACKS.
            assertEquals(icons[i], shadowOf(repeat.getDrawable()).getCreatedFromResId());
        }

        Menu menu = host.optionsMenu(screen);
        // The options menu reflects the indicator taps: shuffle on and repeat off after the full
        // cycle.
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked());
        host.choose(screen, menu, "Shuffle off");
        host.choose(screen, menu, "Repeat current song");
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player().getShuffleMode());
        // Turning shuffle off from the menu also brings the indicator back to its original tint.
        assertEquals(offTint, shuffle.getColorFilter());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());

        // The menu is fetched again so its checked items are read after the two choices.
        menu = host.optionsMenu(screen);
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void theMenuSharesAndStopsWhatPlays() {
        screen = host.openScreen(3);
        host.tap(row(screen, 0));
        host.advance(500);
        Menu menu = host.optionsMenu(screen);
        // The list is built from the screen's arrays, which name no feed: there is nothing to refresh.
        assertEquals(List.of("Share", "Go to current track", "Stop", "Shuffle", "Repeat"), ScreenHost.titles(menu));

        // Share sends ACTION_SEND whose text names the playing track.
        host.choose(screen, menu, "Share");
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Beep", share.getStringExtra(Intent.EXTRA_TEXT));

        host.choose(screen, menu, "Stop");
        // Stop clears the title to empty text, unlike the "No track" shown before anything played,
        // and resets the time to 0:00.
        assertEquals(AudioService.PlaybackState.Stopped, player().getState());
        assertEquals("", text(screen, R.id.track_title));
        assertEquals("0:00", text(screen, R.id.time_current));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void trackInfoOfAnAssetAndOfAStream() {
        screen = host.openScreen(3);
        // The bundled asset's context menu holds only info, the three sound settings and Share,
        // with no download entries.
        assertEquals(List.of("Track info", "Set as ringtone", "Set as notification sound", "Set as alarm sound", "Share"),
                ScreenHost.titles(host.longPress(row(screen, 0))));

        host.fromTrackMenu(screen, 0, "Track info");
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Beep", dialogText(info, R.id.title_text));
        assertEquals("A bundled tone of 880 Hz", dialogText(info, R.id.description_text));
        // Artist and station fields are hidden for the asset, so dialogText returns null for them.
        assertNull(dialogText(info, R.id.artist_text));
        assertNull(dialogText(info, R.id.shoutcast_text));
        // The first dialog is answered with its positive button before the stream's dialog is
        // opened.
        host.tap(((AlertDialog) info).getButton(AlertDialog.BUTTON_POSITIVE));

        host.fromTrackMenu(screen, 2, "Track info");
        info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        // The expected text is joined with the platform line separator, matching how the dialog's
        // text is built on this screen.
        String nl = System.lineSeparator();
        assertEquals("Live Tone Radio" + nl + nl + "Stub Tones - A, Live & Loud", dialogText(info, R.id.title_text));
        assertEquals(String.join(nl, "Station is online", "Listeners: 12 of 9", "Peak listeners: 37",
                "Maximum listeners: 100", "Bitrate: 128 kbit/s"), dialogText(info, R.id.shoutcast_text));
        assertEquals("A live stream", dialogText(info, R.id.description_text));
    }

    @Test
    public void aTrackIsSetAsRingtoneAfterTheUserAllowsChangingSettingsButALiveStreamIsNot() {
        screen = host.openScreen(3);
        host.fromTrackMenu(screen, 0, "Set as ringtone");

        // The screen asks for the system-settings permission, the user agrees and grants it.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        host.tap(ask.getButton(AlertDialog.BUTTON_POSITIVE));
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // Before allowChangingSettings the app cannot write system settings, so a ringtone found
        // later can only have been set after the grant.
        assertFalse(Settings.System.canWrite(screen));
        host.allowChangingSettings();
        // Result code 0 is RESULT_CANCELED and no data comes back, yet the ringtone is still set,
        // so the screen goes by the permission itself on return.
        shadowOf(screen).receiveResult(settings, 0, null);
        host.settle();

        // The default ringtone URI is set only because the screen set it after the grant.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));

        host.fromTrackMenu(screen, 2, "Set as alarm sound");
        // A live stream is refused with a toast and the alarm default stays unset.
        assertEquals("A live stream cannot be the alarm sound", ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void aDownloadedTrackPlaysFromTheCacheUntilItsDownloadIsDeleted() {
        screen = host.openScreen(3);
        // Positions 4 to 7 of the remote track's menu before any download: Share, then the three
        // download and play entries.
        assertEquals(List.of("Share", "Download and play", "Download", "Play"),
                ScreenHost.titles(host.longPress(row(screen, 1))).subList(4, 8));

        host.fromTrackMenu(screen, 1, "Download and play");
        // The download and the start of playback both finish within this advance, so file, title
        // and state are checked right after.
        host.advance(200);
        AudioCacheService cache = host.service(AudioCacheService.class);
        String path = cache.getFilePath(TONE);
        assertTrue(new File(path).exists());
        assertEquals("Tone", text(screen, R.id.track_title));
        assertEquals(AudioService.PlaybackState.Playing, player().getState());
        // Not streaming shows playback comes from the cached file.
        assertFalse(player().isStreaming());

        assertEquals(List.of("Share", "Pause", "Stop", "Play from the beginning", "Delete download"),
                ScreenHost.titles(host.longPress(row(screen, 1))).subList(4, 9));
        host.fromTrackMenu(screen, 1, "Delete download");
        // The file is gone as soon as the menu action returns.
        assertFalse(new File(path).exists());
        // With the download deleted, Download is offered again.
        assertTrue(ScreenHost.titles(host.longPress(row(screen, 1))).contains("Download"));
    }

    @Test
    public void recreationKeepsTheTrackInfoAndWhatPlays() {
        screen = host.openScreen(3);
        host.tap(row(screen, 0));
        host.advance(500);
        // The stream's info dialog is left open over the playing Beep track before recreation.
        host.fromTrackMenu(screen, 2, "Track info");

        // recreate returns the new instance, which replaces screen so later reads and click use
        // it.
        screen = host.recreate(screen);

        assertEquals("Beep", text(screen, R.id.track_title));
        assertEquals(AudioService.PlaybackState.Playing, player().getState());
        Dialog info = ShadowDialog.getLatestDialog();
        // The dialog is carried over to the new instance rather than left with the destroyed one.
        assertSame(screen, info.getOwnerActivity());
        assertTrue(info.isShowing());
        // The description shows it is still the stream's dialog, not one for the playing track.
        assertEquals("A live stream", dialogText(info, R.id.description_text));
    }
}

