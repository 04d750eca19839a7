package com.melnetor.music.service;

import com.melnetor.music.service.IStatusListener;

interface IMusicAidl {
    boolean getPlayStatus();
    String getPlaySongTitle();
    void playPrvious();
    void playNext();
    void playMusic();
    void pauseMusic();
    void registStatusListener(IStatusListener statusListener);
    void unregistStatusListener(IStatusListener statusListener);
    void show();
}
