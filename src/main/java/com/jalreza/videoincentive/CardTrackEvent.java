/*
 * Names of tracking events for the companion card, view and click.
 */
package com.jalreza.videoincentive;

public enum CardTrackEvent {
    CREATIVE_VIEW, CLICK
}
