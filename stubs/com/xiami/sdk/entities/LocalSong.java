// Stand-in for the Xiami music SDK (outside code that cannot be had): a song on this device.
package com.xiami.sdk.entities;

public class LocalSong extends BaseSong {
    private static final long serialVersionUID = 1L;

    private long songId;
    private String songName, artistName, albumName, listenFile;

    public void setSongId(long songId) { this.songId = songId; }
    public String getSongName() { return songName; }
    public void setSongName(String songName) { this.songName = songName; }
    public String getArtistName() { return artistName; }
    public void setArtistName(String artistName) { this.artistName = artistName; }
    public String getAlbumName() { return albumName; }
    public void setAlbumName(String albumName) { this.albumName = albumName; }
    /** A percent-encoded path. */
    public String getListenFile() { return listenFile; }
    public void setListenFile(String listenFile) { this.listenFile = listenFile; }
}
