package com.melnetor.music.service;

interface IStatusListener {
    void onStatusChanged(boolean isPlaying);
    void onTitleChanged(String title);
    void onTerminate();
}
