/*
 * Holds one data asset of a native ad, read from a JSON object.
 */
package com.socdm.d.adgeneration.nativead;

import org.json.JSONObject;

public class ADGData {
    private String value;
    private String label;
    private Object ext;

    public ADGData(JSONObject data){
        // With null input all fields stay null; otherwise missing value or label become empty
        // strings, and a missing ext becomes null.
        if(data != null) {
            this.value = data.optString("value");
            this.label = data.optString("label");
            this.ext = data.opt("ext");
        }
    }

    public Object getExt() {
        return ext;
    }

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }
}
