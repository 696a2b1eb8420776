package com.veltanex.Listener;

/**
 * Playback lifecycle callbacks for a zone's video ad, each given the zone id. The finish callback
 * also reports whether the video was skipped.
 */
public interface VeltaNexAdListener {

    /**
     * Called when the video starts
     */
    public void onVeltaNexVideoStart(String zoneId);

    /**
     *  Called when the video is finished
     */
    public void onVeltaNexVideoFinish(String zoneId, boolean skipped);

    /**
     *  Called when the video is closed
     */
    public void onVeltaNexVideoClose(String zoneId);

    /**
     *  Called when the video is being skipped
     */
    public void onVeltaNexVideoSkip(String zoneId);

    /**
     *  Called when the video is being paused
     */
    public void onVeltaNexVideoPause(String zoneId);

    /**
     *  Called when the video has been resumed
     */
    public void onVeltaNexVideoResume(String zoneId);
}
