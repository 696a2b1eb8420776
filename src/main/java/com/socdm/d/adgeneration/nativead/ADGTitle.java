/*
 * Holds a native ad's title text and ext entry, read from JSON; null input leaves both null.
 */
package com.socdm.d.adgeneration.nativead;

import org.json.JSONObject;

public class ADGTitle {
    private String text;
    private Object ext;

    public ADGTitle(JSONObject title){
        if(title != null) {
            this.text = title.optString("text");
            this.ext = title.opt("ext");
        }
    }

    public Object getExt() {
        return ext;
    }

    public String getText() {
        return text;
    }
}
