/*
 * Parses a button's settings from a JSON object with short keys, falling back to defaults for
 * missing keys. A null object leaves every field at its Java default.
 */
package com.veltanex.Model;

import java.io.Serializable;

import org.json.JSONObject;

public class ButtonConfig implements Serializable {

    private String buttonColor;
    private ButtonType type;
    private String image;
    private ButtonPosition position;
    private int after;
    private int to;

    public ButtonConfig(JSONObject object) {
        if (object != null) {
            this.buttonColor = object.optString("bc", null);

            try {
                // The JSON number indexes values(), so enum order is part of the format: the
                // default 1 gives TYPE1, and 5 or -1 throws and becomes UNDEFINED.
                this.type = ButtonType.values()[object.optInt("btn_type", 1)];
            } catch (Exception e) {
                this.type = ButtonType.UNDEFINED;
            }

            this.image = object.optString("btn_img", null);

            try {
                // Same indexing: 1 gives RIGHT_BOTTOM, 3 gives LEFT_TOP, and out of range gives
                // UNDEFINED.
                this.position = ButtonPosition.values()[object.optInt("btn_pos", 1)];
            } catch (Exception e) {
                this.position = ButtonPosition.UNDEFINED;
            }

            this.after = object.optInt("after", -1);
            this.to = object.optInt("to", 0);
        }
    }

    /**
     * A missing "after" stores -1, meaning no delay; a null object leaves after at 0, so this
     * returns true.
     */
    public boolean hasDelay() {
        return this.after >= 0;
    }

    public int getAfter() {
        return this.after;
    }

    /**
     * Only "to" equal to 1 makes the button non-closeable.
     */
    public boolean isCloseable() {
        return this.to != 1;
    }

    public ButtonPosition getPosition() { return this.position; }
    public String getImage() { return this.image; }
    public ButtonType getType() { return this.type; }
    public String getColor() { return this.buttonColor; }

    public enum ButtonType {
        UNDEFINED,
        TYPE1,
        TYPE2,
    }

    public enum ButtonPosition {
        UNDEFINED,
        RIGHT_BOTTOM,
        LEFT_BOTTOM,
        LEFT_TOP,
        RIGHT_TOP,
    }
}
