package jp.obvanex.sdk.android;

/**
 * Playback controls that the ad page drives through {@link AdWebView}.
 */
interface VideoController {
    void start();

    void pause();

    void replay();

    void close();

    void openUrl(String url);
}
