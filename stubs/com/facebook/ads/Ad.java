/* Stand-in for the Audience Network SDK (not to be had here): only what ADG's AudienceNetwork adapters call. */
package com.facebook.ads;

/** What the listeners are given: the ad that reports. */
public interface Ad {
}
