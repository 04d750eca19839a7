/*
 * Builds the in-memory local music list from stored libraries and a walk of mounted storage,
 * starting as soon as an instance is constructed. The background task first merges songs from the
 * app's provider and the system media store into PlayingData's local list. It then walks every
 * mount path breadth-first, collecting music files above a size threshold and posting partial
 * merges to the main thread every few seconds. Each merge goes through combineDeduplication and
 * finish, which lock this instance so merges never overlap. On completion the play list is
 * refreshed, the local list saved, stale per-file preferences dropped and the callback fired.
 */
package com.melnetor.music.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.melnetor.music.activity.CustomApplication;
import com.melnetor.music.provider.LocalMusicProvider;
import com.melnetor.music.singleton.PlayingData;
import com.xiami.sdk.entities.BaseSong;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

public class IncrementScan {
    public static final String TAG = "melnetor AsyncIncrementScan: ";
    public static final String UPDATE_INTERFACE = "com.melnetor.music.UPDATE_INTERFACE";
    /**
     * Roots are depth 1 and a subdirectory is queued only when its depth is below this, so
     * directories down to depth 9 are listed.
     */
    private final int maxDepth = 10;
    /**
     * Minimum milliseconds between partial merges posted to the main thread during the walk.
     */
    private long noticeInterval = 3000;

    /**
     * Invoked on the main thread from onPostExecute with the task result, null mapped to 0; the
     * shown task returns only 0 or null.
     */
    public interface FinishCallback
    {
        void onFinish(int inc);
    }

    /**
     * Decides from the file name alone, delegating to UsbModel.
     */
    public boolean isMusic(String filename) {
        return UsbModel.getInstance(CustomApplication.globalContext).isMusic(filename);
    }

    /**
     * Kept so cancelScan can stop the running task.
     */
    private AsyncTask<Void, Void, Integer> asyncTask;

    /**
     * The scan starts inside this constructor, so an instance must be created on the main thread,
     * where AsyncTask.execute has to be called; finishCallback may be null.
     */
    public IncrementScan(final FinishCallback finishCallback)
    {
        asyncTask = new AsyncTask<Void, Void, Integer>()
        {
            @Override
            protected Integer doInBackground(Void... params) {
                // Stored libraries are merged first, so the list is populated before the slower
                // file walk begins.
                ArrayList<BaseSong> mediaList = ReadSysMediaStore();
                if(mediaList!=null && mediaList.size()>0)
                {
                    combineDeduplication(mediaList);
                }
                List<File> folders = UsbModel.getAllMountPaths();

                // With no mount paths the walk is skipped and the task returns null, which
                // onPostExecute still handles.
                if(folders == null || folders.size() == 0)
                {

                }
                else
                {
                    long lastNoticeTime = System.currentTimeMillis();
                    PlayingData playInstance = PlayingData.getInstance();
                    ArrayList<BaseSong> mountList = new ArrayList<>();
                    // Holds paths collected in this walk, so a file reached twice is added once.
                    // Paths already in the local list are filtered later by combineDeduplication.
                    ArrayList<String> uniquePath = new ArrayList<>();
                    // A FIFO queue gives a breadth-first walk, so shallow folders are scanned
                    // before deep ones.
                    Queue<MyFile> queue = new LinkedList<>();
                    // Set when an unseen music path is met since the last partial post, even if
                    // that file then falls below the size limit.
                    boolean songIncremental = false;

                    for(File f:folders)
                    {
                        MyFile mf = new MyFile();
                        mf.depth = 1;
                        mf.file = f;
                        queue.add(mf);
                    }

                    SharedPreferences pref = CustomApplication.getInstance().getSharedPreferences("setting", Context.MODE_PRIVATE);
                    int level = pref.getInt("filter", 5);
                    // The filter level defaults to 5, giving 5 * 100 * 1024 = 512000 bytes. A file
                    // must be strictly larger than this to be kept.
                    long minSize = level * 100 * 1024; //以100KB为单位换算成字节

                    LogUtils.d(TAG,"======== scan file size minSize ="+minSize);

                    while (true)
                    {
                        MyFile myFile = queue.poll();
                        // The walk ends when the queue is empty or the task has been cancelled;
                        // cancellation is also checked before each entry below.
                        if(myFile==null || isCancelled()) {
                            break;
                        }

                        File fDir = myFile.file;
                        File array[] = fDir.listFiles();
                        // listFiles returns null for paths that are not directories or cannot be
                        // read, so these are skipped.
                        if(array==null)
                            continue;
                        for(File item:array)
                        {
                            if(isCancelled())
                            {
                                break;
                            }
                            if(item.isDirectory())
                            {
                                String name = item.getName().toLowerCase();
                                // Matching is on the lower-cased name, so these prefixes are
                                // skipped in any letter case.
                                if(name.startsWith("autonavidata") || name.startsWith("baidunavi"))
                                { //剔除高德和百度导航的目录
                                    continue;
                                }
                                MyFile f = new MyFile();
                                f.depth = myFile.depth + 1;
                                f.file = item;
                                // Deeper directories are dropped without being listed.
                                if(f.depth<maxDepth)
                                {
                                    queue.add(f);
                                }
                                continue;
                            }
                            else if(isMusic(item.getName()))
                            {
                                // Parsing happens inside the try, so one unreadable file is logged
                                // and skipped without ending the walk.
                                try {
                                    if(!uniquePath.contains(item.getAbsolutePath()))
                                    {
                                        songIncremental = true;
                                        Mp3Info mp3Info = playInstance.parseMp3Info(item);
                                        if(mp3Info.size>minSize)
                                        {
                                            String file = item.getAbsolutePath();
                                            // Takes the name between the last slash and the last
                                            // dot, e.g. "/m/a.b.mp3" gives "a.b".
                                            String filename = file.substring(file.lastIndexOf("/")+1, file.lastIndexOf("."));
                                            mp3Info.filename = filename;
                                            mountList.add(mp3Info);
                                            uniquePath.add(mp3Info.path);
                                        }

                                    }
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                }
                            }
                            // Checked once per directory entry, so at most one partial merge is
                            // posted per interval, and only if something new was seen.
                            if(System.currentTimeMillis()-lastNoticeTime > noticeInterval)
                            {
                                lastNoticeTime = System.currentTimeMillis();
                                if(songIncremental)
                                {
                                    // A snapshot is posted because mountList keeps growing on this
                                    // thread while the main thread merges.
                                    final List<BaseSong> incrementalList = new ArrayList<>();
                                    incrementalList.addAll(mountList);
                                    // The posted merge runs on the main looper, so finish and its
                                    // broadcast happen on the main thread. It waits for the
                                    // instance lock if a background merge holds it.
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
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
                    // The final full merge runs on this background thread and is skipped after
                    // cancellation; partial merges already posted still apply.
                    if(!isCancelled())
                    {
                        combineDeduplication(mountList);
                    }
                    return 0;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Integer i)
            {
                // Runs on the main thread only after a normal finish. A cancelled task does not
                // reach here, so no save, pruning or callback happens then.
                if (PlayingData.getInstance().playHashMapList
                        .containsKey(PlayingData.getInstance().currentList)) {
                    PlayingData.getInstance().alterPlayList(
                            PlayingData.getInstance().currentList);
                    Intent intent = new Intent(UPDATE_INTERFACE);
                    CustomApplication.globalContext.sendBroadcast(intent);
                }

                //把新扫描的本地音乐存到数据库
                Thread thread = new Thread(new DbSaver(PlayingData.getInstance()
                        .playHashMapList.get(PlayingData.LOCAL_LIST),
                        CustomApplication.globalContext));
                // DbSaver keeps its default delete flag, so the provider's rows are replaced by
                // the whole local list.
                thread.setDaemon(true);
                thread.start();
                // PlayInfo preference keys that start with "/" are treated as file paths and
                // removed when the file no longer exists. Other keys are left alone, and all
                // removals are applied together.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        SharedPreferences perf = CustomApplication.globalContext.getSharedPreferences("PlayInfo",Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = perf.edit();
                        Map<String,?> map = perf.getAll();
                        Iterator t = map.entrySet().iterator();
                        while(t.hasNext())
                        {
                            Map.Entry<String,?> entry = (Map.Entry<String,?>)t.next();
                            if(entry.getKey().startsWith("/"))
                            {
                                File f = new File(entry.getKey());
                                if(!f.exists())
                                {
                                    editor.remove(entry.getKey());
                                }
                            }
                        }
                        editor.apply();
                    }
                }).start();

                // Null from the no-mount case becomes 0.
                if(finishCallback!=null)
                    finishCallback.onFinish(i != null ? i : 0);
            }
        };
        asyncTask.execute();

    }


    /**
     * Hands the merged list to PlayingData for classification. It then reloads the current play
     * list when that list exists and either no position is set (-1) or it now holds more songs
     * than the active play list. The UI update broadcast is sent in every case.
     */
    private  synchronized void finish(ArrayList<BaseSong> list) {
        PlayingData.getInstance().classifyLocalMusic(list);
        if (PlayingData.getInstance().playHashMapList
                .containsKey(PlayingData.getInstance().currentList)
                && (PlayingData.getInstance().getPlayPosition()==-1 ||
                (PlayingData.getInstance().playHashMapList.get(PlayingData.getInstance().currentList).size()
                        > PlayingData.getInstance().playList.size()))) {
            PlayingData.getInstance().alterPlayList(
                    PlayingData.getInstance().currentList);
        }
        Intent intent = new Intent(UPDATE_INTERFACE);
        CustomApplication.globalContext.sendBroadcast(intent);
    }

    /**
     * Always reads the app's own provider. The system media store is added when that gave nothing
     * or on the first read ever, after which the sysRead flag is stored. For example, a first
     * launch reads both, while later launches with saved rows read only the provider.
     */
    public synchronized ArrayList<BaseSong> ReadSysMediaStore()
    {
        LogUtils.d(TAG, " 读取自定义数据库和系统数据库中的音乐");
        ArrayList<BaseSong> libSongs = new ArrayList<>();
        readCustomMediaLibrary(libSongs);

        SharedPreferences pref = CustomApplication.globalContext.getSharedPreferences("dbinfo",Context.MODE_PRIVATE);
        boolean sysRead = pref.getBoolean("sysRead",false);
        if (libSongs.size() == 0 || !sysRead)
        {
            readSystemMediaLibrary(libSongs);
            if (!sysRead) {// 系统库已读标志未置为真，即第一次读取系统库
                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean("sysRead", true);
                editor.apply();
            }
        }
        return libSongs;
    }
    /**
     * Drops rows whose file no longer exists or whose path was already read. Size, duration and
     * album id are set to 0, and the title fills both the display-name and title slots.
     */
    private synchronized void readCustomMediaLibrary(List<BaseSong> libSongs)
    {
        HashSet<String> uniquePath = new HashSet<>();
        String[] projection = new String[] { "id",
                "album", "title",
                "artist", "path" };
        Uri uri = Uri.parse(LocalMusicProvider.LOCAL_MUSIC_URI);
        Cursor cursor = CustomApplication.globalContext.getContentResolver().query(uri, projection, null, null, null);
        if (null != cursor) {
            int rows_num = cursor.getCount();
            if (rows_num > 0) {
                cursor.moveToFirst();
                for (int i = 0; i < rows_num; i++) {
                    Long mid = cursor.getLong(cursor
                            .getColumnIndexOrThrow("id"));
                    final String album = cursor
                            .getString(cursor
                                    .getColumnIndexOrThrow("album"));
                    String title = cursor.getString(cursor
                            .getColumnIndexOrThrow("title"));
                    String url = cursor
                            .getString(cursor
                                    .getColumnIndexOrThrow("path"));
                    String artist = cursor
                            .getString(cursor
                                    .getColumnIndexOrThrow("artist"));
                    long size = 0;
                    /* 读取本地音乐的专辑图片 */
                    String albumuri = PlayingData.getCover(url);
                    String sortLetter = PinYinUtil.getHeadChar(title);
                    File f = new File(url);
                    BaseSong song = new Mp3Info(sortLetter, mid.intValue(), 0,
                            album, title, title, artist, url, 0, size,
                            albumuri);

                    if(f.exists())
                    {
                        if(!uniquePath.contains(url))
                        {
                            libSongs.add(song);
                            uniquePath.add(url);
                        }
                    }
                    cursor.moveToNext();
                }
                uniquePath.clear();
            }
            cursor.close();
        }
    }

    /**
     * Reads the system audio table ordered by title key, keeping only files of at least 1024 *
     * 1024 = 1048576 bytes. Duplicate paths are removed only among rows of this query, not against
     * songs already in libSongs.
     */
    private synchronized void readSystemMediaLibrary(List<BaseSong> libSongs)
    {
        HashSet<String> uniquePath = new HashSet<>();
        Cursor cursor = CustomApplication.globalContext.getContentResolver()
                .query(
                        android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        null, // 结果列表
                        null, // select条件
                        null, // select条件值
                        android.provider.MediaStore.Audio.Media.TITLE_KEY); // 排序方式
        if (cursor != null && cursor.getCount() > 0) {
            int rows_num = cursor.getCount();
            cursor.moveToFirst();
            for (int i = 0; i < rows_num; i++) {
                long size = cursor
                        .getLong(cursor
                                .getColumnIndexOrThrow(android.provider.MediaStore.Audio.Media.SIZE));
                if (size >= 1024 * 1024) {
                    int mid = cursor
                            .getInt(cursor
                                    .getColumnIndexOrThrow(android.provider.MediaStore.Audio.Media._ID));
                    int uid = cursor
                            .getInt(cursor
                                    .getColumnIndexOrThrow(android.provider.MediaStore.Audio.Media.ALBUM_ID));
                    final String album = cursor
                            .getString(cursor
                                    .getColumnIndexOrThrow(android.provider.MediaStore.Audio.Media.ALBUM));
                    String displayName = cursor
                            .getString(cursor
                                    .getColumnIndexOrThrow(android.provider.MediaStore.Audio.Media.DISPLAY_NAME));
                    String title = cursor
                            .getString(cursor
                                    .getColumnIndexOrThrow(android.provider.MediaStore.Audio.Media.TITLE));
                    String artist = cursor
                            .getString(cursor
                                    .getColumnIndexOrThrow(android.provider.MediaStore.Audio.Media.ARTIST));
                    String url = cursor
                            .getString(cursor
                                    .getColumnIndexOrThrow(android.provider.MediaStore.Audio.Media.DATA));
                    long duration = cursor
                            .getLong(cursor
                                    .getColumnIndexOrThrow(android.provider.MediaStore.Audio.Media.DURATION));

                    String albumuri = PlayingData.getCover(url);
                    String sortLetter = PinYinUtil.getHeadChar(title);
                    // Sort letters outside A-Z go under "#".
                    if (!sortLetter.matches("[A-Z]")) {
                        sortLetter = "#";
                    }

                    BaseSong song = new Mp3Info(sortLetter, mid, uid, album,
                            displayName, title, artist, url, duration,
                            size, albumuri);
                    if(!uniquePath.contains(url))
                    {
                        uniquePath.add(url);
                        libSongs.add(song);
                    }

                }
                // Advances for every row, kept or skipped, so the count-based loop stays aligned
                // with the cursor.
                cursor.moveToNext();
            }
            uniquePath.clear();
        }
        if (cursor != null)
            cursor.close();
    }

    /**
     * Keeps the current local list in order and appends only new Mp3Info entries whose path it
     * lacks, e.g. local /a,/b plus input /b,/c gives /a,/b,/c. With an empty local list the input
     * is taken whole, without dedup. Empty input returns before finish, so no broadcast is sent.
     */
    private synchronized void combineDeduplication(List<BaseSong> mp3List)
    {
        if(mp3List == null || mp3List.size()<=0)
            return;
        ArrayList<BaseSong> combineList = new ArrayList<>();
        ArrayList<String> uniquePath = new ArrayList<>();

        List<BaseSong> list = PlayingData.getInstance().playHashMapList.get(PlayingData.LOCAL_LIST);
        if(list!=null && list.size()>0)
        {
            combineList.addAll(list);
            for(BaseSong info:combineList)
            {
                if(info instanceof Mp3Info)
                {
                    uniquePath.add(((Mp3Info) info).path);
                }
            }
            for(BaseSong info:mp3List)
            {
                if(info instanceof Mp3Info)
                {
                    if(!uniquePath.contains(((Mp3Info) info).path))
                    {
                        combineList.add(info);
                    }
                }
            }
        }
        else
        {
            combineList.addAll(mp3List);
        }
        finish(combineList);
    }

    /**
     * Only a task in RUNNING state is cancelled. cancel(true) also requests an interrupt, and the
     * walk notices through its isCancelled checks.
     */
    public void cancelScan()
    {
        if(asyncTask!=null && asyncTask.getStatus() == AsyncTask.Status.RUNNING)
        {
            asyncTask.cancel(true);
        }
    }

    /**
     * A queue entry pairing a directory with its depth from the mount root.
     */
    static class MyFile
    {
        public int depth = 0;
        public File file;
    }
}
