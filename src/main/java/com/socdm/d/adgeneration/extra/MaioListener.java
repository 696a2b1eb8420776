package com.socdm.d.adgeneration.extra;

import jp.obvanex.sdk.android.MaioAdsListenerInterface;

/** The events of the Maio bridge's ads: those of jp.obvanex's MaioAds. */
public interface MaioListener extends MaioAdsListenerInterface {
}
