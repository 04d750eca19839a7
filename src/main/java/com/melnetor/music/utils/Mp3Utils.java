/*
 * Writes and checks ID3 metadata in music files with jaudiotagger. writeTag gives a file a new
 * ID3v2.3 tag with an OnlineSong's title, artist, album, its song id in the KEY field, and a cover
 * fetched by getBytes. checkSong later reads the ID3v2 frames back to decide whether a file
 * belongs to a given song.
 */
package com.melnetor.music.utils;

import com.xiami.sdk.entities.OnlineSong;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.mp3.MP3File;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.datatype.Artwork;
import org.jaudiotagger.tag.id3.AbstractID3v2Tag;
import org.jaudiotagger.tag.id3.ID3v23Tag;

public class Mp3Utils {

    private static final String TAG = "Mp3Utils";

    public static void writeTag(File musicFile, OnlineSong song) throws Exception {
        // Any read, tag or write failure propagates to the caller as an exception.
        AudioFile audioFile = AudioFileIO.read(musicFile);
        audioFile.getAudioHeader();
        // A new, empty tag is set instead of editing the file's existing one, so nothing from the
        // old tag is copied into it.
        Tag tag = new ID3v23Tag();
        audioFile.setTag(tag);
        tag.setField(FieldKey.TITLE, song.getSongName()); // 歌曲名
        tag.setField(FieldKey.ARTIST, song.getArtistName()); // 歌手名
        // The song id is stored as text in the KEY field, which checkSong reads back as the TKEY
        // frame.
        tag.setField(FieldKey.KEY, String.valueOf(song.getSongId())); // 自定义域
        tag.setField(FieldKey.ALBUM, song.getAlbumName()); // 专辑名
        // 以下是封面
        Artwork cover = new Artwork();
        byte[] bytes = getBytes(song.getImageUrl(80));
        // A cover that could not be downloaded is left out; the other fields are still written.
        if (bytes != null && bytes.length > 0) {
            cover.setBinaryData(bytes);
            tag.setField(cover);
        }
        audioFile.commit(); // 确认修改
    }

    /**
     * 检查歌曲是否正确 *
     */
    public static boolean checkSong(File musicFile, String artist, String songId) {
        boolean ok = false;
        try {
            // A file jaudiotagger does not read as MP3 fails the cast; that and any other
            // exception, including a null songId, give false.
            MP3File audioFile = (MP3File) AudioFileIO.read(musicFile);
            if (audioFile.hasID3v2Tag()) {
                AbstractID3v2Tag tag = audioFile.getID3v2Tag();
                String local_song_name = tag.getFirst("TIT2");
                String local_singer = tag.getFirst("TPE1");
                String custom = tag.getFirst("TKEY");
                // Passes when the stored song id matches, or failing that when the lead artist
                // frame (TPE1) equals artist; a file without an ID3v2 tag never passes.
                if (songId.equals(custom) || artist.equals(local_singer)) {
                    ok = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ok;
    }//end checkSong

    /**
     * Returns the response body for HTTP 200, an empty array for any other status, and null on an
     * I/O error, including a malformed URL; connect and read each time out after 30 seconds.
     */
    static byte[] getBytes(String strurl) {
        long startTime = System.currentTimeMillis();

        URL url = null;
        try {
            url = new URL(strurl);
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setRequestProperty("Charset", "UTF-8");
            con.setConnectTimeout(30 * 1000);
            con.setReadTimeout(30 * 1000);
            con.setDoInput(true);
            con.connect();

            // 下面对获取到的输入流进行读取
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream in = con.getInputStream();
                byte[] buffer = new byte[1024 * 16];
                int c = 0;
                while ((c = in.read(buffer)) > 0) {
                    bos.write(buffer, 0, c);
                }
            }

            con.disconnect();
            return bos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }//end getBytes
}
