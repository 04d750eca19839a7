/*
 * Robolectric tests of lyrics, on the play page and on the desktop. They write .lrc files and a
 * catalogue JSON named by the xiami.catalogue system property, start playback, then read
 * PlayPageLyricView's static lyric state or the shadow window manager's views. A local lyric is
 * found in MusicLrc as Artist-Title.lrc, and a fetched one is saved there, so that file appearing
 * is the polled sign a lookup ran. Native graphics mode lets highlighted draw into a real bitmap
 * and count its pixels.
 */
package com.melnetor.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.melnetor.music.custom.DesktopLayout;
import com.melnetor.music.custom.PlayPageLyricView;
import com.melnetor.music.singleton.DesktopLyricController;
import com.melnetor.music.utils.ConstantUtil;
import com.melnetor.music.utils.Mp3Info;
import com.melnetor.music.utils.SettingModel;
import com.melnetor.service.PlayerService;
import com.xiami.sdk.entities.BaseSong;
import com.xiami.sdk.entities.OnlineSong;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Jobs 5 and 6: lyrics on the play page and on the desktop. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LyricTest extends Songs {

    /**
     * Makes the parent folders first, so any path can be written; OnlineTest writes its catalogue
     * through it too.
     */
    static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
    }

    /**
     * Pixels of the sung line's colour in the lyric view, drawn at elapse ms. Each clip must be a
     * proper rectangle: the unit's renderer intersects without sorting, so an upside-down one hides all.
     */
    private static int highlighted(PlayPageLyricView view, int elapse) {
        // A fixed 480x270 measure and layout give the view a size to draw at, apart from the
        // activity's window.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(270, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 270);
        // Sets the view's clock to elapse ms, so the line sung at that moment is drawn
        // highlighted.
        view.resetElapse(elapse);
        Bitmap bitmap = Bitmap.createBitmap(480, 270, Bitmap.Config.ARGB_8888);
        final List<RectF> clips = new ArrayList<>();
        // A Canvas subclass records every clipRect call and then clips as usual, so the rectangles
        // can be checked after drawing.
        view.draw(new Canvas(bitmap) {
            @Override
            public boolean clipRect(float left, float top, float right, float bottom) {
                clips.add(new RectF(left, top, right, bottom));
                return super.clipRect(left, top, right, bottom);
            }
        });
        assertFalse(clips.isEmpty());
        for (RectF clip : clips) assertTrue(clip.toString(), clip.top < clip.bottom);
        int count = 0;
        for (int x = 0; x < 480; x++) {
            for (int y = 0; y < 270; y++) {
                int p = bitmap.getPixel(x, y);
                // Counts pixels high in red and green but low in blue; a white pixel (255, 255,
                // 255) fails the blue test, so only the highlight colour counts.
                if (Color.red(p) > 200 && Color.green(p) > 150 && Color.blue(p) < 120) count++;
            }
        }
        return count;
    }

    @Test
    public void aLocalLyricIsFoundAndItsSungLineDrawn() throws Exception {
        // Named after the song, Singer-Morning, so it is found locally. At 5000 ms the line timed
        // at 0 s is being sung and the one at 10 s is not.
        write(new File(Environment.getExternalStorageDirectory(), "MusicLrc/Singer-Morning.lrc"),
                "[00:00.00]WWWWWWWWWW\n[00:10.00]MMMMMMMMMM\n");
        MainActivity main = startWith(song("Singer-Morning.mp3"));
        PlayPageLyricView view = (PlayPageLyricView) main.findViewById(R.id.playLrc);
        assertEquals(PlayPageLyricView.PROMPT_SUCCESS, PlayPageLyricView.read_lyric_result);
        // Index 1, not 0, holds the file's first timed line.
        assertEquals("WWWWWWWWWW", PlayPageLyricView.lstLyric.get(1).title);
        // More than 50 coloured pixels show the sung line was really drawn highlighted.
        assertTrue(highlighted(view, 5000) > 50);
    }

    @Test
    public void aMissingLyricIsFetchedOnlineAndSaved() throws Exception {
        File lrc = new File(Environment.getExternalStorageDirectory(), "catalogue/night.lrc");
        write(lrc, "[00:01.00]Online words\n");
        // The catalogue's listen field points at a local file and lyric at a file URI, so the
        // online path runs on local files.
        File listen = song(new File(Environment.getExternalStorageDirectory(), "catalogue"), "night.mp3");
        File catalogue = new File(Environment.getExternalStorageDirectory(), "catalogue/catalogue.json");
        write(catalogue, "{\"songs\":[{\"id\":7,\"name\":\"Night\",\"artist\":\"Owl\",\"album\":\"Dark\",\"listen\":\""
                + listen.getPath() + "\",\"lyric\":\"" + lrc.toURI() + "\"}]}");
        System.setProperty("xiami.catalogue", catalogue.getPath());
        // With listen_and_save off, the appended online song is not kept as a local file.
        host.app.getSharedPreferences("setting", 0).edit().putBoolean("listen_and_save", false).commit();
        MainActivity main = startWith(song("A-First.mp3"));
        Bundle append = new Bundle();
        append.putSerializable("append_song", new OnlineSong(new JSONObject(Files.readAllLines(catalogue.toPath()).get(0))
                .getJSONArray("songs").getJSONObject(0)));
        host.app.startService(new Intent(host.app, PlayerService.class).putExtra("append", append));
        // The fetched lyric is expected to be saved under the catalogue's artist and name,
        // Owl-Night, and to become the play page's lyric.
        File saved = new File(Environment.getExternalStorageDirectory(), "MusicLrc/Owl-Night.lrc");
        assertTrue(host.until(() -> saved.exists() && PlayPageLyricView.lstLyric.size() > 1, 8000));
        assertEquals("Night", text(main, R.id.tv_Play_Page_Ctrl_Title));
        assertEquals("Online words", PlayPageLyricView.lstLyric.get(1).title);
    }

    @Test
    public void desktopLyricFloatsWhileTheAppIsBehindAndCanBeLockedOrClosed() throws Exception {
        MainActivity main = startWith(song("A-First.mp3"));
        // Both the desktop lyric and its lock are on before the app goes behind.
        host.app.getSharedPreferences("setting", 0).edit().putBoolean(SettingModel.SettingType.desktop_lyric.name(), true)
                .putBoolean(SettingModel.SettingType.desktop_lyric_lock.name(), true).commit();
        WindowManager windows = (WindowManager) host.app.getSystemService(WindowManager.class);
        // With the launcher in front and focus lost, the app is expected to show the desktop lyric
        // window; deliver runs that before the views are searched.
        Host.setFront("com.android.launcher");
        main.onWindowFocusChanged(false);
        host.deliver();
        DesktopLayout lyric = null;
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews()) if (v instanceof DesktopLayout) lyric = (DesktopLayout) v;
        assertTrue(lyric != null);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) lyric.getLayoutParams();
        // The lock shows up as FLAG_NOT_TOUCHABLE on the window's params.
        assertTrue((params.flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0);

        // A drag moves the window with the finger, so the finger stays put on it: the screen travel
        // makes it a drag, and where the window ends is kept.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            // The finger goes down at raw (100, 200), then moves and lifts at (300, 200).
            // offsetLocation keeps the local point at (40, 30) each time, so 200 px of travel is a
            // drag. The window's origin ends at 300 - 40 = 260 and 200 - 30 = 170.
            int rawX = action == MotionEvent.ACTION_DOWN ? 100 : 300;
            MotionEvent event = MotionEvent.obtain(0, 0, action, rawX, 200, 0);
            event.offsetLocation(40 - rawX, 30 - 200);
            lyric.dispatchTouchEvent(event);
        }
        assertEquals(260, DesktopLyricController.getInstance().x);
        assertEquals(170, DesktopLyricController.getInstance().y);

        // The close button turns the desktop_lyric setting off and removes the window.
        lyric.findViewById(R.id.iv_desktop).performClick();
        host.deliver();
        assertFalse(SettingModel.isChecked(SettingModel.SettingType.desktop_lyric));
        assertFalse(((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews().contains(lyric));
    }

    /**
     * A song of unknown artist named "Artist-Title" is looked up online by that artist and title, on
     * the play page and for the desktop lyric; the desktop lyric goes with the service.
     */
    @Test
    public void aSongOfUnknownArtistIsLookedUpByItsNameAndTheDesktopLyricGoesWithTheService() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "catalogue"), lrc = new File(dir, "day.lrc");
        write(lrc, "[00:01.00]Day words\n");
        File catalogue = new File(dir, "catalogue.json");
        write(catalogue, "{\"songs\":[{\"id\":8,\"name\":\"Day\",\"artist\":\"Lark\",\"album\":\"Light\",\"listen\":\""
                + song(dir, "day.mp3").getPath() + "\",\"lyric\":\"" + lrc.toURI() + "\"}]}");
        System.setProperty("xiami.catalogue", catalogue.getPath());
        ArrayList<BaseSong> list = new ArrayList<>();
        // With artist <unknown>, only the name Lark-Day is left to split into artist and title for
        // the lookup.
        list.add(new Mp3Info("L", 0, 0, "", "Lark-Day", "Lark-Day", "<unknown>", song("Lark-Day.mp3").getPath(), 0, 0, ""));
        // A stored session whose current list, VOICE_LIST, holds only this song, so the launch
        // restores and plays it.
        host.app.getSharedPreferences("PlayInfo", 0).edit().putString("currentList", "VOICE_LIST")
                .putString("playList", ConstantUtil.playlist2string(list)).commit();
        MainActivity main = host.launch(MainActivity.class, null);
        File saved = new File(Environment.getExternalStorageDirectory(), "MusicLrc/Lark-Day.lrc");
        assertTrue(host.until(() -> saved.exists() && PlayPageLyricView.lstLyric.size() > 1, 8000));
        assertEquals("Day words", PlayPageLyricView.lstLyric.get(1).title);

        // The saved lyric is deleted, so its return shows the desktop lyric made its own lookup by
        // the same artist and title.
        saved.delete();
        host.app.getSharedPreferences("setting", 0).edit().putBoolean(SettingModel.SettingType.desktop_lyric.name(), true).commit();
        Host.setFront("com.android.launcher");
        main.onWindowFocusChanged(false);
        WindowManager windows = (WindowManager) host.app.getSystemService(WindowManager.class);
        assertTrue(host.until(() -> saved.exists(), 8000));
        ShadowWindowManagerImpl shown = Shadow.extract(windows);
        assertTrue(shown.getViews().stream().anyMatch(v -> v instanceof DesktopLayout));
        // Destroying the service is expected to take the desktop lyric window away with it.
        host.service.destroy();
        host.service = null;
        assertTrue(shown.getViews().stream().noneMatch(v -> v instanceof DesktopLayout));
    }
}
