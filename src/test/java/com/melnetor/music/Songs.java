package com.melnetor.music;

import android.app.Activity;
import android.os.Environment;
import android.widget.TextView;

import com.melnetor.music.singleton.PlayingData;
import com.melnetor.music.utils.ConstantUtil;
import com.xiami.sdk.entities.BaseSong;

import org.junit.After;
import org.junit.Before;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/** Test base: a fresh host, and small playable MP3 files made on its storage. */
public abstract class Songs {
    protected Host host;
    /** The online catalogue the run was given, if any: a test that sets another has it for itself alone. */
    private final String catalogue = System.getProperty("xiami.catalogue");

    @Before
    public void startHost() throws Exception {
        host = new Host();
    }

    @After
    public void stopHost() {
        if (host.service != null) host.service.destroy();
        if (catalogue == null) System.clearProperty("xiami.catalogue");
        else System.setProperty("xiami.catalogue", catalogue);
    }

    /** Writes silent MPEG-1 layer III frames (with an optional ID3v2 title) and makes them decodable. */
    public static File song(File dir, String name) throws Exception {
        dir.mkdirs();
        File f = new File(dir, name);
        FileOutputStream out = new FileOutputStream(f);
        byte[] frame = new byte[417];
        frame[0] = (byte) 0xFF; frame[1] = (byte) 0xFB; frame[2] = (byte) 0x90; frame[3] = (byte) 0x00;
        for (int i = 0; i < 1300; i++) out.write(frame);
        out.close();
        Host.decodable(f, 200000);
        return f;
    }

    /** Saves these songs as the last play list (position 0, list loop) and opens the play page. */
    protected MainActivity startWith(File... files) throws Exception {
        ArrayList<BaseSong> list = new ArrayList<>();
        for (File f : files) list.add(PlayingData.getInstance().parseMp3Info(f));
        host.app.getSharedPreferences("PlayInfo", 0).edit().putString("currentList", "VOICE_LIST")
                .putString("playList", ConstantUtil.playlist2string(list)).commit();
        MainActivity main = host.launch(MainActivity.class, null);
        host.settle(300);
        return main;
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    public static File song(String name) throws Exception {
        return song(new File(Environment.getExternalStorageDirectory(), "Music"), name);
    }
}
