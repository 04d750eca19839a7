/*
 * Finds, downloads and parses LRC lyric files kept in a MusicLrc folder on external storage.
 * getLocalLrcFile looks for an existing file under several naming patterns. getOnlineLrcFile
 * fetches lyric text through the Xiami SDK and saves it under one of those patterns. parseLrcFile
 * turns a file into a time-sorted list of LrcInfo entries. The methods share no state;
 * getLocalLrcFile is synchronized on the one instance.
 */
package com.melnetor.music.utils;

import android.os.Environment;
import android.text.TextUtils;

import com.melnetor.music.activity.CustomApplication;
import com.xiami.sdk.XiamiSDK;
import com.xiami.sdk.callback.StringCallback;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 歌词处理 *
 */
public class LyricModel {
    private static final String TAG = "LyricModel";
    private static LyricModel sInstance;//单例对象

    private LyricModel() {

    }

    /**
     * Creates the instance lazily; the class lock is taken only while no instance exists, and the
     * second null check keeps two threads that both passed the first check from creating two
     * objects.
     */
    public static LyricModel getInstance() {
        if (null == sInstance) {
            synchronized (LyricModel.class) {
                if (null == sInstance) {
                    sInstance = new LyricModel();
                }
            }
        }

        return sInstance;
    }//end getInstance()

    /***
     *
     * 获取本地歌词文件，外置SD卡上
     * <p>歌词文件规则：文件名 歌手 - 歌名.lrc或者 歌手-歌名.lrc
     * @param path 歌曲路径
     */
    public synchronized File getLocalLrcFile(String title, String artist, String path) {
        // Returns null when path is empty or no candidate exists; it also returns null when the
        // base-name lookup misses and title or artist is empty.
        File lrcFile = null;
        if (!TextUtils.isEmpty(path)) {
            File sdFile = Environment.getExternalStorageDirectory();
            File dir = new File(sdFile, "MusicLrc");

            // mkdir creates only this one folder level; if the folder is still missing, every
            // exists() check below is false and the result is null.
            if (!dir.exists()) {
                dir.mkdir();
            }

            String mySongName = new File(path).getName();
            // The song file's base name is tried first, e.g. /sdcard/Music/Song.mp3 gives
            // MusicLrc/Song.lrc; a name with no dot, or whose last dot is at index 0, skips this
            // step.
            int dotIndex = mySongName.lastIndexOf(".");

            if (dotIndex > 0 && mySongName.length() > dotIndex) {
                mySongName = mySongName.substring(0, dotIndex);
                lrcFile = new File(dir, mySongName + ".lrc");
                if (lrcFile.exists()) {
                    return lrcFile;
                }
            }

            if (TextUtils.isEmpty(title) || TextUtils.isEmpty(artist)) {
                return null;
            }

            // Tried in order: "artist - title", "artist-title", "title-artist", "title - artist",
            // and the first that exists wins; "artist-title" is the name getOnlineLrcFile saves
            // under, so a downloaded file is found here later.
            lrcFile = new File(dir, artist + " - " + title + ".lrc");
            if (!lrcFile.exists()) {

                lrcFile = new File(dir, artist + "-" + title + ".lrc");

                if (!lrcFile.exists()) {
                    lrcFile = new File(dir, title + "-" + artist + ".lrc");
                    if (!lrcFile.exists()) {
                        lrcFile = new File(dir, title + " - " + artist + ".lrc");

                        if (!lrcFile.exists()) {
                            lrcFile = null;
                        }
                    }
                }
            }
        }

        return lrcFile;
    }//end getLocalLrcFile

    /**
     * 歌词下载完毕回调接口 *
     */
    public interface LyricDownloaded {
        /**
         * Receives the saved file with its title and artist, or three nulls when nothing was
         * saved.
         */
        public void downloaded(String title, String artist, File lrcFile);
    }

    /**
     * 返回歌词文件 *
     */
    public void getOnlineLrcFile(final String title, final String artist,
                                 long mid, boolean renren, final LyricDownloaded downloaded) {
        XiamiSDK sdk = new XiamiSDK(CustomApplication.getInstance(),
                "YOUR_XIAMI_APP_KEY", "YOUR_XIAMI_APP_SECRET");

        LogUtils.d(TAG, "songname=" + title + ",artistname="
                + artist);
        // Looks lyrics up by song id only when renren is set and mid is not -1, otherwise by title
        // and artist. In both callbacks the error code is only logged; the outcome depends only on
        // whether data is empty.
        if (renren && -1 != mid) {
            sdk.getLrcBySongId(mid, new StringCallback() {
                @Override
                public void onResponse(int errorCode, String data) {
                    LogUtils.d(TAG, "error code:" + errorCode);
                    if (!TextUtils.isEmpty(data)) {
                        File sdFile = Environment.getExternalStorageDirectory();
                        // Saved as MusicLrc/artist-title.lrc; a title or artist holding path
                        // separators or ".." could resolve outside MusicLrc, and isInsideDir then
                        // makes the callback get nulls instead of a file being written.
                        File target = new File(sdFile, "MusicLrc/" + artist + "-" + title + ".lrc");
                        if (!isInsideDir(new File(sdFile, "MusicLrc"), target)) {
                            if (downloaded != null) {
                                downloaded.downloaded(null, null, null);
                            }
                            return;
                        }
                        LogUtils.d(TAG, "save " + target.getAbsolutePath() + ",len=" + data.length() + data);
                        FileUtil.save(target, data);

                        if (downloaded != null) {
                            downloaded.downloaded(title, artist, target);
                        }
                    } else {
                        if (downloaded != null) {
                            downloaded.downloaded(null, null, null);
                        }
                    }
                }
            });
        } else {
            sdk.getLrcByName(title, artist, new StringCallback() {
                @Override
                public void onResponse(int errorCode, String data) {
                    LogUtils.d(TAG, "error code:" + errorCode);
                    if (!TextUtils.isEmpty(data)) {
                        File sdFile = Environment.getExternalStorageDirectory();
                        // Same save path and containment check as the song-id branch above.
                        File target = new File(sdFile, "MusicLrc/" + artist + "-" + title + ".lrc");
                        if (!isInsideDir(new File(sdFile, "MusicLrc"), target)) {
                            if (downloaded != null) {
                                downloaded.downloaded(null, null, null);
                            }
                            return;
                        }
                        LogUtils.d(TAG, "save " + target.getAbsolutePath() + ",len=" + data.length() + data);
                        FileUtil.save(target, data);

                        if (downloaded != null) {
                            downloaded.downloaded(title, artist, target);
                        }
                    } else {
                        if (downloaded != null) {
                            downloaded.downloaded(null, null, null);
                        }
                    }
                }
            });
        }
    }//end getOnlineLrcFile

    /**
     * Compares canonical paths, so ".." and symbolic links are resolved first. The appended
     * separator keeps a sibling such as MusicLrc2/x.lrc from counting as inside MusicLrc, and
     * makes the directory itself count as outside; an IOException gives false.
     */
    public static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.startsWith(base + File.separator);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 解析歌词, 支持gbk, utf-8格式编码 *
     */
    public ArrayList<LrcInfo> parseLrcFile(File lrcFile) {
        // Never returns null: a null, missing or unreadable file, or one with no timed lines,
        // gives an empty list, and a failure partway keeps the entries parsed so far.
        ArrayList<LrcInfo> lrcList = new ArrayList<LrcInfo>();

        if (lrcFile != null && lrcFile.exists()) {
            try {
                FileInputStream inputStream = new FileInputStream(lrcFile);
                // 获取编码
                long size = Math.min(lrcFile.length(), 1024);
                byte[] b = new byte[(int) size];
                inputStream.read(b, 0, b.length);
                inputStream.close();
                // Only the first 1024 bytes, fewer for a short file, are sampled; if
                // CjkUtil.isUtf8 accepts them the file is read as UTF-8, otherwise as GBK.
                String encoding = "GBK";
                if (CjkUtil.isUtf8(b)) {
                    encoding = "UTF-8";
                }

                BufferedReader reader = new BufferedReader(new InputStreamReader(
                        new FileInputStream(lrcFile), encoding));

                String line = "";
                // Each match is one [mm:ss.xx] or [mm:ss.xxx] time tag followed by the rest of the
                // line; lines without such a tag, such as [ar:...] header tags, add nothing.
                Pattern p = Pattern
                        .compile("\\[(\\d{2}):(\\d{2}\\.\\d{2,3})\\](.*)");
                while ((line = reader.readLine()) != null) {
                    String tempString = line;
                    Matcher m = p.matcher(tempString);
                    List<Integer> timeList = new ArrayList<Integer>();
                    // Peels time tags off one by one, so a line with several tags yields one entry
                    // per tag with the same text. Example: [01:02.50][00:10.00]Hello gives 62500
                    // ms, then 10000 ms, both with text Hello.
                    while (m.find()) {
                        int min = Integer.parseInt(m.group(1));
                        // 0.5 s is only a fallback for a seconds field that fails to parse.
                        float sec = 0.5f;
                        try {
                            sec = Float.parseFloat(m.group(2));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Minutes have two digits, so the largest time, 99:59.999, is about
                        // 6,000,000 ms and fits an int.
                        int time = (int) ((min * 60 + sec) * 1000);
                        timeList.add(time);
                        tempString = m.group(3);
                        m = p.matcher(tempString);
                    }

                    for (Integer i : timeList) {
                        LrcInfo lrc = new LrcInfo(i, tempString);
                        lrcList.add(lrc);
                    }
                }

                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        // Sorted by LrcInfo's natural ordering, so entries from multi-tag lines land in place
        // among the others.
        if (lrcList != null && lrcList.size() > 0) {
            Collections.sort(lrcList); //按时间顺序排序
        }

        return lrcList;
    }//end parseLrcFile(File lrcFile)
}
