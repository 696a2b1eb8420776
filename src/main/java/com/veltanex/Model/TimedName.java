/*
 * Holds a name and a seconds count read from JSON, defaulting to null and -1 when absent.
 */
package com.veltanex.Model;

import java.io.Serializable;

import org.json.JSONObject;

public class TimedName implements Serializable {

    private String name;
    private int seconds;

    public TimedName(JSONObject object) {
        this.name = null;
        this.seconds = -1;
        if (object != null) {
            this.name = object.optString("name", null);
            this.seconds = object.optInt("sec", -1);
        }
    }

    public String getName() { return this.name; }
    public int getSeconds() { return this.seconds; }

    @Override
    public boolean equals(Object object) {
        // Names are compared null-safely, so two instances built from null objects are equal.
        if (!(object instanceof TimedName)) return false;
        TimedName other = (TimedName) object;
        return (this.getName() == null ? other.getName() == null : this.getName().equals(other.getName()))
                && this.getSeconds() == other.getSeconds();
    }
}
