/*
 * Declares the network side of the ad code: initialize and release, event requests with ad,
 * format, slot, tap, mute, position and playback details plus optional parameters, beacon sends,
 * and error reports with an optional slot and message.
 */
package com.elvovia.ad;

import android.content.Context;
import android.support.annotation.Nullable;

import java.util.Map;

interface RequestSender {
    public interface ContentFetchListener {
        void onContentSuccess(String responseString);
        void onContentResourceSuccess(String responseString);
        void onError(FiveAdListener.ErrorCode errorCode);
    }

    void release();

    void initialize(Context context);

    void sendRequest(
            Ad ad,
            FiveAdFormat format,
            String slotId,
            long tapLocationX,
            boolean isMuted,
            int position,
            AdEventType inEventType,
            PlaybackMode viewCount,
            @Nullable final Map<String, String> params);

    void sendBeacon(String original);

    void reportError(@Nullable String slotID, FiveAdListener.ErrorCode code, @Nullable String message);
}
