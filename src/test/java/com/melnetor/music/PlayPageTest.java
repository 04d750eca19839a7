/*
 * Covers the play list shown beside the controls and the play page's layout. One test taps rows to
 * play and pause, then uses the long-press edit panel to remove songs together with their files
 * and checks the list, position and storage afterwards. The other swaps the control and list
 * panels (kept as "swap" in the "setting" preferences), moves the pager to check its dots, and
 * opens the menu popup, whose third entry starts SettingActivity.
 */
package com.melnetor.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.melnetor.music.activity.SettingActivity;
import com.melnetor.music.singleton.PlayingData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** Jobs 3 and 4: the play list beside the controls, and the play page's layout. */
@RunWith(RobolectricTestRunner.class)
public class PlayPageTest extends Songs {

    @Test
    public void aTappedRowPlaysAndTheEditPanelRemovesSongsWithTheirFiles() throws Exception {
        File a = song("A-First.mp3"), b = song("B-Second.mp3"), c = song("C-Third.mp3");
        MainActivity main = startWith(a, b, c);
        ListView rows = (ListView) main.findViewById(R.id.lv_Play_List);

        // Tapping row 2 plays the third song; tapping the row already playing a second time pauses
        // it.
        rows.performItemClick(null, 2, 2);
        assertTrue(host.until(() -> "Third".equals(text(main, R.id.tv_Play_Page_Ctrl_Title)), 5000));
        rows.performItemClick(null, 2, 2);
        assertTrue(host.until(() -> !PlayingData.getInstance().getPlaying(), 5000));

        // The long press opens the edit panel; the removal below takes both the long-pressed row 0
        // and the tapped row 1, as the file checks show.
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, 0, 0);
        assertEquals(View.VISIBLE, main.findViewById(R.id.edit_layout).getVisibility());
        rows.performItemClick(null, 1, 1);
        click(main, R.id.edit_remove);
        Dialog confirm = ShadowDialog.getLatestDialog();
        // The dialog's check box is ticked before confirming, so the files on storage go as well
        // as the rows.
        confirm.findViewById(R.id.dilaog_confim_check).performClick();
        confirm.findViewById(R.id.dialog_confim).performClick();
        assertTrue(host.until(() -> PlayingData.getInstance().playList.size() == 1, 5000));
        // "C-Third" sat at index 2; with both songs before it removed it is now at 0.
        assertEquals(0, PlayingData.getInstance().getPlayPosition());
        assertEquals(1, rows.getAdapter().getCount());
        assertFalse(a.exists());
        assertFalse(b.exists());
        assertTrue(c.exists());
    }

    @Test
    public void swapPagerDotsAndMenu() throws Exception {
        MainActivity main = startWith(song("A-First.mp3"));
        View control = main.findViewById(R.id.playpage_control), list = main.findViewById(R.id.playpage_list);
        int controlLeft = control.getLeft(), listLeft = list.getLeft();
        assertTrue(controlLeft < listLeft);
        click(main, R.id.ib_Play_Page_Switch);
        // settle gives the swap time to finish laying out before the left edges are compared.
        host.settle(400);
        assertTrue(main.getSharedPreferences("setting", 0).getBoolean("swap", false));
        // The two panels exchange exactly their left edges.
        assertEquals(controlLeft, list.getLeft());
        assertEquals(listLeft, control.getLeft());

        ((ViewPager) main.findViewById(R.id.playViewPager)).setCurrentItem(1);
        // Pager page 1 selects dot 1 and clears dot 0.
        assertTrue(main.findViewById(R.id.markRound_1).isSelected());
        assertFalse(main.findViewById(R.id.markRound_0).isSelected());

        click(main, R.id.ib_Play_Page_Ctrl_Menu);
        PopupWindow menu = shadowOf(host.app).getLatestPopupWindow();
        assertTrue(menu.isShowing());
        ListView items = (ListView) menu.getContentView().findViewById(R.id.menu_list);
        // The popup lists three entries; index 2 opens SettingActivity and closes the popup.
        assertEquals(3, items.getAdapter().getCount());
        items.performItemClick(null, 2, 2);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(SettingActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(menu.isShowing());
    }
}
