// Stand-in for the Xiami music SDK and its online service (outside code that cannot be had). Its "service"
// is a local JSON catalogue, read from the file named by the system property xiami.catalogue (default
// <external storage>/xiami/catalogue.json); a missing or unreadable catalogue gives empty answers.
// Catalogue: {"songs":[{"id","name","artist","album","singers","logo","image","listen","lyric"}],
// "albums":[{"id","name","image","songs":[song ids]}], "radios":[{"name","radios":[{"id","type","name",
// "logo","songs":[...]}]}] (constellation, era, style, mood), "ranks":{"<RankType>":[...]}, "recommend":[...]}.
// A song's "lyric" is a URL (file: or http:), which the app opens with java.net.URL; its "listen" is a file
// path, or the URL of a remote one.
package com.xiami.sdk;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import com.xiami.music.model.RadioCategory;
import com.xiami.music.model.RadioInfo;
import com.xiami.sdk.callback.OnlineSongsCallback;
import com.xiami.sdk.callback.RadioCategoriesCallback;
import com.xiami.sdk.callback.StringCallback;
import com.xiami.sdk.entities.OnlineAlbum;
import com.xiami.sdk.entities.OnlineSong;
import com.xiami.sdk.entities.QueryInfo;
import com.xiami.sdk.entities.RankType;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class XiamiSDK {
    public static final int OK = 0;
    public static final int FAILED = -1;

    private final Context mContext;
    private final Handler mMain = new Handler(Looper.getMainLooper());

    public XiamiSDK(Context context, String key, String secret) {
        mContext = context;
    }

    public MusicPlayer createMusicPlayer() {
        return new MusicPlayer(mContext);
    }

    private static JSONObject catalogue() {
        File file = new File(System.getProperty("xiami.catalogue",
                new File(Environment.getExternalStorageDirectory(), "xiami/catalogue.json").getPath()));
        try {
            return new JSONObject(read(new FileInputStream(file)));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /** Reads a path, a file: URL or an http(s) URL as UTF-8 text. */
    static String read(String location) throws Exception {
        return read(location.contains(":") ? new URL(location).openStream() : new FileInputStream(location));
    }

    private static String read(InputStream in) throws Exception {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    private static List<OnlineSong> songs(JSONObject catalogue, JSONArray ids) {
        List<OnlineSong> result = new ArrayList<OnlineSong>();
        JSONArray all = catalogue.optJSONArray("songs");
        for (int i = 0; ids != null && all != null && i < ids.length(); i++) {
            for (int j = 0; j < all.length(); j++) {
                if (all.optJSONObject(j).optLong("id") == ids.optLong(i)) {
                    result.add(new OnlineSong(all.optJSONObject(j)));
                }
            }
        }
        return result;
    }

    private static List<OnlineSong> allSongs() {
        List<OnlineSong> result = new ArrayList<OnlineSong>();
        JSONArray all = catalogue().optJSONArray("songs");
        for (int i = 0; all != null && i < all.length(); i++) {
            result.add(new OnlineSong(all.optJSONObject(i)));
        }
        return result;
    }

    private static JSONObject find(JSONArray array, String key, String value) {
        for (int i = 0; array != null && i < array.length(); i++) {
            if (array.optJSONObject(i).optString(key).equals(value)) {
                return array.optJSONObject(i);
            }
        }
        return null;
    }

    private interface Query<T> {
        T run() throws Exception;
    }

    /** Runs the query off the main thread and answers once on the main thread, with null on failure. */
    private <T> void answer(final Query<T> query, final Answer<T> answer) {
        new Thread(new Runnable() {
            public void run() {
                T result = null;
                try {
                    result = query.run();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final T value = result;
                mMain.post(new Runnable() {
                    public void run() {
                        answer.give(value == null ? FAILED : OK, value);
                    }
                });
            }
        }).start();
    }

    private interface Answer<T> {
        void give(int code, T value);
    }

    private void answerSongs(Query<List<OnlineSong>> query, final OnlineSongsCallback callback) {
        answer(query, new Answer<List<OnlineSong>>() {
            public void give(int code, List<OnlineSong> value) {
                callback.onResponse(code, value);
            }
        });
    }

    private void answerText(Query<String> query, final StringCallback callback) {
        answer(query, new Answer<String>() {
            public void give(int code, String value) {
                callback.onResponse(code, value);
            }
        });
    }

    public void searchSong(final String keyword, final int limit, final int page, OnlineSongsCallback callback) {
        answerSongs(new Query<List<OnlineSong>>() {
            public List<OnlineSong> run() {
                List<OnlineSong> found = new ArrayList<OnlineSong>();
                for (OnlineSong song : allSongs()) {
                    if (song.getSongName().contains(keyword) || song.getArtistName().contains(keyword)
                            || song.getAlbumName().contains(keyword)) {
                        found.add(song);
                    }
                }
                int from = Math.min(found.size(), Math.max(page - 1, 0) * limit);
                return new ArrayList<OnlineSong>(found.subList(from, Math.min(found.size(), from + limit)));
            }
        }, callback);
    }

    public void getRankSongs(final RankType type, OnlineSongsCallback callback) {
        answerSongs(new Query<List<OnlineSong>>() {
            public List<OnlineSong> run() {
                JSONObject catalogue = catalogue();
                JSONObject ranks = catalogue.optJSONObject("ranks");
                return songs(catalogue, ranks == null ? null : ranks.optJSONArray(type.name()));
            }
        }, callback);
    }

    public void getRecommendSongs(OnlineSongsCallback callback) {
        answerSongs(new Query<List<OnlineSong>>() {
            public List<OnlineSong> run() {
                JSONObject catalogue = catalogue();
                return songs(catalogue, catalogue.optJSONArray("recommend"));
            }
        }, callback);
    }

    public void getAlbumsDetail(final long albumId, OnlineSongsCallback callback) {
        answerSongs(new Query<List<OnlineSong>>() {
            public List<OnlineSong> run() {
                JSONObject catalogue = catalogue();
                JSONObject album = find(catalogue.optJSONArray("albums"), "id", String.valueOf(albumId));
                return album == null ? null : songs(catalogue, album.optJSONArray("songs"));
            }
        }, callback);
    }

    public void fetchRadioDetail(final int type, final long radioId, OnlineSongsCallback callback) {
        answerSongs(new Query<List<OnlineSong>>() {
            public List<OnlineSong> run() {
                JSONObject catalogue = catalogue();
                JSONArray categories = catalogue.optJSONArray("radios");
                for (int i = 0; categories != null && i < categories.length(); i++) {
                    JSONObject radio = find(categories.optJSONObject(i).optJSONArray("radios"), "id",
                            String.valueOf(radioId));
                    if (radio != null && radio.optString("type").equals(String.valueOf(type))) {
                        return songs(catalogue, radio.optJSONArray("songs"));
                    }
                }
                return null;
            }
        }, callback);
    }

    public void fetchRadioLists(final RadioCategoriesCallback callback) {
        answer(new Query<List<RadioCategory>>() {
            public List<RadioCategory> run() {
                JSONArray categories = catalogue().optJSONArray("radios");
                if (categories == null) {
                    return null;
                }
                List<RadioCategory> result = new ArrayList<RadioCategory>();
                for (int i = 0; i < categories.length(); i++) {
                    RadioCategory category = new RadioCategory();
                    JSONArray radios = categories.optJSONObject(i).optJSONArray("radios");
                    for (int j = 0; radios != null && j < radios.length(); j++) {
                        category.getRadios().add(new RadioInfo(radios.optJSONObject(j)));
                    }
                    result.add(category);
                }
                return result;
            }
        }, new Answer<List<RadioCategory>>() {
            public void give(int code, List<RadioCategory> value) {
                callback.onResponse(code, value);
            }
        });
    }

    public Pair<QueryInfo, List<OnlineAlbum>> getWeekHotAlbumsSync(int limit, int page) {
        JSONArray albums = catalogue().optJSONArray("albums");
        List<OnlineAlbum> result = new ArrayList<OnlineAlbum>();
        int from = Math.max(page - 1, 0) * limit;
        for (int i = from; albums != null && i < albums.length() && i < from + limit; i++) {
            result.add(new OnlineAlbum(albums.optJSONObject(i)));
        }
        return new Pair<QueryInfo, List<OnlineAlbum>>(new QueryInfo(), result);
    }

    public List<OnlineSong> findSongByNameSync(String name, String artist, Object options) {
        List<OnlineSong> found = new ArrayList<OnlineSong>();
        for (OnlineSong song : allSongs()) {
            if (song.getSongName().equals(name) && (artist == null || artist.isEmpty()
                    || song.getArtistName().equals(artist))) {
                found.add(song);
            }
        }
        return found;
    }

    public OnlineSong findSongByIdSync(long id, OnlineSong.Quality quality) {
        for (OnlineSong song : allSongs()) {
            if (song.getSongId() == id) {
                return song;
            }
        }
        return null;
    }

    public void getLrcBySongId(final long id, StringCallback callback) {
        answerText(new Query<String>() {
            public String run() throws Exception {
                OnlineSong song = findSongByIdSync(id, OnlineSong.Quality.L);
                return song == null || song.getLyricFile().isEmpty() ? null : read(song.getLyricFile());
            }
        }, callback);
    }

    public void getLrcByName(final String name, final String artist, StringCallback callback) {
        answerText(new Query<String>() {
            public String run() throws Exception {
                for (OnlineSong song : findSongByNameSync(name, artist, null)) {
                    if (!song.getLyricFile().isEmpty()) {
                        return read(song.getLyricFile());
                    }
                }
                return null;
            }
        }, callback);
    }
}
