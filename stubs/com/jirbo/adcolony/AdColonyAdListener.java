/* Stand-in for the AdColony SDK (not to be had here): only what ADG's AdColonyMediation calls. */
package com.jirbo.adcolony;

public interface AdColonyAdListener {
    void onAdColonyAdStarted(AdColonyV4VCAd ad);

    void onAdColonyAdAttemptFinished(AdColonyV4VCAd ad);
}
