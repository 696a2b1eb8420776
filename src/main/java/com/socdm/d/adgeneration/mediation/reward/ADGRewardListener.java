/*
 * Listener base whose callbacks are all empty defaults, so subclasses override only the events
 * they care about.
 */
package com.socdm.d.adgeneration.mediation.reward;

import java.util.Map;

public abstract class ADGRewardListener {
    public void onCloseInterstitial(){}
    public void onCompleteRewardAd(Map params){}
    public void onFailedToReceiveAd(){}
    public void onReceiveAd(){}
    public void onShowInterstitial(){}
    public void onShowRewardAd(){}
}
