/* Stand-in for the AppVador SDK (not to be had here): only what ADG's AppVador adapters call. */
package com.appvador.ads;

public interface AdListener {
    void onReadyToPlayAd();

    void onPlayingAd();

    void onFailedToPlayAd(ErrorCode error);

    void onCompletionAd();

    void onClickAd();

    void onUnmuteAd();

    void onMuteAd();

    void onCloseAd();

    void onReplayAd();
}
