/*
 * Small file helpers: writing a string to a file, finding mounted storage volumes and taking the
 * last segment of a path.
 */
package com.melnetor.music.utils;

import android.content.Context;
import android.os.Environment;
import android.os.storage.StorageManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class FileUtil {
    private static final String TAG = "FileUtil";

    /**
     * Overwrites the file with the text encoded as UTF-8. On any IOException it prints the stack
     * trace and returns false.
     */
    public static boolean save(File f, String val) {
        try (BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f), "utf-8"))) {
            bw.write(val);
            bw.flush();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Calls StorageManager's getVolumePaths and getVolumeState by reflection and keeps only paths
     * whose state equals MEDIA_MOUNTED. If either lookup fails the list is empty, and a path whose
     * state query throws is simply left out.
     */
    public static ArrayList<String> getStoragePaths(Context context) {
        ArrayList<String> storagePaths = new ArrayList<>();
        String[] paths = null;
        Method method = null;
        StorageManager manager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        try {
            method = manager.getClass().getDeclaredMethod("getVolumePaths");
            paths = (String[]) method.invoke(manager);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 判断内置磁盘是否正常
        try {
            method = manager.getClass().getDeclaredMethod("getVolumeState", String.class);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }

        if (paths != null && method != null) {
            int length = paths.length; // 空间总数
            for (int i = 0; i < length; i++) {
                String path = paths[i];
                try {
                    String state = (String) method.invoke(manager, path);
                    if (state.equals(Environment.MEDIA_MOUNTED)) {
                        storagePaths.add(path);
                        LogUtils.d(TAG, "find storage path :" + path);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return storagePaths;
    }

    /**
     * Returns the text after the final slash, e.g. "/sdcard/music/a.mp3" gives "a.mp3". With no
     * slash, lastIndexOf yields -1 and the whole string comes back.
     */
    public static String getLastPathName(String path) {
        int start = path.lastIndexOf("/");
        return path.substring(start + 1, path.length());
    }
}
