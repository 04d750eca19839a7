// Stand-in for the Xiami music SDK (outside code that cannot be had): a category of radio stations.
package com.xiami.music.model;

import java.util.ArrayList;

public class RadioCategory {
    private final ArrayList<RadioInfo> radios = new ArrayList<RadioInfo>();

    public ArrayList<RadioInfo> getRadios() {
        return radios;
    }
}
