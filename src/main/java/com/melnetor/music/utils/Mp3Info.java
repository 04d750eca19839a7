/*
 * Describes one song found on the device as an OnlineSong subtype. It adds public fields for the
 * local file, album art URI and a sort letter, and derives a display file name from the path.
 */
package com.melnetor.music.utils;

import com.melnetor.music.singleton.PlayingData;
import com.xiami.sdk.entities.OnlineSong;

import java.io.File;
import java.io.UnsupportedEncodingException;

public class Mp3Info extends OnlineSong {
    public int id;  //歌曲ID
    public int albumid; //专辑id
    public String album; //专辑名
    public String displayname;
    public String title;// 歌曲名
    public String artist;//歌手姓名
    public String path; //歌曲路径
    public long duration; //歌曲时长
    public long size; // 歌曲文件大小
    public String sortLetter; //首字母用于排序
    public String albumuri;
    public String filename;

    public Mp3Info() {
        super();
    }

    /**
     * path must not be null, since new File(null) throws NullPointerException.
     */
    public Mp3Info(String sortLetter, int id, int albumid, String album, String disName, String title, String artist,
                   String path, long duration, long size, String albumuri) {
        super();
        this.sortLetter = sortLetter;
        this.id = id;
        this.albumid = albumid;
        this.album = album;
        this.displayname = disName;
        this.title = title;
        this.artist = artist;
        this.path = path;
        this.duration = duration;
        this.size = size;
        this.albumuri = albumuri;
        File f = new File(path);
        String filename = f.getName();

        // Strips the extension, e.g. /music/Song.mp3 gives Song; a name whose only dot is at index
        // 0, such as .hidden, is kept whole.
        int index = filename.lastIndexOf(".");
        if (index > 0) {
            filename = filename.substring(0, index);
        }

        try {
            // When CjkUtil.isUtf8 rejects the name's UTF-8 bytes, the name is replaced by
            // PlayingData.parseString's result; an encoding exception keeps the stripped name.
            if (!CjkUtil.isUtf8(filename.getBytes("utf-8"))) {
                filename = PlayingData.parseString(filename);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        this.filename = filename;
    }

    @Override
    public String toString() {
        return "[id=" + id + ", albumid=" + albumid + ", album=" + album
                + ", displayname=" + displayname + ", title=" + title
                + ", artist=" + artist + ", path=" + path + ", duration="
                + duration + ", size=" + size + ", albumuri=" + albumuri
                + ", filename=" + filename + "]";
    }

    @Override
    public boolean equals(Object o) {
        // Equal when the same object, or when id, path and albumuri all match; this object's path
        // and albumuri must not be null once the other is an Mp3Info with the same id.
        return this == o ||
                (o != null
                        && o instanceof Mp3Info
                        && id == ((Mp3Info) o).id
                        && path.equals(((Mp3Info) o).path)
                        && albumuri.equals(((Mp3Info) o).albumuri));
    }
}//end Mp3Info
