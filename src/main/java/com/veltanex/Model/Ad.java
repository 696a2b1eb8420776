package com.veltanex.Model;

import com.veltanex.exception.ResponseParseException;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * One ad of a load_ad reply: a video (its URL and cached files), its type, the text of its popup, its
 * close button and its timed names. Keys: "id", "url", "type" (AdType's ordinal), "popup_body",
 * "button" (see ButtonConfig), "timed_names" (a list of TimedName).
 */
public class Ad implements Serializable {

    private final String id;
    private final URL url;
    private final AdType type;
    private final String popupBody;
    private final ButtonConfig buttonConfig;
    private final List<TimedName> timedNames = new ArrayList<>();
    private final AdAsset asset;
    private boolean available;

    public Ad(JSONObject object) throws ResponseParseException {
        id = object.optString("id", "");
        try {
            url = new URL(object.optString("url"));
        } catch (MalformedURLException e) {
            throw new ResponseParseException("ad " + id + " has no valid url: " + e.getMessage());
        }
        int typeIndex = object.optInt("type", 0);
        type = typeIndex >= 0 && typeIndex < AdType.values().length ? AdType.values()[typeIndex] : AdType.UNDEFINED;
        popupBody = object.optString("popup_body", "");
        buttonConfig = new ButtonConfig(object.optJSONObject("button"));
        JSONArray names = object.optJSONArray("timed_names");
        for (int i = 0; names != null && i < names.length(); i++) {
            timedNames.add(new TimedName(names.optJSONObject(i)));
        }
        asset = new AdAsset(url);
    }

    public String getId() { return id; }
    public URL getUrl() { return url; }
    public AdType getType() { return type; }
    public String getPopupBody() { return popupBody; }
    public ButtonConfig getButtonConfig() { return buttonConfig; }
    public List<TimedName> getTimedNames() { return timedNames; }
    public AdAsset getAsset() { return asset; }

    /**
     * The video's file extension, such as ".mp4", as AdCacheFiles.getMovieFile takes it.
     */
    public String getExtension() {
        return asset.getCacheFiles().getFileName();
    }

    public boolean isAvailable() {
        return available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }
}
