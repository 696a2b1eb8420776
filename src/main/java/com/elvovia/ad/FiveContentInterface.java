package com.elvovia.ad;

/**
 * An interface with methods to control a content view.
 */
public interface FiveContentInterface {
    /**
     * Enables or disables sound.
     * @param enabled
     */
    void enableSound(boolean enabled);
    /**
     * Returns the content ID.
     */
    String getContentId();
    /**
     * Returns the listener of the content view.
     */
    FiveContentListener getListener();
    /**
     * Returns an internal state of the view
     */
    FiveAdState getState();
    /**
     * Returns true if sound is enabled.
     */
    boolean isSoundEnabled();
    /**
     * Starts loading the content asynchronously.
     */
    void loadContentAsync();
    /**
     * Sets a listener which receives events from {@link FiveContentInterface}.
     * @param listener
     */
    void setListener(FiveContentListener listener);
}
