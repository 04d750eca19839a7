// Stand-in for the Xiami music SDK (outside code that cannot be had): a radio station of the catalogue.
package com.xiami.music.model;

import org.json.JSONObject;

public class RadioInfo {
    private final String name, logo, type, radioId;

    public RadioInfo(JSONObject json) {
        name = json.optString("name");
        logo = json.optString("logo");
        type = json.optString("type");
        radioId = json.optString("id");
    }

    public String getName() { return name; }
    public String getLogo() { return logo; }
    public String getType() { return type; }
    public String getRadioId() { return radioId; }
}
