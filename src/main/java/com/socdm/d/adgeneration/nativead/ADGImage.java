/*
 * Holds one image asset of a native ad, parsed from the url, w, h and ext JSON entries.
 */
package com.socdm.d.adgeneration.nativead;

import org.json.JSONObject;

public class ADGImage {
    private String url;
    private int width;
    private int height;
    private Object ext;

    public ADGImage(JSONObject image){
        // With null input the url stays null and the size stays 0; optInt also gives 0 for a
        // missing size.
        if(image != null) {
            this.url = image.optString("url");
            this.width = image.optInt("w");
            this.height = image.optInt("h");
            this.ext = image.opt("ext");
        }
    }

    public Object getExt() {
        return ext;
    }

    public int getHeight() {
        return height;
    }

    public String getUrl() {
        return url;
    }

    public int getWidth() {
        return width;
    }
}
