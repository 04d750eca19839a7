// Stand-in for the Xiami music SDK (outside code that cannot be had): the answer to a query, code 0 on success.
package com.xiami.sdk.callback;

public interface OnlineSongsCallback {
    void onResponse(int code, java.util.List<com.xiami.sdk.entities.OnlineSong> songs);
}
