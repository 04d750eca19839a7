// Stand-in for the Xiami music SDK (outside code that cannot be had): a song of the online catalogue.
package com.xiami.sdk.entities;

import org.json.JSONObject;

public class OnlineSong extends BaseSong {
    private static final long serialVersionUID = 1L;

    public enum Quality { L }

    private long songId;
    private String songName = "", artistName = "", albumName = "", singers = "", logo = "",
            imageUrl = "", listenFile = "", lyricFile = "";

    public OnlineSong() {
    }

    /** Reads one song of the catalogue: id, name, artist, album, singers, logo, image, listen, lyric. */
    public OnlineSong(JSONObject json) {
        songId = json.optLong("id");
        songName = json.optString("name");
        artistName = json.optString("artist");
        albumName = json.optString("album");
        singers = json.optString("singers", artistName);
        logo = json.optString("logo");
        imageUrl = json.optString("image", logo);
        listenFile = json.optString("listen");
        lyricFile = json.optString("lyric");
    }

    public long getSongId() { return songId; }
    public String getSongName() { return songName; }
    public String getArtistName() { return artistName; }
    public String getAlbumName() { return albumName; }
    public String getSingers() { return singers; }
    public String getLogo() { return logo; }
    public String getImageUrl(int size) { return imageUrl; }
    public String getListenFile() { return listenFile; }
    public String getLyricFile() { return lyricFile; }
}
