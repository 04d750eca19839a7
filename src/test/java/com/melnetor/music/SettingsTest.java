/*
 * Opens SettingActivity under the zh locale and works through its rows by position, checking that
 * each change lands in the "setting" preferences. Row 0 is the storage-path dialog and rows 1 to 6
 * hold toggles, with row 4, the lyric-size dialog, in between. Row 7 holds the filter seek bar.
 * Row 3, the lyric lock, depends on row 2: it is visible only while the desktop lyric is on.
 */
package com.melnetor.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import com.melnetor.music.activity.SettingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Job 12: every setting is kept in the "setting" preferences. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh")
public class SettingsTest extends Songs {

    @Test
    public void eachSettingIsKept() throws Exception {
        SettingActivity settings = host.launch(SettingActivity.class, null);
        ViewGroup rows = (ViewGroup) settings.findViewById(R.id.ll_setting_list);
        SharedPreferences kept = settings.getSharedPreferences("setting", 0);
        // Entry i belongs to row i + 1; null marks row 4, which has no toggle.
        String[] toggles = {"listen_and_save", "desktop_lyric", "desktop_lyric_lock", null, "show_file_name", "long_music"};
        for (int i = 0; i < toggles.length; i++) {
            if (toggles[i] == null) continue;
            // The default before the first write is true only for listen_and_save, at index 0, and
            // false for the rest.
            boolean before = kept.getBoolean(toggles[i], i == 0);
            rows.getChildAt(i + 1).findViewById(R.id.toggle_setting).performClick();
            assertEquals(toggles[i], !before, kept.getBoolean(toggles[i], false));
        }
        // The loop turned desktop_lyric on, so the lock row shows; turning it off hides that row
        // and stores the lock, toggled on in the loop, as false.
        assertEquals(View.VISIBLE, rows.getChildAt(3).getVisibility());
        ((ToggleButton) rows.getChildAt(2).findViewById(R.id.toggle_setting)).setChecked(false);
        assertEquals(View.GONE, rows.getChildAt(3).getVisibility());
        assertFalse(kept.getBoolean("desktop_lyric_lock", true));

        rows.getChildAt(4).findViewById(R.id.rl_setting_item).performClick();
        Dialog sizes = ShadowDialog.getLatestDialog();
        ((ListView) sizes.findViewById(R.id.list)).performItemClick(null, 0, 0);
        assertEquals(settings.getString(R.string.text_style_big), kept.getString("lrc_size", null));

        rows.getChildAt(0).findViewById(R.id.rl_setting_item).performClick();
        ListView paths = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list);
        // The path dialog must list at least one path, and the one chosen is stored as the
        // adapter's own item.
        assertTrue(paths.getAdapter().getCount() > 0);
        paths.performItemClick(null, 0, 0);
        assertEquals(paths.getAdapter().getItem(0), kept.getString("storage_path", null));

        ((SeekBar) rows.getChildAt(7).findViewById(R.id.filter_seekbar)).setProgress(8);
        assertEquals(8, kept.getInt("filter", 5));
    }
}
