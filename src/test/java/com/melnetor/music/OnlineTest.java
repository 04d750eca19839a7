/*
 * Robolectric tests of the online section and search, served from a small catalogue JSON whose
 * listen entries are local mp3 files. The @Before method writes the catalogue and points the
 * xiami.catalogue property at it. liveTab and openOnlyEntry then walk from the play page through
 * the library's live tab to a category page and its song list. Results arrive asynchronously, so
 * each step polls adapter counts or the play page title with host.until.
 */
package com.melnetor.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.widget.EditText;
import android.widget.GridView;

import com.melnetor.music.activity.ContentActivity;
import com.melnetor.music.activity.MusicSearchActivity;
import com.melnetor.music.singleton.PlayingData;
import com.melnetor.music.ui.CategoryUI;
import com.melnetor.music.ui.SongListActivity;
import com.melnetor.music.utils.Mp3Utils;
import com.xiami.sdk.entities.OnlineSong;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Jobs 10, 11 and 13: the online section, search, and listen and save. */
@RunWith(RobolectricTestRunner.class)
public class OnlineTest extends Songs {
    private File dir;

    /**
     * Two songs, Rain (11) and Sun (12), are listed by id from an album, a constellation station,
     * the music_all chart and the recommend list. Of the four radio groups, only the first has a
     * station.
     */
    @Before
    public void catalogue() throws Exception {
        dir = new File(Environment.getExternalStorageDirectory(), "catalogue");
        File rain = song(dir, "rain.mp3"), sun = song(dir, "sun.mp3");
        String songs = "[{\"id\":11,\"name\":\"Rain\",\"artist\":\"Cloud\",\"album\":\"Weather\",\"listen\":\"" + rain + "\"},"
                + "{\"id\":12,\"name\":\"Sun\",\"artist\":\"Sky\",\"album\":\"Weather\",\"listen\":\"" + sun + "\"}]";
        // The station lists Sun before Rain, so its song list shows Sun at position 0.
        String station = "{\"id\":\"31\",\"type\":\"4\",\"name\":\"白羊座\",\"songs\":[12,11]}";
        LyricTest.write(new File(dir, "catalogue.json"), "{\"songs\":" + songs
                + ",\"albums\":[{\"id\":21,\"name\":\"Weather\",\"songs\":[11,12]}]"
                + ",\"radios\":[{\"name\":\"constellation\",\"radios\":[" + station + "]},{\"radios\":[]},{\"radios\":[]},{\"radios\":[]}]"
                + ",\"ranks\":{\"music_all\":[12]},\"recommend\":[11]}");
        System.setProperty("xiami.catalogue", new File(dir, "catalogue.json").getPath());
    }

    /**
     * Delivers after each click, so host.top returns the newly opened page.
     */
    private ContentActivity liveTab(MainActivity main) {
        click(main, R.id.ib_Play_Page_Ctrl_Floder);
        host.deliver();
        ContentActivity library = host.top(ContentActivity.class);
        click(library, R.id.tv_Tab_Live);
        host.deliver();
        return library;
    }

    /** Opens the tile's category page, taps its one entry and returns the song list once its two songs are in. */
    private SongListActivity openOnlyEntry(ContentActivity library, int tile) {
        click(library, tile);
        host.deliver();
        GridView entries = (GridView) host.top(CategoryUI.class).findViewById(R.id.CategoryList);
        // The category list fills asynchronously; the poll waits until its adapter exists and
        // holds the one entry.
        assertTrue(host.until(() -> entries.getAdapter() != null && entries.getAdapter().getCount() == 1, 5000));
        entries.performItemClick(null, 0, 0);
        host.deliver();
        SongListActivity list = host.top(SongListActivity.class);
        GridView songs = (GridView) list.findViewById(R.id.SongList);
        assertTrue(host.until(() -> songs.getAdapter().getCount() == 2, 5000));
        return list;
    }

    @Test
    public void tilesOpenStationsAlbumsAndChartsWhoseSongsPlay() throws Exception {
        // Turned off so playing online songs here saves no local copies.
        host.app.getSharedPreferences("setting", 0).edit().putBoolean("listen_and_save", false).commit();
        MainActivity main = startWith(song("A-First.mp3"));
        ContentActivity library = liveTab(main);

        SongListActivity list = openOnlyEntry(library, R.id.live_constellation_radio);
        GridView songs = (GridView) list.findViewById(R.id.SongList);
        assertEquals("Sun", ((OnlineSong) songs.getAdapter().getItem(0)).getSongName());

        // Clicks the play image in a fresh row view for position 1: Rain plays and the whole
        // two-song station becomes the play list.
        songs.getAdapter().getView(1, null, songs).findViewById(R.id.RImg).performClick();
        assertTrue(host.until(() -> "Rain".equals(text(main, R.id.tv_Play_Page_Ctrl_Title)), 5000));
        assertEquals(2, PlayingData.getInstance().playList.size());

        songs.performItemClick(null, 0, 0);
        assertTrue(host.until(() -> "Sun".equals(text(host.top(MainActivity.class), R.id.tv_Play_Page_Ctrl_Title)), 5000));

        list = openOnlyEntry(liveTab(host.top(MainActivity.class)), R.id.live_hot_albums);
        assertEquals("Weather", text(list, R.id.SongListTitle));
        // Setting position 1 first makes the button's effect visible: it restarts the album at
        // position 0, Rain, its first id.
        PlayingData.getInstance().setPlayPosition(1);
        click(list, R.id.SongListBTN);
        assertTrue(host.until(() -> "Rain".equals(text(host.top(MainActivity.class), R.id.tv_Play_Page_Ctrl_Title)), 5000));
        assertEquals(0, PlayingData.getInstance().getPlayPosition());
        assertEquals(2, PlayingData.getInstance().playList.size());

        library = liveTab(host.top(MainActivity.class));
        // The music_all chart lists only id 12, so its song list holds one song.
        click(library, R.id.iv_music_all);
        host.deliver();
        GridView chart = (GridView) host.top(SongListActivity.class).findViewById(R.id.SongList);
        assertTrue(host.until(() -> chart.getAdapter().getCount() == 1, 5000));
    }

    @Test
    public void oneKeywordSearchesLocalAndOnlineAndATapPlays() throws Exception {
        song("Cloud-Rainy Day.mp3");
        MainActivity main = startWith(song("A-First.mp3"));
        click(main, R.id.ib_Play_Page_Ctrl_Floder);
        host.deliver();
        click(host.top(ContentActivity.class), R.id.iv_search);
        host.deliver();
        MusicSearchActivity search = host.top(MusicSearchActivity.class);
        // An empty search box only brings up the enter-a-keyword toast.
        click(search, R.id.search_right);
        host.deliver();
        assertEquals(search.getString(R.string.enter_key_word), ShadowToast.getTextOfLatestToast());

        // On a short screen a row scrolled off hands its views on, each to a row of its own column's layout.
        GridView results = (GridView) search.findViewById(R.id.search_gridview);
        float dp = search.getResources().getDisplayMetrics().density;
        // A 100 dp grid scrolled by 70 dp makes the row at position 4 reuse views that went off
        // screen. That row must still carry its column's divider.
        results.getLayoutParams().height = (int) (100 * dp);
        ((EditText) search.findViewById(R.id.search_edit)).setText("n");
        click(search, R.id.search_right);
        assertTrue(host.until(() -> results.getAdapter().getCount() == 5, 5000));
        results.scrollListBy((int) (70 * dp));
        assertNotNull(results.getChildAt(4 - results.getFirstVisiblePosition()).findViewById(R.id.music_item_left_hor_divider));

        ((EditText) search.findViewById(R.id.search_edit)).setText("Rain");
        click(search, R.id.search_right);
        // Local first (the catalogue's own folder is on this storage too), then online.
        assertTrue(host.until(() -> results.getAdapter().getCount() == 3, 5000));
        // Local matches come first, so the catalogue's Rain is third of three and an OnlineSong;
        // tapping it plays it and closes search.
        assertTrue(results.getAdapter().getItem(2) instanceof OnlineSong);
        results.performItemClick(null, 2, 2);
        assertTrue(host.until(() -> "Rain".equals(text(host.top(MainActivity.class), R.id.tv_Play_Page_Ctrl_Title)), 5000));
        assertTrue(search.isFinishing());
    }

    @Test
    public void anOnlineSongPlayedWithListenAndSaveIsKeptTaggedInTheLibrary() throws Exception {
        MainActivity main = startWith(song("A-First.mp3"));
        // The start's scan has built the library.
        assertTrue(host.until(() -> PlayingData.getInstance().playHashMapList.get(PlayingData.LOCAL_LIST) != null, 5000));
        ContentActivity library = liveTab(main);
        click(library, R.id.live_recommend_songs);
        host.deliver();
        GridView recommended = (GridView) host.top(SongListActivity.class).findViewById(R.id.SongList);
        assertTrue(host.until(() -> recommended.getAdapter().getCount() == 1, 5000));
        recommended.performItemClick(null, 0, 0);
        File saved = new File(Environment.getExternalStorageDirectory(), "Music/Cloud-Rain.mp3");
        // The saved file is polled for in the all-songs list for up to 8000 ms.
        assertTrue(host.until(() -> findLocal(saved.getPath()) != null, 8000));
        assertEquals("Rain", AudioFileIO.read(saved).getTag().getFirst(FieldKey.TITLE));
        assertTrue(Mp3Utils.checkSong(saved, "Cloud", "11"));
    }

    /**
     * Returns the entry of the all-songs list whose path matches exactly, or null.
     */
    private Object findLocal(String path) {
        // A copy: the saved song is added on a worker thread.
        for (Object s : new java.util.ArrayList<>(PlayingData.getInstance().playHashMapList.get(PlayingData.LOCAL_LIST)))
            if (((com.melnetor.music.utils.Mp3Info) s).path.equals(path)) return s;
        return null;
    }
}
