// Stand-in for the Xiami music SDK (outside code that cannot be had): the holder of the player's MediaPlayer,
// which PlayerService reaches by reflection (MusicPlayer.mManager.a).
package com.xiami.player;

import android.media.MediaPlayer;

public class e {
    MediaPlayer a = new MediaPlayer();

    public MediaPlayer player() {
        return a;
    }
}
