/*
 * Checks that the theme follows the appearance provider. Each change sets
 * Host.AppearanceProvider.mode, notifies ThemeModeUri through the content resolver, and delivers
 * pending work, in that order. After that, the play-page title's colour and
 * CustomApplication.userTheme are read. The second test opens each screen in turn under both night
 * and day.
 */
package com.melnetor.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.widget.TextView;

import com.melnetor.music.activity.ContentActivity;
import com.melnetor.music.activity.CustomApplication;
import com.melnetor.music.activity.FolderSongActivity;
import com.melnetor.music.activity.LoadingActivity;
import com.melnetor.music.activity.MusicSearchActivity;
import com.melnetor.music.activity.SettingActivity;
import com.melnetor.music.ui.CategoryUI;
import com.melnetor.music.ui.SongListActivity;
import com.melnetor.music.ui.Values;
import com.melnetor.music.utils.ThemeRes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 17: the theme follows the car unit's appearance provider, on every screen. */
@RunWith(RobolectricTestRunner.class)
public class ThemeTest extends Songs {

    @Test
    public void thePlayPageFollowsTheAppearanceProvider() throws Exception {
        MainActivity main = startWith(song("A-First.mp3"));
        TextView title = (TextView) main.findViewById(R.id.tv_Play_Page_Ctrl_Title);
        // The title starts with colour index 1; after provider mode 1 the theme is DAY_THEME and
        // the colour is index 0.
        assertEquals(Color.parseColor(ThemeRes.Playpage_Title_Res[1]), title.getCurrentTextColor());
        Host.AppearanceProvider.mode = 1;
        host.app.getContentResolver().notifyChange(CustomApplication.ThemeModeUri, null);
        host.deliver();
        assertEquals(CustomApplication.DAY_THEME, CustomApplication.userTheme);
        assertEquals(Color.parseColor(ThemeRes.Playpage_Title_Res[0]), title.getCurrentTextColor());
    }

    @Test
    public void everyScreenOpensInDayAndNight() throws Exception {
        startWith(song("A-First.mp3"));
        for (int theme : new int[] {CustomApplication.NIGHT_THEME, CustomApplication.DAY_THEME}) {
            // Provider mode 1 selects day and 2 selects night.
            Host.AppearanceProvider.mode = theme == CustomApplication.DAY_THEME ? 1 : 2;
            host.app.getContentResolver().notifyChange(CustomApplication.ThemeModeUri, null);
            host.deliver();
            open(ContentActivity.class, new Intent());
            // The Live tab is opened too, so its views are built under each theme.
            click(host.top(ContentActivity.class), R.id.tv_Tab_Live);
            open(FolderSongActivity.class, new Intent().putExtra("folder", "LOCAL_LIST"));
            open(SettingActivity.class, new Intent());
            open(MusicSearchActivity.class, new Intent());
            open(CategoryUI.class, new Intent().putExtra(CategoryUI.INTENT_VALUE, 6));
            open(SongListActivity.class, new Intent().putExtra(Values.Value.MODE, 0));
            open(LoadingActivity.class, new Intent());
            host.deliver();
        }
    }

    /**
     * Launches the screen with an intent aimed at it; a non-null decor view shows the window was
     * built without an exception.
     */
    private void open(Class<? extends Activity> screen, Intent intent) {
        assertNotNull(host.launch(screen, intent.setClass(host.app, screen)).getWindow().getDecorView());
    }
}
