// Stand-in for the Xiami music SDK (outside code that cannot be had): an album of the online catalogue.
package com.xiami.sdk.entities;

import org.json.JSONObject;

public class OnlineAlbum {
    private final long albumId;
    private final String albumName, imageUrl;

    public OnlineAlbum(JSONObject json) {
        albumId = json.optLong("id");
        albumName = json.optString("name");
        imageUrl = json.optString("image");
    }

    public long getAlbumId() { return albumId; }
    public String getAlbumName() { return albumName; }
    public String getImageUrl() { return imageUrl; }
}
