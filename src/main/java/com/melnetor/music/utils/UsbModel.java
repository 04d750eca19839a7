/*
 * Watches storage mount and removal broadcasts and keeps the shared local song list in PlayingData
 * in step with the files on attached storage. A mount schedules scanDeviceMediaFile, which
 * refreshes the storage roots and starts an AsyncScanner. The scanner first merges songs from the
 * app's own library table and the system media store, then walks each root breadth-first for known
 * audio extensions, merging what it finds through combineDeduplication and finish. A removal
 * schedules removeInvalidMediaFile, which keeps only songs whose file still exists. Each change
 * reclassifies the local list, may reload the current play list, broadcasts UPDATE_INTERFACE and
 * saves the local list on a daemon DbSaver thread.
 */
package com.melnetor.music.utils;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;

import com.melnetor.music.activity.CustomApplication;
import com.melnetor.music.provider.LocalMusicProvider;
import com.melnetor.music.singleton.PlayingData;
import com.xiami.sdk.entities.BaseSong;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.AudioFile;

/**
 * Only getInstance builds it, and the constructor registers it as a receiver, so the instance
 * stays registered until stop is called.
 */
public class UsbModel extends BroadcastReceiver {
    private static final String TAG = "melnetor UsbModel";
    /**
     * Set by getInstance and reset to null by stop, so a later getInstance builds and registers a
     * fresh receiver.
     */
    public static UsbModel sInstance = null;
    // 横竖屏状态
    public static String SCREEN_STATUS = "";
    /**
     * Storage roots from FileUtil, refreshed by each scanDeviceMediaFile call; while still null,
     * getAllMountPaths returns an empty list and the scan walks nothing.
     */
    private static List<String> mStoragePaths;
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that created
     * this instance; the scanner uses it to run partial merges off its background thread.
     */
    Handler mHandler = new Handler();
    private Context mContext;
    /**
     * Lowercase extensions including the leading dot, in the same form isMusic cuts from a file
     * name.
     */
    private HashSet<String> extSet = null;
    /**
     * The scan in progress, if any; a new scan or a removal cancels it, and onPostExecute clears
     * it.
     */
    private AsyncScanner mScanner;// 音乐文件扫描
    /**
     * Created lazily and reused, so removeCallbacks can drop a pending refresh before the next one
     * is posted.
     */
    Handler mIntentHandler;
    Runnable mIntentRunnable;
    /**
     * Read only when the runnable runs, so the last broadcast before it fires decides between
     * scanning and pruning.
     */
    int mode = 0;// 只有两种模式 1=插入存储设备，2=移除存储设备
    // 添加UI 刷新通知
    public static final String UPDATE_INTERFACE = "com.melnetor.music.UPDATE_INTERFACE";

    /**
     * The application context is kept so the registration outlives any activity. Media broadcasts
     * carry the volume as a file URI, so the filter needs the file scheme to match them.
     */
    private UsbModel(Context context) {
        extSet = new HashSet<String>();
        // ext after dot
        extSet.add(".mp3");
        extSet.add(".wma");
        extSet.add(".ogg");
        extSet.add(".wav");
        extSet.add(".ape");
        extSet.add(".flac");
        extSet.add(".aac");
        extSet.add(".m4a");
        extSet.add(".dsd");
        mContext = context.getApplicationContext();
        IntentFilter localIntentFilter = new IntentFilter();
        localIntentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        localIntentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        localIntentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
        localIntentFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        localIntentFilter.addDataScheme("file");
        mContext.registerReceiver(this, localIntentFilter);
    }

    /**
     * Not synchronized; the context matters only on the first call, and later calls return the
     * existing instance whatever they pass.
     */
    public static UsbModel getInstance(Context context) {

        if (sInstance == null) {
            sInstance = new UsbModel(context);
        }
        return sInstance;
    }

    /**
     * Takes the text from the last dot and lowercases it, so "Song.MP3" gives ".mp3" and matches,
     * while "README" has no dot and returns false.
     */
    public boolean isMusic(String filename) {
        int off = filename.lastIndexOf('.');
        if (off > -1) {
            String ext = filename.substring(off).toLowerCase();
            if (extSet.contains(ext))

                return true;
        }
        return false;
    }

    /**
     * Mounted sets mode 1; removed, bad removal and unmounted set mode 2. Any other action leaves
     * mode as it was and schedules nothing.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
            mode = 1;
            checkIntentAndRefresh();
        } else if (Intent.ACTION_MEDIA_REMOVED.equals(action) || Intent.ACTION_MEDIA_BAD_REMOVAL.equals(action) || Intent.ACTION_MEDIA_UNMOUNTED.equals(action)) {
            mode = 2;
            checkIntentAndRefresh();
        }
    }

    /**
     * Removing the pending runnable first collapses bursts of broadcasts into one refresh: an
     * unmount followed by a removal two seconds later gives a single prune 3.5 seconds after the
     * second broadcast. A mount cancels any pending delayed prune and posts a scan at once.
     */
    public void checkIntentAndRefresh() {
        if (mIntentHandler == null)
            mIntentHandler = new Handler();
        if (mIntentRunnable == null) {
            mIntentRunnable = new Runnable() {
                public void run() {
                    if (SCREEN_STATUS == "")// 横竖屏切换当前没有掉用
                    {
                        // Mode 2 prunes, mode 1 rescans, and mode 0 does nothing; mode is 0 only
                        // if this public method runs before any broadcast.
                        if (mode == 2)
                            removeInvalidMediaFile();
                        else if (mode == 1)
                            scanDeviceMediaFile();
                    }
                    // Cleared after every run, so a flag set elsewhere suppresses at most one
                    // refresh.
                    SCREEN_STATUS = "";

                }
            };
        }
        mIntentHandler.removeCallbacks(mIntentRunnable);
        // 插入之后立即属性列表
        if (mode == 1)
            mIntentHandler.post(mIntentRunnable);
        else
            mIntentHandler.postDelayed(mIntentRunnable, 3500L);
    }

    /**
     * Roots are refreshed before the scanner starts because doInBackground reads them through
     * getAllMountPaths. cancel(false) does not interrupt the old task; it stops at its next
     * isCancelled check, skips its final merge, and its onPostExecute does not run.
     */
    public synchronized void scanDeviceMediaFile() {
        LogUtils.d(TAG, "======== start scanDeviceMediaFile");
        getFilePaths();
        // 取消上一个任务
        if (mScanner != null) {
            mScanner.cancel(false);
        }
        // 开始下一个任务
        mScanner = new AsyncScanner(this);// 开启线程扫描上次添加的U盘,再去检测插入的U盘
        mScanner.execute();
    }

    /**
     * Songs that are not Mp3Info are dropped too, since only Mp3Info carries a path to test. With
     * a missing or empty local list nothing is changed, broadcast or saved.
     */
    private synchronized void removeInvalidMediaFile() {
        LogUtils.d(TAG, "======== start removeInvalidMediaFile");
        // 取消上一个任务
        if (mScanner != null) {
            mScanner.cancel(false);
        }
        List<BaseSong> allSongs = PlayingData.getInstance().playHashMapList.get(PlayingData.LOCAL_LIST);
        if (allSongs != null && allSongs.size() > 0) {
            ArrayList<BaseSong> retainList = new ArrayList<BaseSong>();
            for (BaseSong base : allSongs) {
                if (base instanceof Mp3Info) {
                    Mp3Info info = (Mp3Info) base;
                    File f = new File(info.path);
                    if (f.exists()) {
                        retainList.add(info);
                    }
                }
            }
            // After reclassifying, the current list is reloaded if playHashMapList still holds it;
            // otherwise the play and shuffle lists are emptied, unless the current list is the
            // live or voice list.
            PlayingData.getInstance().classifyLocalMusic(retainList);
            // 判断当前列表是否被移除
            if (PlayingData.getInstance().playHashMapList
                    .containsKey(PlayingData.getInstance().currentList))

                PlayingData.getInstance().alterPlayList(PlayingData.getInstance().currentList);
            else {
                if (!PlayingData.getInstance().currentList.equals(PlayingData.LIVE_LIST)
                        && !PlayingData.getInstance().currentList.equals(PlayingData.VOICE_LIST))
                {
                    // 如果当前列表被移除，其他列表没有加载，则停止音乐
                    PlayingData.getInstance().playList.clear();
                    PlayingData.getInstance().playShuffleList.clear();
                }
            }

            // 发送广播，通知UI更新
            Intent intent = new Intent(UPDATE_INTERFACE);
            CustomApplication.globalContext.sendBroadcast(intent);

            // 存本地数据库
            Thread thread = new Thread(new DbSaver(PlayingData.getInstance().playHashMapList
                    .get(PlayingData.LOCAL_LIST), mContext));
            // A daemon thread does not keep the process alive and keeps the database write off the
            // caller's thread. Here DbSaver keeps its default delete setting, while both add paths
            // call setDelete(false).
            thread.setDaemon(true);
            thread.start();

        }

    }

    /**
     * Appends to a copy of the local list only incoming Mp3Info songs whose path is not already
     * there: local paths {a, b} plus incoming {b, c} give {a, b, c}. When the local list is
     * missing or empty, every incoming song is taken as is. A null or empty mp3List leaves all
     * state untouched.
     */
    private synchronized void combineDeduplication(List<BaseSong> mp3List) {
        if (mp3List != null && mp3List.size() > 0) {
            ArrayList<BaseSong> combineList = new ArrayList<BaseSong>();

            ArrayList<String> uniquePath = new ArrayList<String>();
            List<BaseSong> list = PlayingData.getInstance().playHashMapList.get(PlayingData.LOCAL_LIST);
            if (list != null && list.size() > 0) {
                combineList.addAll(list);
                for (BaseSong info : combineList) {
                    if (info instanceof Mp3Info)
                        uniquePath.add(((Mp3Info) info).path);
                }

                // 过滤掉相同的歌曲
                for (BaseSong info : mp3List) {
                    if (info instanceof Mp3Info && !uniquePath.contains(((Mp3Info) info).path)) {
                        combineList.add(info);
                    }
                }
            } else {
                combineList.addAll(mp3List);
            }
            // The merged list is a new ArrayList, so classifyLocalMusic never receives the local
            // list it is about to rebuild.
            finish(combineList);
        }

    }

    /**
     * Runs under the same lock as combineDeduplication, so background and handler merges never
     * reclassify at once.
     */
    private synchronized void finish(ArrayList<BaseSong> list) {

        PlayingData.getInstance().classifyLocalMusic(list);
        if (PlayingData.getInstance().playHashMapList.containsKey(PlayingData.getInstance().currentList)) {
            // The current list is reloaded only when nothing is playing (position -1) or it now
            // holds more songs than playList: 12 against 10 reloads, while 10 against 10 with a
            // valid position leaves playList alone. UPDATE_INTERFACE is broadcast either way.
            if (PlayingData.getInstance().getPlayPosition() == -1
                    || PlayingData.getInstance().playHashMapList
                    .get(PlayingData.getInstance().currentList).size() > PlayingData.getInstance().playList
                    .size())
                PlayingData.getInstance().alterPlayList(PlayingData.getInstance().currentList);
        }

        // 发送广播通知UI更新
        Intent intent = new Intent(UPDATE_INTERFACE);
        CustomApplication.globalContext.sendBroadcast(intent);
    }

    /**
     * .添加单个音乐
     *
     * @param songFile
     */
    public void addOneFile(File songFile, String albumName) {
        // An exception from parsing or from AudioFileIO.read skips both the merge and the save; it
        // is only printed.
        try {
            Mp3Info mp3File = PlayingData.getInstance().parseMp3Info(songFile);
            AudioFile file = AudioFileIO.read(songFile);
            List<BaseSong> tmpList = new ArrayList<BaseSong>();
            tmpList.add(mp3File);
            combineDeduplication(tmpList);
            // 存本地数据库
            DbSaver db = new DbSaver(PlayingData.getInstance().playHashMapList.get(PlayingData.LOCAL_LIST),
                    mContext);
            db.setDelete(false);
            Thread thread = new Thread(db);
            thread.setDaemon(true);
            thread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * .批量添加音乐
     *
     * @param batchList
     */
    public void addBatch(List<File> batchList) {
        // Each file is parsed in its own try, so a bad file is printed and skipped while the rest
        // are merged and saved as one batch.
        try {
            if (batchList != null || batchList.size() > 0) {
                List<BaseSong> list = new ArrayList<BaseSong>();
                for (File f : batchList) {
                    try {
                        Mp3Info info = PlayingData.getInstance().parseMp3Info(f);
                        list.add(info);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                combineDeduplication(list);
                // 存本地数据库
                DbSaver db = new DbSaver(PlayingData.getInstance().playHashMapList.get(PlayingData.LOCAL_LIST),
                        mContext);
                db.setDelete(false);
                Thread thread = new Thread(db);
                thread.setDaemon(true);
                thread.start();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inner class so it can call the outer merge methods and read mContext and mHandler.
     * doInBackground returns null on every path, and onPostExecute does the finishing work.
     */
    class AsyncScanner extends AsyncTask<String, Void, List<Mp3Info>> {

        /**
         * Roots are depth 1 and children get depth plus one; only depths below 10 are queued, so
         * directories at depths 1 to 9 are listed.
         */
        private final int maxDepth = 10;
        /**
         * Minimum milliseconds between partial merges posted to mHandler during a long walk.
         */
        private long noticeInterval = 3000;
        UsbModel model;

        public AsyncScanner(UsbModel model) {
            this.model = model;
        }

        /**
         * Library songs are merged before the walk, so they appear even when there are no storage
         * roots and the method returns early.
         */
        @Override
        protected List<Mp3Info> doInBackground(String... params) {
            ArrayList<BaseSong> mediaList = ReadSysMediaStore();
            if (mediaList != null && mediaList.size() > 0) {
                // This merge runs on the background thread and later partial merges run through
                // mHandler; the synchronized methods on the outer instance serialize them.
                combineDeduplication(mediaList);
            }
            List<File> folders = getAllMountPaths();
            if (folders == null || folders.size() == 0)
                return null;
            long lastNoticeTime = System.currentTimeMillis();
            PlayingData playInstance = PlayingData.getInstance();
            ArrayList<BaseSong> mountList = new ArrayList<BaseSong>();
            // Paths accepted during this walk, so a file reached twice, for example through
            // overlapping roots, is not added twice.
            ArrayList<String> uniquePath = new ArrayList<String>();
            Queue<MyFile> queue = new LinkedList<MyFile>();
            for (File f : folders) {
                MyFile mf = new MyFile();
                mf.depth = 1;
                mf.file = f;
                queue.add(mf);
            }
            boolean songIncremental = false;
            // 获取筛选条件的文件大小
            int compareSize = mContext.getSharedPreferences("setting", Context.MODE_PRIVATE).getInt(
                    "filter", 5) * 100;
            // The "filter" setting defaults to 5, giving compareSize 500 and minSize 500 * 1024 =
            // 512000; only files whose parsed size is strictly greater are kept.
            long minSize = compareSize * 1024;
            LogUtils.d(TAG, "======== scan file size minSize =" + minSize);
            while (true) {
                MyFile myFile = queue.poll();
                // The walk ends when the queue is empty or the task is cancelled; cancellation is
                // also checked for each entry so a large directory stops promptly.
                if (myFile == null || isCancelled()) {
                    break;
                } else {
                    File fDir = myFile.file;
                    // listFiles gives null for paths that cannot be listed, and those are skipped.
                    File[] farr = fDir.listFiles();
                    if (farr != null) {
                        for (File item : farr) {
                            if (isCancelled()) {
                                break;
                            }
                            if (item.isDirectory()) {
                                String name = item.getName().toLowerCase();
                                // A directory whose lowercase name starts with any listed prefix
                                // is skipped together with its whole subtree.
                                if (name.startsWith("autonavidata")
                                        || name.startsWith("baidunavi")
                                        || name.startsWith("baodownload")
                                        || name.startsWith("baidunavihd")
                                        || name.startsWith("autonavidata70")
                                        || name.startsWith("amap"))
                                    continue;
                                MyFile mf = new MyFile();
                                mf.depth = myFile.depth + 1;
                                mf.file = item;
                                // Deeper directories are dropped without being listed, so files
                                // below them are never found.
                                if (mf.depth < maxDepth) {// 10
                                    queue.add(mf);
                                }
                            } else if (model.isMusic(item.getName())) {
                                try {

                                    if (!uniquePath.contains(item.getAbsolutePath())) {
                                        songIncremental = true;
                                        Mp3Info mp3Info = playInstance.parseMp3Info(item);
                                        if (mp3Info.size > minSize) {
                                            String file = item.getAbsolutePath();
                                            // The stored filename is the last path segment without
                                            // its extension: "/mnt/usb/Music/track.flac" becomes
                                            // "track".
                                            String filename = file.substring(
                                                    file.lastIndexOf("/") + 1, file.lastIndexOf("."));
                                            mp3Info.filename = filename;
                                            LogUtils.d(TAG, "scan usb mp3info path :" + file);
                                            mountList.add(mp3Info);
                                            uniquePath.add(mp3Info.path);
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                            // Checked after every directory entry: once more than 3000 ms have
                            // passed and new paths were examined, a snapshot of mountList is
                            // posted so songs appear before the walk ends. The timer restarts even
                            // when nothing is posted.
                            if (System.currentTimeMillis() - lastNoticeTime > noticeInterval) {
                                lastNoticeTime = System.currentTimeMillis();
                                if (songIncremental) {
                                    // 避免mountList造成ConcurrentModificationException
                                    final List<BaseSong> incrementalList = new ArrayList<BaseSong>();
                                    incrementalList.addAll(mountList);
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {

                                            combineDeduplication(incrementalList);

                                        }
                                    });
                                    songIncremental = false;
                                }
                            }
                        }
                    }
                }
            }
            // A cancelled scan skips the final merge, but partial merges already posted to
            // mHandler still run.
            if (!isCancelled())
                combineDeduplication(mountList);

            return null;
        }

        /**
         * Runs on the main thread, only for a scan that was not cancelled. It reloads the current
         * list if it exists, saves the local list, clears mScanner, then on another thread deletes
         * "PlayInfo" entries whose key names a missing file.
         */
        @Override
        protected void onPostExecute(List<Mp3Info> result) {

            if (PlayingData.getInstance().playHashMapList.containsKey(PlayingData.getInstance().currentList)) {
                PlayingData.getInstance().alterPlayList(PlayingData.getInstance().currentList);
                Intent intent = new Intent(UPDATE_INTERFACE);
                CustomApplication.globalContext.sendBroadcast(intent);
            }

            // 存本地数据库
            Thread thread = new Thread(new DbSaver(PlayingData.getInstance().playHashMapList
                    .get(PlayingData.LOCAL_LIST), mContext));
            thread.setDaemon(true);
            thread.start();
            mScanner = null;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // 播放列表断点信息判断，删除不存在的路径
                    SharedPreferences sp = CustomApplication.globalContext.getSharedPreferences("PlayInfo",
                            Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sp.edit();
                    Map<String, ?> allContent = sp.getAll();
                    for (Map.Entry<String, ?> entry : allContent.entrySet()) {
                        // Only keys starting with "/" are treated as file paths; other keys are
                        // kept whatever their value.
                        if (entry.getKey().startsWith("/")) {
                            File f = new File(entry.getKey());
                            if (!f.exists()) {
                                editor.remove(entry.getKey());
                            }
                        }
                    }
                    // All removals go out in one asynchronous apply rather than one write per key.
                    editor.apply();
                }
            }).start();
        }
    }

    /**
     * Each stored path is wrapped without checking that it exists; a root that cannot be listed
     * later gives null from listFiles and is skipped.
     */
    public static List<File> getAllMountPaths() {
        List<File> list = new ArrayList<File>();
        if (mStoragePaths != null) {
            for (int i = 0; i < mStoragePaths.size(); i++) {
                File fStorage = new File(mStoragePaths.get(i));
                list.add(fStorage);
            }
        }
        return list;
    }

    /**
     * Must run before a scan starts, since the scanner reads only what this stores.
     */
    void getFilePaths() {
        mStoragePaths = FileUtil.getStoragePaths(mContext);
    }

    /**
     * 停止服务时,调用此方法
     */
    public void stop() {
        // The singleton is cleared first so a later getInstance builds a new receiver. A failed
        // unregister is caught and logged, the scan is cancelled and pending refresh runnables are
        // dropped.
        sInstance = null;

        try {
            mContext.unregisterReceiver(this);
        } catch (Exception e) {
            Log.e(TAG, "unregisterReceiver error.");
        }

        if (mScanner != null) {
            mScanner.cancel(false);
        }

        if (mIntentHandler != null)
            mIntentHandler.removeCallbacksAndMessages(null);
    }

    /**
     * The app's own table is always read. The system media store is read when that table yields no
     * existing songs, or on the first run as tracked by "sysRead" in "dbinfo": 40 custom songs on
     * a first run still read the system store, while later runs with 40 skip it.
     */
    public synchronized ArrayList<BaseSong> ReadSysMediaStore() {
        LogUtils.d(TAG, " 读取自定义数据库和系统数据库中的音乐");
        // 播放列表数据表示使用Song对象
        ArrayList<BaseSong> libSongs = new ArrayList<BaseSong>();
        readCustomMediaLibrary(libSongs);
        SharedPreferences sp = CustomApplication.globalContext.getSharedPreferences("dbinfo", Context.MODE_PRIVATE);
        boolean sysRead = sp.getBoolean("sysRead", false);
        // The flag is set after the first system read whether or not it found songs, so later runs
        // use the system store only when the custom table is empty.
        if (libSongs.size() == 0 || !sysRead) {
            readSystemMediaLibrary(libSongs);
            if (!sysRead) {
                SharedPreferences.Editor edit = sp.edit();
                edit.putBoolean("sysRead", true);
                edit.apply();
            }
        }
        return libSongs;
    }

    /**
     * Builds Mp3Info entries from the provider table, keeping only rows whose path exists and the
     * first row for each path. By the argument order of the system reader, album id, duration and
     * size are passed as 0 and the title fills both name slots.
     */
    private synchronized void readCustomMediaLibrary(List<BaseSong> libSongs) {
        HashSet<String> uniquePath = new HashSet<String>();
        // 使用自己的数据库
        String[] projection = {"id", "album", "title", "artist", "path"};
        ContentResolver resolver = CustomApplication.globalContext.getContentResolver();
        Uri uri = Uri.parse(LocalMusicProvider.LOCAL_MUSIC_URI);
        Cursor cursor = resolver.query(uri, projection, null, null, null);
        if (cursor != null) {
            int count = cursor.getCount();
            if (count > 0) {
                cursor.moveToFirst();
                do {
                    long id = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
                    String album = cursor.getString(cursor.getColumnIndexOrThrow("album"));// 专辑
                    String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));// 歌曲名
                    String path = cursor.getString(cursor.getColumnIndexOrThrow("path"));// 歌曲路劲
                    String artist = cursor.getString(cursor.getColumnIndexOrThrow("artist"));// 歌手
                    String albumuri = PlayingData.getCover(path);// 获取封面地址
                    String sortLetter = PinYinUtil.getHeadChar(title);
                    BaseSong song = new Mp3Info(sortLetter, (int) id, 0, album, title,
                            title, artist, path, 0, 0, albumuri);

                    // getCover and getHeadChar run for every row, including rows then dropped as
                    // missing or duplicate.
                    if (new File(path).exists() && !uniquePath.contains(path)) {
                        libSongs.add(song);
                        uniquePath.add(path);
                    }
                } while (cursor.moveToNext());
                uniquePath.clear();
            }
            cursor.close();
        }
    }

    /**
     * Reads every external audio row in the default sort order, keeping the first row for each
     * path.
     */
    private synchronized void readSystemMediaLibrary(List<BaseSong> libSongs) {// 读取系统音乐库

        HashSet<String> uniquePath = new HashSet<String>();

        ContentResolver resolver = CustomApplication.globalContext.getContentResolver();
        Cursor cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null,
                null, MediaStore.Audio.Media.DEFAULT_SORT_ORDER);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                long filesize = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE));
                // Files under 1048576 bytes are skipped before any other column is read.
                if (filesize >= 1 * 1024 * 1024/* remove music less than 1MB */) {
                    int id = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
                    int albumid = cursor.getInt(cursor
                            .getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID));
                    String album = cursor.getString(cursor
                            .getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM));// 专辑
                    String displayname = cursor.getString(cursor
                            .getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME));
                    String title = cursor.getString(cursor
                            .getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));// 歌曲名
                    String artist = cursor.getString(cursor
                            .getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));// 歌手名；
                    String url = cursor.getString(cursor
                            .getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));// 歌曲路劲
                    long durationTime = cursor.getLong(cursor
                            .getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));// 歌曲总时长
                    String albumuri = PlayingData.getCover(url);// 获取封面地址

                    String sortLetter = "";
                    try {// 由于系统库存在空格开头的数据，造成解析异常，捕获异常规避
                        sortLetter = PinYinUtil.getHeadChar(title);
                    } catch (Throwable e) {
                        Log.e(TAG, Log.getStackTraceString(e));
                    }
                    // Anything but a single capital ASCII letter, including the empty string left
                    // when the conversion throws, becomes "#": a result such as "b" or "7" is
                    // replaced.
                    if (!sortLetter.matches("[A-Z]"))
                        sortLetter = "#";

                    BaseSong song = new Mp3Info(sortLetter, id, albumid, album,
                            displayname, title, artist, url, durationTime, filesize, albumuri);
                    if (!uniquePath.contains(url)) {
                        uniquePath.add(url);
                        libSongs.add(song);
                    }
                }
            } while (cursor.moveToNext());
            uniquePath.clear();
        }
        // Closed here because a non-null cursor with no rows skips the block above.
        if (cursor != null)
            cursor.close();
    }

    /**
     * Queue entry pairing a directory with its depth, roots being 1, so the walk can stop at
     * maxDepth.
     */
    static class MyFile {
        public File file;
        public int depth = 0;
    }

}
