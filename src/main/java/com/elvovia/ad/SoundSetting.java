/*
 * Holds a sound-state setting and round-trips it through a line-based "key:value" text: toString
 * writes "soundEnabled:<state>\n", and parse reads that form back, e.g.
 * "soundEnabled:UNSPECIFIED\n".
 */
package com.elvovia.ad;

import android.support.annotation.NonNull;
import com.elvovia.ad.Ad.SoundState;

final class SoundSetting {
    SoundState soundSetting = SoundState.UNSPECIFIED;

    @NonNull
    static SoundSetting parse(String settingsString) {
        SoundSetting setting = new SoundSetting();
        String[] lines = settingsString.split("\n");
        for (String line : lines) {
            String[] keyValue = line.split(":");
            if (keyValue.length == 2) {
                String key = keyValue[0];
                String value = keyValue[1];
                if (key.equals("soundEnabled")) {
                    try {
                        setting.soundSetting = SoundState.valueOf(value);
                    } catch (Throwable e) {
                        // Ignore
                    }
                }
            }
        }
        return setting;
    }

    @Override
    public final String toString() {
        return "soundEnabled:" + soundSetting.toString() + "\n";
    }
}
