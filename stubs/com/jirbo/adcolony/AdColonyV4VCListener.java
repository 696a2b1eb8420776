/* Stand-in for the AdColony SDK (not to be had here): only what ADG's AdColonyMediation calls. */
package com.jirbo.adcolony;

public interface AdColonyV4VCListener {
    void onAdColonyV4VCReward(AdColonyV4VCReward reward);
}
