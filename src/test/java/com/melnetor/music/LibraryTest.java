/*
 * Robolectric tests of the local library. Each test lays out song files with the inherited song
 * helpers, starts the app and acts on its views. Scanning and saving run off the test thread, so
 * each test then polls shared state with host.until. The PlayingData singleton is the common
 * ground: its playHashMapList is keyed by folder path, plus PlayingData.LOCAL_LIST for all songs.
 * host.deliver runs pending work so a started activity is on top before host.top reads it, and
 * covers and the saved library are read back through content providers.
 */
package com.melnetor.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.melnetor.music.activity.ContentActivity;
import com.melnetor.music.activity.FolderSongActivity;
import com.melnetor.music.activity.LoadingActivity;
import com.melnetor.music.activity.CustomApplication;
import com.melnetor.music.custom.AlphabetBar;
import com.melnetor.music.singleton.PlayingData;
import com.melnetor.music.utils.Mp3Info;
import com.melnetor.service.PlayerService;
import com.xiami.sdk.entities.BaseSong;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.datatype.Artwork;
import org.jaudiotagger.tag.id3.ID3v23Tag;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Jobs 7, 8, 9 and 18: scanning, the library, USB sticks and the providers behind them. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest extends Songs {
    /**
     * Folder the tests fill; a subfolder's getPath() is the key its songs are found under in
     * playHashMapList.
     */
    private final File music = new File(Environment.getExternalStorageDirectory(), "Music");

    @Test
    public void menuScanBuildsTheLibraryAndOpensItOnTheLocalTab() throws Exception {
        MainActivity main = startWith(song("A-First.mp3"));
        song(new File(music, "Rock"), "Band-Loud.mp3");
        song(new File(music, "Rock"), "周杰伦-晴天.mp3");
        // An empty file with an mp3 name; Rock holds three files but its expected count below is
        // 2, so the scan must leave this one out.
        File tiny = new File(music, "Rock/tiny.mp3");
        tiny.createNewFile();

        // Opens the play page menu and taps its first row, which is expected to start a scan in a
        // dialog.
        click(main, R.id.ib_Play_Page_Ctrl_Menu);
        PopupWindow menu = shadowOf(host.app).getLatestPopupWindow();
        ((ListView) menu.getContentView().findViewById(R.id.menu_list)).performItemClick(null, 0, 0);
        Dialog scan = ShadowDialog.getLatestDialog();
        View result = scan.findViewById(R.id.tv_scan_dialog_result);
        // The scan is asynchronous, so the result row is polled for up to 5000 ms before the
        // button text is checked.
        assertTrue(host.until(() -> result.getVisibility() == View.VISIBLE, 5000));
        assertEquals(View.VISIBLE, result.getVisibility());
        assertEquals(main.getString(R.string.done), text(scan, R.id.tv_scan_dialog_btn));

        List<BaseSong> rock = PlayingData.getInstance().playHashMapList.get(new File(music, "Rock").getPath());
        assertEquals(2, rock.size());
        // All songs over all folders: A-First plus the two real Rock songs make 3.
        assertEquals(3, PlayingData.getInstance().playHashMapList.get(PlayingData.LOCAL_LIST).size());
        // The letter is taken from the part after the dash, so Loud (L) sorts first and the
        // Chinese title (Q) lands at index 1.
        assertEquals("Q", ((Mp3Info) rock.get(1)).sortLetter);

        result.performClick();
        host.deliver();
        ContentActivity library = host.top(ContentActivity.class);
        assertNotNull(library);
        GridView folders = (GridView) library.findViewById(R.id.gv_local_folder);
        // Three tiles: the all-songs entry first, then one per folder holding songs.
        assertEquals(3, folders.getAdapter().getCount());
        assertEquals(PlayingData.LOCAL_LIST, folders.getAdapter().getItem(0));
    }

    /**
     * Static and package visible, so other tests in the package can call it without an instance.
     */
    static String text(Dialog dialog, int id) {
        return ((android.widget.TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void aFolderOpensWithItsLettersAndATappedSongPlays() throws Exception {
        song(new File(music, "Pop"), "X-Apple.mp3");
        song(new File(music, "Pop"), "X-Banana.mp3");
        song(new File(music, "Pop"), "X-Cherry.mp3");
        MainActivity main = startWith(song("A-First.mp3"));
        click(main, R.id.ib_Play_Page_Ctrl_Floder);
        host.deliver();
        ContentActivity library = host.top(ContentActivity.class);
        GridView folders = (GridView) library.findViewById(R.id.gv_local_folder);
        String pop = new File(music, "Pop").getPath();
        // Tile order depends on the folders, so the loop searches for the Pop tile and relies on
        // it being there.
        int tile = 0;
        while (!pop.equals(folders.getAdapter().getItem(tile))) tile++;
        folders.performItemClick(null, tile, tile);
        host.deliver();

        FolderSongActivity folder = host.top(FolderSongActivity.class);
        assertEquals("Pop", text(folder, R.id.tv_folder_title));
        GridView songs = (GridView) folder.findViewById(R.id.gv_folder_list);
        assertEquals(3, songs.getAdapter().getCount());
        View bar = folder.findViewById(R.id.folderAlphabetBar);
        // Height of one letter slot. A touch at 2.5 slots is mid-way through the third slot (index
        // 2), which is expected to show C and select the third song, X-Cherry.
        float slot = (float) bar.getHeight() / AlphabetBar.Alphabet.length;
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, slot * 2.5f, 0));
        assertEquals("C", text(folder, R.id.tv_section_toast));
        assertEquals(2, songs.getSelectedItemPosition());

        // Tapping the second song shows its title without the X- prefix, makes the folder the
        // current list and closes the folder page.
        songs.performItemClick(null, 1, 1);
        assertTrue(host.until(() -> "Banana".equals(text(host.top(MainActivity.class), R.id.tv_Play_Page_Ctrl_Title)), 5000));
        assertEquals(pop, PlayingData.getInstance().currentList);
        assertTrue(folder.isFinishing());
    }

    @Test
    public void usbSticksAreScannedInAndDroppedAndWaitedFor() throws Exception {
        MainActivity main = startWith(song("A-First.mp3"));
        File usb = new File(host.app.getCacheDir(), "usbotg");
        File onStick = song(new File(usb, "songs"), "Stick-Song.mp3");
        // After a restart of the service the stick must still be seen.
        host.service.destroy();
        host.service = null;
        host.app.startService(new Intent(host.app, PlayerService.class));
        host.settle(300);

        // Mount first, then broadcast: the scan that follows must find the stick's folder as a new
        // key.
        Host.mount(usb);
        host.app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(usb)));
        String folder = onStick.getParent();
        assertTrue(host.until(() -> PlayingData.getInstance().playHashMapList.containsKey(folder), 5000));

        // With the stick folder current, the saved currentList preference names it even after the
        // stick is gone.
        PlayingData.getInstance().alterPlayList(folder);
        host.settle(300);
        // The file is deleted and the stick unmounted before the broadcast, so the folder drops
        // out within 8000 ms while the preference keeps it.
        onStick.delete();
        Host.unmount(usb);
        host.app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_REMOVED, Uri.fromFile(usb)));
        assertTrue(host.until(() -> !PlayingData.getInstance().playHashMapList.containsKey(folder), 8000));
        assertEquals(folder, host.app.getSharedPreferences("PlayInfo", 0).getString("currentList", null));

        // The last list lived on the stick, which is not mounted: the play page waits for it.
        main.finish();
        // Clearing the singleton makes the relaunch restore from preferences, so it finds the
        // vanished folder and shows LoadingActivity.
        PlayingData.getInstance().clear();
        File usb2 = new File(host.app.getCacheDir(), "usbotg2");
        song(usb2, "Later-Song.mp3");
        host.launch(MainActivity.class, null);
        LoadingActivity loading = host.top(LoadingActivity.class);
        assertNotNull(loading);
        // A different stick mounting still ends the wait: loading finishes, mUsbResult is set and
        // the play page opens.
        Host.mount(usb2);
        host.app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(usb2)));
        host.deliver();
        assertTrue(loading.isFinishing());
        assertTrue(CustomApplication.mUsbResult);
        assertNotNull(host.top(MainActivity.class));
    }

    @Test
    public void providersKeepTheLibraryAndServeCovers() throws Exception {
        // B-Covered gets an ID3v2.3 tag with a title and a 4x4 red PNG as artwork; commit writes
        // it to the file before the scan.
        File plain = song("A-First.mp3");
        File covered = song("B-Covered.mp3");
        AudioFile audio = AudioFileIO.read(covered);
        Tag tag = new ID3v23Tag();
        audio.setTag(tag);
        tag.setField(FieldKey.TITLE, "Covered");
        Artwork art = new Artwork();
        Bitmap red = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        red.eraseColor(0xffff0000);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.PNG, 100, png);
        art.setBinaryData(png.toByteArray());
        art.setMimeType("image/png");
        tag.setField(art);
        audio.commit();
        startWith(plain);
        // The scan saves the library on a worker thread.
        assertTrue(host.until(() -> libraryRows() == 2, 5000));

        // getCover gives a URI string served by a provider; the embedded art keeps its red pixel,
        // and a song with no art still yields an image.
        Bitmap cover = decode(PlayingData.getCover(covered.getPath()));
        assertEquals(0xffff0000, cover.getPixel(1, 1));
        assertNotNull(decode(PlayingData.getCover(plain.getPath())));
    }

    /**
     * Queries the local music provider's table and closes the cursor; 2 rows means both songs were
     * saved.
     */
    private int libraryRows() {
        Cursor rows = host.app.getContentResolver().query(
                Uri.parse("content://com.melnetor.music.localmusicprovider/localmusic_info"), null, null, null, null);
        int count = rows.getCount();
        rows.close();
        return count;
    }

    /**
     * Lets the content resolver fetch the provider's bytes and decodes them, giving null if they
     * are not an image.
     */
    private Bitmap decode(String uri) throws Exception {
        InputStream in = host.app.getContentResolver().openInputStream(Uri.parse(uri));
        Bitmap bitmap = BitmapFactory.decodeStream(in);
        in.close();
        return bitmap;
    }
}
