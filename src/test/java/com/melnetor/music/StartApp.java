/*
 * Launches the program as a whole instead of checking one behaviour. It places songs on storage
 * and gives each file its real duration. When no catalogue is set it supplies the example one,
 * then opens MainActivity. Finally it prints the visible texts and saves a PNG of the window.
 */
package com.melnetor.music;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.jaudiotagger.audio.AudioFileIO;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the program as the car unit would: the device's storage is the folder given by -Dmusic.folder
 * (lyrics in its MusicLrc/; two generated songs elsewhere when none is given), its audio files are decodable, the online section reads
 * stubs/example/catalogue.json, whose songs are decodable too. Prints the play page's texts and writes target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land")
public class StartApp extends Songs {

    @Test
    public void start() throws Exception {
        String given = System.getProperty("music.folder");
        // Without the property, two songs are generated in a "songs" folder under the cache
        // directory.
        File folder = given != null ? new File(given).getAbsoluteFile() : new File(host.app.getCacheDir(), "songs");
        if (given == null) {
            song(folder, "Example Band-Morning Road.mp3");
            song(folder, "Example Band-Night Road.mp3");
        }
        // Every file in the folder gets a duration, so both given and generated files can be
        // played.
        decodable(folder);
        // Set only when absent; Songs.stopHost restores or clears the property afterwards.
        if (System.getProperty("xiami.catalogue") == null) {
            System.setProperty("xiami.catalogue", new File("stubs/example/catalogue.json").getAbsolutePath());
            decodable(new File("stubs/example").getAbsoluteFile());
        }
        // With a given folder, the default external storage is unmounted and the folder becomes
        // the external storage directory.
        if (given != null) {
            Host.unmount(Environment.getExternalStorageDirectory());
            ShadowEnvironment.setExternalStorageDirectory(folder.toPath());
        }
        // Both branches mount the folder holding the songs before launch.
        Host.mount(folder);
        MainActivity main = host.launch(MainActivity.class, null);
        // Two seconds of run time pass before the window is read.
        host.settle(2000);

        View root = main.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collect(root, texts);
        System.out.println("Play page:" + texts);
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        File png = new File("target/screenshot.png");
        FileOutputStream out = new FileOutputStream(png);
        shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screenshot: " + png.getAbsolutePath());
        // The one assertion: the mode button's play_mode_order label is among the texts collected.
        assertTrue(texts.indexOf(main.getString(R.string.play_mode_order)) >= 0);
    }

    private static void decodable(File folder) {
        // Only files directly in the folder are marked; subfolders such as MusicLrc are skipped.
        for (File f : folder.listFiles()) {
            if (f.isFile()) Host.decodable(f, duration(f));
        }
    }

    /**
     * The tag's track length is in seconds, so a 200 s track yields 200000 ms; any read failure
     * falls back to 180000 ms.
     */
    private static int duration(File f) {
        try {
            return AudioFileIO.read(f).getAudioHeader().getTrackLength() * 1000;
        } catch (Exception e) {
            return 180000;
        }
    }

    /**
     * Walks the tree depth-first, skipping a view that is not VISIBLE together with all it
     * contains, and adds each non-empty TextView text on its own indented line.
     */
    private static void collect(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
