// Stand-in for the Xiami music SDK (outside code that cannot be had): the common type of songs.
package com.xiami.sdk.entities;

import java.io.Serializable;

public class BaseSong implements Serializable {
    private static final long serialVersionUID = 1L;
}
