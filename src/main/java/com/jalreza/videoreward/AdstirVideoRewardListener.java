package com.jalreza.videoreward;

import com.jalreza.interstitial.AdstirInterstitialListener;

/**
 * Each callback receives the spotNo of the AdstirVideoReward instance that raised it. When no
 * listener is set, callbacks are skipped.
 */
public interface AdstirVideoRewardListener extends AdstirInterstitialListener{
    /**
    *
    * このコールバックは再生完了後に呼ばれます。
    * @param spotNo AdstirVideoReward.init(Activity, MediaId, spotnos)でセットしたspotNoのいずれか
    */
   @Override
   abstract void onFinished(int spotNo);

   /**
    *
    * このコールバックは特典付与後に呼ばれます。
    * @param spotNo AdstirVideoReward.init(Activity, MediaId, spotnos)でセットしたspotNoのいずれか
    */
   abstract void onReward(int spotNo);

   /**
    *
    *
    * このコールバックは特典付与をせずにキャンセルが押された時に呼ばれます。
    * @param spotNo AdstirVideoReward.init(Activity, MediaId, spotnos)でセットしたspotNoのいずれか
    */
   abstract void onRewardCanceled(int spotNo);
}
