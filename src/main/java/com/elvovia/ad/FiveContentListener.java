package com.elvovia.ad;

/**
 * A listener for {@link FiveContentInterface}.
 */
public interface FiveContentListener {
    /**
     * This callback is invoked when the content is clicked.
     */
    void onFiveContentClick(FiveContentInterface content);
    /**
     * This callback is invoked when the content is closed.
     */
    void onFiveContentClose(FiveContentInterface content);
    /**
     * This callback is invoked when an error happens. An error parameter is passed as <code>error</code>.
     */
    void onFiveContentError(FiveContentInterface content, FiveAdListener.ErrorCode error);
    /**
     * This callback is invoked when the content has been loaded.
     */
    void onFiveContentLoad(FiveContentInterface content);
    /**
     * This callback is invoked when the playback is paused.
     */
    void onFiveContentPause(FiveContentInterface content);
    /**
     * This callback is invoked when the content is ready.
     */
    void onFiveContentReady(FiveContentInterface content);
    /**
     * This callback is invoked when the content recovers from a stall.
     */
    void onFiveContentRecovered(FiveContentInterface content);
    /**
     * This callback is invoked when the content is replayed.
     */
    void onFiveContentReplay(FiveContentInterface content);
    /**
     * This callback is invoked when the playback is resumed.
     */
    void onFiveContentResume(FiveContentInterface content);
    /**
     * This callback is invoked when the content stalls.
     */
    void onFiveContentStalled(FiveContentInterface content);
    /**
     * This callback is invoked when the playback is started.
     */
    void onFiveContentStart(FiveContentInterface content);
    /**
     * This callback is invoked when the playback reaches the end.
     */
    void onFiveContentViewThrough(FiveContentInterface content);
}
