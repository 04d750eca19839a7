/*
 * Reaches PlayerService through every route that does not pass through the play page. These routes
 * are the foreground notification's buttons, the IMusicAidl binder with a status listener, and
 * broadcasts for the notification, media buttons, headphones and resume. They also include the
 * audio-focus listener, start intents carrying extras, an audio file opened with ACTION_VIEW, the
 * remote notification server, and screen off and on. Almost every step acts and then polls with
 * host.until, since the service answers on other threads. The notification is inflated again
 * before each use so that it shows the service's current state.
 */
package com.melnetor.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnetor.music.activity.CustomApplication;
import com.melnetor.music.service.IMusicAidl;
import com.melnetor.music.service.IStatusListener;
import com.melnetor.music.singleton.PlayingData;
import com.melnetor.music.utils.SettingModel;
import com.melnetor.music.utils.ThemeRes;
import com.melnetor.service.PlayerService;
import com.xiami.sdk.entities.BaseSong;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Jobs 14, 15, 16, 19, 20 and 21: what reaches the player from outside the play page. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest extends Songs {

    /**
     * Inflates the big content view of the service's last foreground notification into a new
     * FrameLayout, so each call reads the latest notification; it fails at once if none was
     * posted.
     */
    private View notificationView() {
        Notification n = shadowOf(host.service.get()).getLastForegroundNotification();
        assertNotNull(n);
        return n.bigContentView.apply(host.app, new FrameLayout(host.app));
    }

    /**
     * Gives the resource id a button's drawable was created from, so icons are compared by
     * resource rather than by pixels.
     */
    private int icon(View view, int id) {
        return shadowOf(((ImageView) view.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void notificationShowsTheSongAndItsButtonsDriveTheService() throws Exception {
        startWith(song("A-First.mp3"), song("B-Second.mp3"));
        // The notification's texts are filled on a worker thread.
        assertTrue(host.until(() -> "First".equals(((TextView) notificationView().findViewById(R.id.tv_notification_title)).getText().toString()), 5000));
        View view = notificationView();
        // This inflated view serves one click only; the later clicks inflate anew so they hit the
        // notification as it stands then.
        view.findViewById(R.id.ib_notification_next).performClick();
        assertTrue(host.until(() -> PlayingData.getInstance().getPlayPosition() == 1, 5000));
        notificationView().findViewById(R.id.ib_notification_play).performClick();
        assertTrue(host.until(() -> !PlayingData.getInstance().getPlaying(), 5000));

        // The desktop-lyric button turns the desktop_lyric setting on.
        notificationView().findViewById(R.id.ib_notification_open_des).performClick();
        host.deliver();
        assertTrue(SettingModel.isChecked(SettingModel.SettingType.desktop_lyric));
        // The desktop lyric's own close button turns the setting off; the icon must then say "off".
        SettingModel.unCheck(SettingModel.SettingType.desktop_lyric);
        host.app.startService(new Intent("com.melnetor.music.PLAYER_SERVICE").putExtra("close_des", 0));
        host.deliver();
        assertEquals(ThemeRes.Notify_Des_Lyric_Close_Res[CustomApplication.userTheme],
                icon(notificationView(), R.id.ib_notification_open_des));

        // The close button ends the whole application, which Host.App records in terminated.
        notificationView().findViewById(R.id.ib_notification_close).performClick();
        host.deliver();
        assertTrue(((Host.App) host.app).terminated);
    }

    @Test
    public void binderReportsAndControlsAndTellsListeners() throws Exception {
        startWith(song("A-First.mp3"), song("B-Second.mp3"));
        // The service's own onBind result is wrapped with Stub.asInterface, as a client would do.
        IMusicAidl player = IMusicAidl.Stub.asInterface(host.service.get().onBind(new Intent("com.melnetor.music.PLAYER_SERVICE")));
        final List<String> heard = new ArrayList<>();
        // Titles go in as they are and status changes as "playing true" or "playing false", so one
        // list records both kinds of callback.
        player.registStatusListener(new IStatusListener.Stub() {
            public void onStatusChanged(boolean playing) { heard.add("playing " + playing); }
            public void onTitleChanged(String title) { heard.add(title); }
            public void onTerminate() { }
        });
        assertTrue(player.getPlayStatus());
        assertEquals("First", player.getPlaySongTitle());
        player.playNext();
        // The move to the next song is first heard through onTitleChanged, then confirmed through
        // the binder's title.
        assertTrue(host.until(() -> heard.contains("Second"), 5000));
        assertEquals("Second", player.getPlaySongTitle());
        player.pauseMusic();
        assertTrue(host.until(() -> !PlayingData.getInstance().getPlaying(), 5000));
        assertFalse(player.getPlayStatus());
        assertTrue(heard.contains("playing false"));
        player.playMusic();
        assertTrue(host.until(() -> PlayingData.getInstance().getPlaying(), 5000));
        assertTrue(player.getPlayStatus());
    }

    @Test
    public void broadcastsMediaButtonsHeadphonesAndAudioFocus() throws Exception {
        startWith(song("A-First.mp3"), song("B-Second.mp3"), song("C-Third.mp3"));
        // Type 0 of the notification broadcast acts as next: position 0 to 1.
        host.app.sendBroadcast(new Intent("com.melnetor.music.EXT_NOTIFICATION").putExtra("type", 0));
        assertTrue(host.until(() -> PlayingData.getInstance().getPlayPosition() == 1, 5000));

        // A key-down of KEYCODE_MEDIA_NEXT alone is enough to move from 1 to 2.
        host.app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT)));
        assertTrue(host.until(() -> PlayingData.getInstance().getPlayPosition() == 2, 5000));

        // Audio becoming noisy pauses; APPLICATION_RESUME starts playback again.
        host.app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        assertTrue(host.until(() -> !PlayingData.getInstance().getPlaying(), 5000));
        host.app.sendBroadcast(new Intent(PlayerService.APPLICATION_RESUME));
        assertTrue(host.until(() -> PlayingData.getInstance().getPlaying(), 5000));

        AudioManager audio = (AudioManager) host.app.getSystemService(AudioManager.class);
        // The listener from the service's latest focus request is called directly: a transient
        // loss pauses and a gain resumes.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(host.until(() -> !PlayingData.getInstance().getPlaying(), 5000));
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(host.until(() -> PlayingData.getInstance().getPlaying(), 5000));

        // The external_control extra carrying the shuffle constant sets PlayingData.SHUFFLE.
        host.app.startService(new Intent("com.melnetor.music.PLAYER_SERVICE").putExtra("external_control", PlayerService.CONTROL_PLAYMODE_SHUFFLE));
        host.deliver();
        assertEquals(PlayingData.SHUFFLE, PlayingData.getInstance().playMode);
    }

    @Test
    public void anOpenedAudioFileIsAppendedAndPlayed() throws Exception {
        MainActivity main = startWith(song("A-First.mp3"));
        // The opened file sits in Download, outside the Music folder the list came from.
        File other = song(new File(Environment.getExternalStorageDirectory(), "Download"), "Z-Opened.mp3");
        host.app.startActivity(new Intent(Intent.ACTION_VIEW, Uri.fromFile(other)).setClass(host.app, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        // The view intent adds the file to the end of the running list and plays it: two songs,
        // position 1.
        assertTrue(host.until(() -> "Opened".equals(text(main, R.id.tv_Play_Page_Ctrl_Title)), 5000));
        assertEquals(2, PlayingData.getInstance().playList.size());
        assertEquals(1, PlayingData.getInstance().getPlayPosition());

        // A list handed to the play page's startup is the one that plays.
        ArrayList<BaseSong> given = new ArrayList<>();
        // parseMp3Info builds the entry from the file, as startWith does.
        given.add(PlayingData.getInstance().parseMp3Info(song(other.getParentFile(), "G-Given.mp3")));
        Bundle startup = new Bundle();
        startup.putInt("method", PlayerService.STARTUP_BY_PLAYPAGE);
        startup.putSerializable("songlist", given);
        // A STARTUP_BY_PLAYPAGE bundle carrying a one-song "songlist" replaces what plays, so the
        // title becomes "Given".
        host.app.startService(new Intent(host.app, PlayerService.class).putExtra("startup", startup));
        assertTrue(host.until(() -> "Given".equals(text(main, R.id.tv_Play_Page_Ctrl_Title)), 5000));
    }

    @Test
    public void nowPlayingReachesTheCarUnitsNotificationServer() throws Exception {
        // With PlayInfo cleared there is no saved list; the only song is the file written next,
        // which the PLAY control must then find and play.
        host.app.getSharedPreferences("PlayInfo", 0).edit().clear().commit();
        song("A-First.mp3");
        host.deliver();
        host.settle(500);
        host.app.startService(new Intent("com.melnetor.music.PLAYER_SERVICE").putExtra("external_control", PlayerService.CONTROL_PLAYMODE_PLAY));
        // The fake server keeps each URI it is told; the latest carries song "First" and artist
        // "A", both taken from "A-First.mp3".
        assertTrue(host.until(() -> !host.notificationServer.uris.isEmpty(), 5000));
        assertTrue(PlayingData.getInstance().getPlaying());
        Uri told = host.notificationServer.uris.get(host.notificationServer.uris.size() - 1);
        assertEquals("First", told.getQueryParameter("song"));
        assertEquals("A", told.getQueryParameter("artist"));

        // Let go before the server has answered, the binding is undone too.
        RemoteNotifyHelper helper = new RemoteNotifyHelper(host.app);
        helper.notifyMessage(told, null);
        helper.unbindNotifyService();
        assertEquals(1, shadowOf(host.app).getUnboundServiceConnections().size());
    }

    @Test
    public void screenOffStopsAndScreenOnResumesOrTheAppEnds() throws Exception {
        MainActivity main = startWith(song("A-First.mp3"), song("B-Second.mp3"));
        // Screen off while playing stops the service, so host.service becomes null, and finishes
        // the activity.
        host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        host.deliver();
        assertNull(host.service);
        assertTrue(main.isFinishing());

        host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // Screen on afterwards brings the service back playing and opens a new MainActivity on the
        // saved first song.
        assertTrue(host.until(() -> host.service != null && PlayingData.getInstance().getPlaying(), 5000));
        MainActivity again = host.top(MainActivity.class);
        assertNotNull(again);
        assertEquals("First", text(again, R.id.tv_Play_Page_Ctrl_Title));

        click(again, R.id.ib_Play_Page_Ctrl_Play);
        assertTrue(host.until(() -> !PlayingData.getInstance().getPlaying(), 5000));
        // Screen off while paused ends the application instead of stopping for a later resume.
        host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        host.deliver();
        assertTrue(((Host.App) host.app).terminated);
    }

    @Test
    public void anUncaughtExceptionIsLoggedOnExternalStorage() throws Exception {
        // The thread throws with no handler of its own, so the error reaches the process's default
        // handler, which must append it to log/jidou_music.log; join ensures the handler has run
        // before the file is read.
        Thread crashing = new Thread(() -> { throw new IllegalStateException("boom in a worker"); });
        crashing.start();
        crashing.join();
        File log = new File(Environment.getExternalStorageDirectory(), "log/jidou_music.log");
        assertTrue(new String(Files.readAllBytes(log.toPath()), "UTF-8").contains("boom in a worker"));
    }
}
