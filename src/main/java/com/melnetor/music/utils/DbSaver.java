/*
 * Writes a list of songs into the app's local-music content provider on whichever thread runs it,
 * then broadcasts a refresh action so listeners reload. By default the provider is emptied first,
 * so the table ends up mirroring the list. setDelete(false) appends instead. The static
 * synchronized save makes concurrent savers run one at a time.
 */
package com.melnetor.music.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.melnetor.music.activity.CustomApplication;
import com.melnetor.music.provider.LocalMusicProvider;
import com.xiami.sdk.entities.BaseSong;

import java.util.ConcurrentModificationException;
import java.util.List;

/**
 * 把歌曲信息存储到数据库
 *
 */
public class DbSaver implements Runnable {
    static final String TAG = "DbSaver";
    List<BaseSong> mList;
    Context mContext;
    private boolean delete = true;

    public DbSaver(List<BaseSong> list, Context context) {
        mList = list;
        mContext = context;
    }

    public void setDelete(boolean delete) {
        this.delete = delete;
    }

    @Override
    public void run() {
        if (mList != null) {
            save(mList, delete);
            Intent intent = new Intent("com.melnetor.message.REFRESH_MUSIC");
            mContext.sendBroadcast(intent);
        }
    }


    /**
     * Only Mp3Info entries are written, as album, title, artist and path columns; other song types
     * are skipped. If the list changes during iteration, the loop stops and the exception is
     * caught and logged, leaving rows inserted so far in place.
     */
    private synchronized static void save(List<BaseSong> list, boolean delete) {
        Uri uri = Uri.parse(LocalMusicProvider.LOCAL_MUSIC_URI);
        Cursor cursor = null;
        ContentResolver cr = CustomApplication.globalContext.getContentResolver();
        if (delete) {
            cr.delete(uri, null, null);
        }
        try {
            // Inserts happen only when this query returns a cursor; its rows are never read.
            cursor = cr.query(uri, null, null, null, null);
            if (cursor != null) {
                int cnt = 0;
                for (BaseSong baseSong : list) {
                    if (baseSong instanceof Mp3Info) {
                        ContentValues values = new ContentValues();
                        values.put("album", ((Mp3Info) baseSong).album);
                        values.put("title", ((Mp3Info) baseSong).title);
                        values.put("artist", ((Mp3Info) baseSong).artist);
                        values.put("path", ((Mp3Info) baseSong).path);
                        cr.insert(uri, values);
                        ++cnt;
                    }
                }
                LogUtils.d(TAG, "db saved cnt=" + cnt);
            }
        } catch (ConcurrentModificationException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
