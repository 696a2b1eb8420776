package com.socdm.d.adgeneration.extra;

import jp.obvanex.sdk.android.FailNotificationReason;

/** The events of the Maio bridge's ads: those of jp.obvanex's MaioAdsListener. */
public interface MaioListener {
    void onInitialized();

    void onChangedCanShow(String zoneId, boolean newValue);

    void onOpenAd(String zoneId);

    void onStartedAd(String zoneId);

    void onFinishedAd(int playtime, boolean skipped, int duration, String zoneId);

    void onClickedAd(String zoneId);

    void onClosedAd(String zoneId);

    void onFailed(FailNotificationReason reason, String zoneId);
}
