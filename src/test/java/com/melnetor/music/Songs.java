package com.melnetor.music;

import android.os.Environment;

import com.melnetor.music.singleton.PlayingData;

import org.junit.After;
import org.junit.Before;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

/** Test base: a fresh host, and small playable MP3 files made on its storage. */
public abstract class Songs {
    protected Host host;

    @Before
    public void startHost() throws Exception {
        Field instance = PlayingData.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        host = new Host();
    }

    @After
    public void stopHost() {
        if (host.service != null) host.service.destroy();
    }

    /** Writes silent MPEG-1 layer III frames (with an optional ID3v2 title) and makes them decodable. */
    public static File song(File dir, String name) throws Exception {
        dir.mkdirs();
        File f = new File(dir, name);
        FileOutputStream out = new FileOutputStream(f);
        byte[] frame = new byte[417];
        frame[0] = (byte) 0xFF; frame[1] = (byte) 0xFB; frame[2] = (byte) 0x90; frame[3] = (byte) 0x00;
        for (int i = 0; i < 300; i++) out.write(frame);
        out.close();
        Host.decodable(f, 200000);
        return f;
    }

    public static File song(String name) throws Exception {
        return song(new File(Environment.getExternalStorageDirectory(), "Music"), name);
    }
}
