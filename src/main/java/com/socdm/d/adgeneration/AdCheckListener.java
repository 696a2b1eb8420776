/*
 * Two callbacks, isAd and noAd, which ADGCheckListener forwards with the ADG.
 */
package com.socdm.d.adgeneration;

import java.util.EventListener;

interface AdCheckListener extends EventListener {
  void isAd();

  void noAd();
}
