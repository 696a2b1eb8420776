/*
 * Holds the parsed media configuration: the source text, which slots may deliver which ad formats,
 * whether sound is enabled, and optional web-view media IDs and third-party measurement settings.
 * The fields are package-visible and are filled in by whoever builds the object. toString prints
 * every field, including the nested slot and feature objects.
 */
package com.elvovia.ad;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.List;

final class MediaConfig {

    @NonNull String jsonString;

    /**
     * Each entry pairs a slot ID with the ad formats it accepts.
     */
    @NonNull List<DeliverableSlot> deliverableSlots;

    @NonNull Boolean soundEnabled;

    /**
     * May be null, as may thirdPartyMediaFeature; readers must check before use.
     */
    @Nullable
    List<Integer> webViewMediaIds;

    @Nullable ThirdPartyMediaFeature thirdPartyMediaFeature;

    @Override public String toString() {
        return "MediaConfig{" +
                "jsonString='" + jsonString + '\'' +
                ", deliverableSlots=" + deliverableSlots +
                ", soundEnabled=" + soundEnabled +
                ", webViewMediaIds=" + webViewMediaIds +
                ", thirdPartyMediaFeature=" + thirdPartyMediaFeature +
                '}';
    }

    final static class DeliverableSlot {
        @NonNull
        String slotId;

        @NonNull
        List<FiveAdFormat> adFormats;

        /**
         * Defaults to 0.0, so the field is non-null even when nothing assigns it.
         */
        @NonNull
        Double notDeliverablePossibility = 0.0;

        @Override public String toString() {
            return "DeliverableSlot{" +
                    "slotId='" + slotId + '\'' +
                    ", adFormats=" + adFormats +
                    ", notDeliverablePossibility=" + notDeliverablePossibility +
                    '}';
        }
    }

    final static class ThirdPartyMediaFeature {
        /**
         * May be null even when the enclosing feature object exists.
         */
        @Nullable MoatMediaConfig moatMediaConfig;

        @Override
        public String toString() {
            return "ThirdPartyMediaFeature{" +
                "moatMediaConfig=" + moatMediaConfig +
                '}';
        }
    };

    final static class MoatMediaConfig {
        @NonNull Boolean enabled;

        @Override
        public String toString() {
            return "MoatMediaConfig{" +
                "enabled=" + enabled +
                '}';
        }
    };
}
