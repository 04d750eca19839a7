/*
 * Searches songs for one keyword in three places and reports the merged list once. An AsyncTask
 * queries the MediaStore, then the app's LocalMusicProvider, on a background thread, keeping at
 * most eight local songs with distinct titles. Meanwhile onPreExecute starts an online search
 * through the Xiami SDK. Each side stores its result in the task's fields and calls postResult,
 * which calls the listener only after both have arrived, local songs first. A new task is built
 * per query, and cancel stops only the most recent one.
 */
package com.melnetor.music.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.melnetor.music.activity.CustomApplication;
import com.melnetor.music.provider.LocalMusicProvider;
import com.xiami.sdk.XiamiSDK;
import com.xiami.sdk.callback.OnlineSongsCallback;
import com.xiami.sdk.entities.BaseSong;
import com.xiami.sdk.entities.LocalSong;
import com.xiami.sdk.entities.OnlineSong;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 本地和在线歌曲搜索 *
 */
public class MusicSearcher {
    private static String TAG = "music";
    /**
     * May be null; results are then dropped.
     */
    private MusicSearcherListener listener;

    private Context context;
    private AsyncQueryMusicTask musicTask;

    public MusicSearcher(Context context, MusicSearcherListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void asyncQueryMusic(MusicInfo musicinfo) {
        // A new task is created each time because an AsyncTask can be executed only once; the
        // field keeps only the latest, so cancel cannot reach earlier ones.
        musicTask = new AsyncQueryMusicTask(musicinfo);
        musicTask.execute();
    }

    public void cancel() {
        if (musicTask != null) {
            // After cancellation onPostExecute is not run, so postResult never sees localSearched
            // set and the listener gets nothing for that query, even if the online search answers.
            musicTask.cancel(true);
        }
    }

    /**
     * 异步查询数据库类 *
     */
    private class AsyncQueryMusicTask extends
            AsyncTask<Void, Void, ArrayList<BaseSong>> {
        /**
         * Cap on local songs shared by both sources: MediaStore matches fill the list first, and
         * USB songs only fill what is left.
         */
        private int maxLocal = 8;
        private MusicInfo musicInfo;
        /**
         * Set on the UI thread in onPreExecute and again on the background thread in the add
         * methods; postResult reports it as the result's keyword.
         */
        private String keyword = "";

        public AsyncQueryMusicTask(MusicInfo musicinfo) {
            this.musicInfo = musicinfo;
        }

        @Override
        protected ArrayList<BaseSong> doInBackground(Void... params) {
            if (musicInfo == null) {
                return null;
            }

            List<BaseSong> musics = new ArrayList<BaseSong>(maxLocal);
            // Titles already taken; it carries over from the MediaStore pass into the USB pass, so
            // a title found in both is listed once, from the MediaStore.
            Set<String> existMusics = new HashSet<>();
            // 查询本地音乐库
            if (musics.size() < maxLocal) {
                addLocalSong(musics, musicInfo, existMusics);
            }
            // 加入U盘内容
            if (musics.size() < maxLocal) {
                addUsbSong(musics, musicInfo, existMusics);
            }

            return (ArrayList<BaseSong>) musics;
        }//end doInBackground(Void... params)

        private void addLocalSong(List<BaseSong> musics, MusicInfo musicInfo, Set<String> existMusics) {
            // Only rows flagged as music; with a keyword, a row must also contain it in title,
            // artist or album. The keyword is a bound argument wrapped in % wildcards, e.g. love
            // becomes %love%.
            String selection = MediaStore.Audio.Media.IS_MUSIC + "=1";
            String[] selectionArgs = null;

            if (!TextUtils.isEmpty(musicInfo.keyword)) {
                keyword = musicInfo.keyword;
                selection += " AND " + "(" + MediaStore.Audio.Media.TITLE + " like ? OR " +
                        MediaStore.Audio.Media.ARTIST + " like ? OR " +
                        MediaStore.Audio.Media.ALBUM + " like ?" + ")";
                String argument = "%" + keyword + "%";
                selectionArgs = new String[]{argument, argument, argument};
            }

            ContentResolver cr = context.getContentResolver();
            // Rows come in TITLE_KEY order, so when more than eight match, the first eight
            // distinct titles in that order are kept.
            Cursor cursor = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    null,
                    selection,
                    selectionArgs,
                    MediaStore.Audio.Media.TITLE_KEY);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {

                    LocalSong song = new LocalSong();
                    long albumId = cursor.getLong(cursor
                            .getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID));
                    String albumName = cursor
                            .getString(cursor
                                    .getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM));
                    String title = cursor
                            .getString(cursor
                                    .getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
                    String localPath = cursor
                            .getString(cursor
                                    .getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));//歌曲路径
                    String artist_name = cursor.getString(cursor
                            .getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));

                    song.setSongName(title);
                    song.setSongId(albumId);
                    song.setListenFile(localPath);
                    song.setAlbumName(albumName);
                    song.setArtistName(artist_name);

                    // Deduplication is by title only, so a second song with the same title but
                    // another artist or album is dropped.
                    if (!existMusics.contains(title)) {
                        musics.add(song);
                        existMusics.add(title); //避免重复
                    }
                } while (musics.size() < maxLocal && cursor.moveToNext());
            }

            if (cursor != null) {
                cursor.close();
            }
        }//end addLocalSong

        private void addUsbSong(List<BaseSong> musics, MusicInfo musicInfo, Set<String> existMusics) {
            // Unlike the MediaStore query there is no music flag and no sort order, so without a
            // keyword every provider row is a candidate, in whatever order the provider returns
            // them.
            String selection = null;
            String[] selectionArgs = null;

            if (!TextUtils.isEmpty(musicInfo.keyword)) {
                keyword = musicInfo.keyword;
                selection = MediaStore.Audio.Media.TITLE + " like ? OR " +
                        MediaStore.Audio.Media.ARTIST + " like ? OR " +
                        MediaStore.Audio.Media.ALBUM + " like ?";
                String argument = "%" + keyword + "%";
                selectionArgs = new String[]{argument, argument, argument};
            }

            // id and path are this provider's own column names, read back below as the song id and
            // the file path.
            String[] projection = new String[]{"id",
                    MediaStore.Audio.Media.ALBUM,
                    MediaStore.Audio.Media.TITLE,
                    MediaStore.Audio.Media.ARTIST,
                    "path"};
            Uri uri = Uri.parse(LocalMusicProvider.LOCAL_MUSIC_URI);
            Cursor cursor = context.getContentResolver().query(uri,
                    projection,
                    selection,
                    selectionArgs,
                    null);

            if (cursor != null) {
                int count = cursor.getCount();
                if (count > 0) {
                    cursor.moveToFirst();
                    do {
                        LocalSong song = new LocalSong();
                        long songId = cursor.getLong(cursor
                                .getColumnIndexOrThrow("id"));
                        String albumName = cursor
                                .getString(cursor
                                        .getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM));
                        String title = cursor
                                .getString(cursor
                                        .getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
                        String localPath = cursor
                                .getString(cursor
                                        .getColumnIndexOrThrow("path"));//音乐文件路径
                        String artist_name = cursor.getString(cursor
                                .getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));

                        song.setSongName(title);
                        song.setSongId(songId);
                        song.setListenFile(localPath);
                        song.setAlbumName(albumName);
                        song.setArtistName(artist_name);

                        if (!existMusics.contains(title)) {
                            musics.add(song);
                            existMusics.add(title); //避免重复
                        }
                    } while (musics.size() < maxLocal && cursor.moveToNext());
                }//end if
                cursor.close();
            } //end if
        }//end addUsbSong

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The online search starts here on the UI thread and runs in parallel with
            // doInBackground. Its callback may arrive before or after the local results.
            // A null musicInfo keeps the empty keyword; doInBackground then reports no local songs.
            if (musicInfo != null) {
                keyword = musicInfo.keyword;
            }
            XiamiSDK sdk = CustomApplication.getSdk();
            sdk.searchSong(keyword, 11, 1, new OnlineSongsCallback() {
                @Override
                public void onResponse(int code, List<OnlineSong> onlineSongs) {
                    // The response code is ignored; postResult accepts a null song list.
                    onlineCalled = true;
                    onlineList = onlineSongs;
                    postResult();
                }
            });
        }

        boolean onlineCalled = false;
        boolean localSearched = false;
        ArrayList<BaseSong> localList = null;
        List<OnlineSong> onlineList = null;

        /**
         * Runs from onPostExecute and from the online callback; whichever arrives second finds
         * both flags set and delivers the merged list. Example: 3 local and 5 online songs give 8
         * songs, the 3 local first. A null list on either side adds nothing.
         */
        private void postResult() {
            LogUtils.d(TAG, "onlineCalled=" + onlineCalled + ",localSearched=" + localSearched);
            if (onlineCalled && localSearched) {
                ArrayList<BaseSong> songs = new ArrayList<BaseSong>();
                if (localList != null) {
                    songs.addAll(localList);
                }
                if (onlineList != null) {
                    songs.addAll(onlineList);
                }
                if (listener != null) {
                    listener.onResult(keyword, songs);
                }
            }
        }

        @Override
        protected void onPostExecute(ArrayList<BaseSong> result) {
            localSearched = true;
            localList = result;
            postResult();
        }
    }//end AsyncQueryMusicTask

    /**
     * 回调接口 *
     */
    public interface MusicSearcherListener {
        /**
         * keyword is the one the task searched with; musics holds local songs before online ones.
         */
        void onResult(String keyword, ArrayList<BaseSong> musics);

        void onError();
    }
}
