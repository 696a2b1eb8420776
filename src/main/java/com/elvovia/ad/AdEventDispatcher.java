/*
 * Holds an optional ad interface and listener pair, an optional content pair, and a Handler on the
 * main looper. Callbacks go through that Handler, so listeners run on the main thread whichever
 * thread posts them. Each pair is notified only when both its members are non-null.
 */
package com.elvovia.ad;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * SDKからユーザーに向けて呼ぶメソッドデータを格納する
 */
final class AdEventDispatcher {

    /**
     * 動画広告インタフェース
     */
    @Nullable
    FiveAdInterface adInterface = null;

    /**
     * 動画広告イベントリスナ
     */
    @Nullable
    FiveAdListener adListener = null;

    /**
     * ビデオインタフェース
     */
    @Nullable
    FiveContentInterface contentInterface = null;

    /**
     * 動画イベントリスナ
     */
    @Nullable
    FiveContentListener contentListener = null;

    /**
     * for calling callbacks
     */
    @NonNull
    Handler handler = new Handler(Looper.getMainLooper());

    /**
     * for constructing AdEventDispatcher within this class
     */
    private AdEventDispatcher() {
    }

    /**
     * Sets only the ad pair; the content fields stay null unless assigned directly, so content
     * callbacks are skipped.
     */
    public AdEventDispatcher(FiveAdInterface adInterface, FiveAdListener adListener) {
        this();
        this.adInterface = adInterface;
        this.adListener = adListener;
    }

    /**
     * クリック時にコールされる
     */
    final void postAdClick() {
        // The fields are read when the runnable runs, not when it is posted, so changes made in
        // between take effect.
        handler.post(new Runnable() {
            @Override
            public final void run() {
                if (adInterface != null && adListener != null) {
                    adListener.onFiveAdClick(adInterface);
                }
                if (contentInterface != null && contentListener != null) {
                    contentListener.onFiveContentClick(contentInterface);
                }
            }
        });
    }
}
