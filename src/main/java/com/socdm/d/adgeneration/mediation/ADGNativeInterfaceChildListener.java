package com.socdm.d.adgeneration.mediation;

import java.util.Map;

/** What a child adapter reports to the ADG core; each event does nothing unless the core takes it. */
public abstract class ADGNativeInterfaceChildListener {
    public void onReceiveAd() {
    }

    public void onReceiveAd(Object ad) {
    }

    public void onReceiveAd(Object[] ads) {
    }

    public void onFailedToReceiveAd() {
    }

    public void onClickAd() {
    }

    public void onCompleteMovieAd() {
    }

    public void onReplayMovieAd() {
    }

    public void onShowInterstitial() {
    }

    public void onCloseInterstitial() {
    }

    public void onShowRewardAd() {
    }

    public void onCompleteRewardAd(Map params) {
    }
}
