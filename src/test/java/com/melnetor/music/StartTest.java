package com.melnetor.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.widget.ListView;
import android.widget.TextView;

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

    /** Job 1: a cold start restores the saved list, position and mode and plays from there. */
    @Test
    public void coldStartRestoresTheLastListAndPlays() throws Exception {
        File a = song("Alpha-One.mp3"), b = song("Beta-Two.mp3");
        ArrayList<BaseSong> list = new ArrayList<>();
        list.add(PlayingData.getInstance().parseMp3Info(a));
        list.add(PlayingData.getInstance().parseMp3Info(b));
        SharedPreferences.Editor ed = host.app.getSharedPreferences("PlayInfo", 0).edit();
        ed.putString("currentList", "VOICE_LIST").putInt("mode", 3).putInt("playPosition", 1)
                .putString("playList", ConstantUtil.playlist2string(list))
                .putString("playShuffleList", ConstantUtil.playshufflelist2string(new ArrayList<>(Arrays.asList(1, 0))))
                .commit();

        MainActivity main = host.launch(MainActivity.class, null);
        host.settle(500);

        assertEquals(3, PlayingData.getInstance().playMode);
        assertEquals(1, PlayingData.getInstance().getPlayPosition());
        assertTrue(PlayingData.getInstance().getPlaying());
        assertEquals("Two", ((TextView) main.findViewById(R.id.tv_Play_Page_Ctrl_Title)).getText().toString());
        ListView rows = (ListView) main.findViewById(R.id.lv_Play_List);
        assertNotNull(rows);
        assertEquals(2, rows.getAdapter().getCount());
    }
}
