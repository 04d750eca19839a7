/*
 * Restores playback state from the "PlayInfo" preferences. A cold start reloads the saved list,
 * position and mode and plays from there. A song whose file has vanished is dropped and the
 * position is adjusted. Pausing the page writes the list and shuffle order back. A saved list that
 * cannot be read falls back to the local list with the progress reset.
 */
package com.melnetor.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.widget.ListView;

import com.melnetor.music.singleton.PlayingData;
import com.melnetor.music.utils.ConstantUtil;
import com.melnetor.music.utils.Mp3Info;
import com.xiami.sdk.entities.BaseSong;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends Songs {

    /**
     * Job 1: a cold start restores the saved list, position and mode and plays from there; a song
     * whose file is gone is dropped, and the position stays on its song.
     */
    @Test
    public void coldStartRestoresTheLastListAndPlays() throws Exception {
        // "Gone-Zero" is parsed while it still exists so its entry is complete, then deleted, so
        // the saved list names a missing file.
        File gone = song("Gone-Zero.mp3"), a = song("Alpha-One.mp3"), b = song("Beta-Two.mp3");
        ArrayList<BaseSong> list = new ArrayList<>();
        list.add(PlayingData.getInstance().parseMp3Info(gone));
        gone.delete();
        list.add(PlayingData.getInstance().parseMp3Info(a));
        list.add(PlayingData.getInstance().parseMp3Info(b));
        SharedPreferences.Editor ed = host.app.getSharedPreferences("PlayInfo", 0).edit();
        // Saved position 2 is "Beta-Two"; once the missing first song is dropped, Beta sits at 1,
        // which the asserts below expect.
        ed.putString("currentList", "VOICE_LIST").putInt("mode", 3).putInt("playPosition", 2)
                .putString("playList", ConstantUtil.playlist2string(list))
                .putString("playShuffleList", ConstantUtil.playshufflelist2string(new ArrayList<>(Arrays.asList(1, 0))))
                .commit();

        MainActivity main = host.launch(MainActivity.class, null);
        assertTrue(host.until(() -> "Two".equals(text(main, R.id.tv_Play_Page_Ctrl_Title)), 5000));

        assertEquals(3, PlayingData.getInstance().playMode);
        assertEquals(1, PlayingData.getInstance().getPlayPosition());
        assertTrue(PlayingData.getInstance().getPlaying());
        ListView rows = (ListView) main.findViewById(R.id.lv_Play_List);
        assertNotNull(rows);
        // Two rows: the song whose file is gone is no longer listed.
        assertEquals(2, rows.getAdapter().getCount());
    }

    /** The list and shuffle order kept at pause come back whole; a list that cannot be read counts as none. */
    @Test
    public void aPausedPageKeepsTheListAndShuffleOrderAndAnUnreadableListIsNone() throws Exception {
        MainActivity main = startWith(song("A-First.mp3"), song("B-Second.mp3"), song("C-Third.mp3"));
        // The shuffle order is set directly; pausing the first activity must write it unchanged.
        PlayingData.getInstance().playShuffleList = new ArrayList<>(Arrays.asList(2, 0, 1));
        host.activities.get(0).pause();
        SharedPreferences kept = host.app.getSharedPreferences("PlayInfo", 0);
        assertEquals(Arrays.asList(2, 0, 1), ConstantUtil.string2playshufflelist(kept.getString("playShuffleList", null)));
        ArrayList<BaseSong> list = ConstantUtil.string2playlist(kept.getString("playList", null));
        // Entries come back as Mp3Info, with "Third" still at index 2.
        assertEquals("Third", ((Mp3Info) list.get(2)).title);

        main.finish();
        // clear empties the singleton so the next launch reads only what the preferences hold.
        PlayingData.getInstance().clear();
        // An unparseable playList together with a nonzero playProgress: the launch must switch to
        // LOCAL_LIST and store progress 0.
        kept.edit().putString("playList", "not a saved list").putString("currentList", "VOICE_LIST").putInt("playProgress", 9000).commit();
        host.launch(MainActivity.class, null);
        assertEquals(PlayingData.LOCAL_LIST, PlayingData.getInstance().currentList);
        assertEquals(0, kept.getInt("playProgress", -1));
    }
}
