// Stand-in for the Xiami music SDK (outside code that cannot be had): the charts of the catalogue.
package com.xiami.sdk.entities;

public enum RankType {
    music_all, newmusic_all, music_original, music_oumei, music_huayu, music_ri, music_han, newmusic_oumei,
    newmusic_ri, hito, billboard, mnet, newmusic_han, newmusic_huayu, jingge, uk
}
