/*
 * Clicks the play page's control buttons and checks the effect on the PlayingData singleton, the
 * title view, the latest toast and the progress bar. Each test seeds a play list through
 * startWith, which opens MainActivity with playback already running. Because the service reacts
 * off the clicking thread, each step then waits on host.until or host.deliver before asserting.
 * The long-audio case must write the long_music setting and give the file its duration before
 * startWith, because the page is launched only after both are in place.
 */
package com.melnetor.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.SeekBar;

import com.melnetor.music.singleton.PlayingData;
import com.melnetor.music.utils.SettingModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Job 2: the play page's controls drive the player service. */
@RunWith(RobolectricTestRunner.class)
public class PlayControlsTest extends Songs {

    @Test
    public void playPauseNextAndPrevious() throws Exception {
        // Titles come from the text after the hyphen in the file name, so "B-Second.mp3" shows as
        // "Second"; startWith puts position 0, "First", in play.
        MainActivity main = startWith(song("A-First.mp3"), song("B-Second.mp3"), song("C-Third.mp3"));
        assertTrue(PlayingData.getInstance().getPlaying());

        // The play button toggles, so a press while playing pauses.
        click(main, R.id.ib_Play_Page_Ctrl_Play);
        assertTrue(host.until(() -> !PlayingData.getInstance().getPlaying(), 5000));

        // Next from position 0 lands on 1 and plays again, although playback was paused just
        // before.
        click(main, R.id.ib_Play_Page_Ctrl_Next);
        assertTrue(host.until(() -> "Second".equals(text(main, R.id.tv_Play_Page_Ctrl_Title)), 5000));
        assertEquals(1, PlayingData.getInstance().getPlayPosition());
        assertTrue(PlayingData.getInstance().getPlaying());

        // Previous from position 1 returns to 0.
        click(main, R.id.ib_Play_Page_Ctrl_Previous);
        assertTrue(host.until(() -> "First".equals(text(main, R.id.tv_Play_Page_Ctrl_Title)), 5000));
        assertEquals(0, PlayingData.getInstance().getPlayPosition());
    }

    @Test
    public void modeCyclesThroughLoopSingleShuffleWithToasts() throws Exception {
        MainActivity main = startWith(song("A-First.mp3"));
        String[] toasts = {main.getString(R.string.single_cycle), main.getString(R.string.shuffle_play), main.getString(R.string.list_loop)};
        // Starting in list loop, each press moves one step: 2 with the single-cycle toast, 3 with
        // the shuffle toast, then back to 1 with the list-loop toast.
        int[] modes = {2, 3, 1};
        for (int i = 0; i < 3; i++) {
            click(main, R.id.ib_Play_Page_Ctrl_Mode);
            // Pending work is delivered so the click's mode change and toast exist before they are
            // read.
            host.deliver();
            assertEquals(modes[i], PlayingData.getInstance().playMode);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
        }
        // After the full cycle the mode button's label is the play_mode_order string again.
        assertEquals(main.getString(R.string.play_mode_order), text(main, R.id.ib_Play_Page_Ctrl_Mode));
    }

    @Test
    public void longAudioModeSeeksInsteadOfSkipping() throws Exception {
        // Written before launch so the page starts in long-audio mode.
        host.app.getSharedPreferences("setting", 0).edit().putBoolean(SettingModel.SettingType.long_music.name(), true).commit();
        File talk = song("Talk-Long.mp3");
        // 20 × 60 × 1000 = 1,200,000 ms, which the progress bar's maximum must equal.
        Host.decodable(talk, 20 * 60 * 1000);
        MainActivity main = startWith(talk, song("Z-Other.mp3"));
        SeekBar bar = (SeekBar) main.findViewById(R.id.sb_Play_Page_Ctrl_Progress);
        assertEquals(20 * 60 * 1000, bar.getMax());

        int before = bar.getProgress();
        // The bar follows the service's progress timer.
        click(main, R.id.ib_Play_Page_Ctrl_Next);
        // In long-audio mode Next moves at least 30000 ms forward within the same track instead of
        // changing song, so the position stays 0.
        assertTrue(host.until(() -> bar.getProgress() >= before + 30000, 5000));
        assertEquals(0, PlayingData.getInstance().getPlayPosition());

        click(main, R.id.ib_Play_Page_Ctrl_Previous);
        // Previous moves back, bringing the progress under before + 30000.
        assertTrue(host.until(() -> bar.getProgress() < before + 30000, 5000));
    }
}
