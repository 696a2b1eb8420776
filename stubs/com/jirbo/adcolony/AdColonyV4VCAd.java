/* Stand-in for the AdColony SDK (not to be had here): only what ADG's AdColonyMediation calls. */
package com.jirbo.adcolony;

/** A rewarded video of the V4VC zone: show plays it through at once, rewarding the user. */
public class AdColonyV4VCAd {
    private AdColonyAdListener listener;

    public AdColonyV4VCAd() {
    }

    public AdColonyV4VCAd withListener(AdColonyAdListener listener) {
        this.listener = listener;
        return this;
    }

    public void show() {
        final String zoneId = AdColony.v4vcZone();
        if (zoneId == null) {
            return;
        }
        AdColony.handler.post(() -> {
            listener.onAdColonyAdStarted(this);
            AdColonyV4VCReward reward = new AdColonyV4VCReward(true, zoneId);
            for (AdColonyV4VCListener rewardListener : AdColony.rewardListeners) {
                rewardListener.onAdColonyV4VCReward(reward);
            }
            listener.onAdColonyAdAttemptFinished(this);
        });
    }
}
