/*
 * Names of playback tracking events; parse maps the JSON track keys onto these.
 */
package com.jalreza.videoincentive;

public enum MediaTrackEvent {
    START, MUTED, UNMUTED, COMPLETED, PAUSE, RESUME, FIRST_QUARTILE, MID_POINT, THIRD_QUARTILE, CREATIVE_VIEW, PROGRESS
}
