/*
 * Carries the keyword that MusicSearcher matches against song title, artist and album.
 */
package com.melnetor.music.utils;

public class MusicInfo {
    public String keyword;
}
