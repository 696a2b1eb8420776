/*
 * Forwards the no-argument isAd and noAd callbacks to abstract overloads taking the ADG, held
 * through a weak reference; once that ADG is collected, both callbacks do nothing.
 */
package com.socdm.d.adgeneration;

import java.lang.ref.WeakReference;

abstract class ADGCheckListener implements AdCheckListener {
  private WeakReference adRef;

  ADGCheckListener(final ADG ad) {
    adRef = new WeakReference(ad);
  }

  @Override
  public void isAd() {
    final ADG ad = (ADG) adRef.get();
    if (ad != null) {
      isAd(ad);
    }
  }

  @Override
  public void noAd() {
    final ADG ad = (ADG) adRef.get();
    if (ad != null) {
      noAd(ad);
    }
  }

  public abstract void isAd(final ADG ad);

  public abstract void noAd(final ADG ad);
}
