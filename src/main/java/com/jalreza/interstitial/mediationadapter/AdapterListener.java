/*
 * Events an adapter reports through AdapterBase's protected helpers; onLoad, onFailed and
 * onStartFailed carry the spot index that was passed to fetch.
 */
package com.jalreza.interstitial.mediationadapter;

import com.jalreza.videoreward.AdstirVideoRewardResult;

public interface AdapterListener {
    public void onLoad(int videoSpIndex);
    public void onFailed(int videoSpIndex);
    public void onStart();
    public void onStartFailed(int videoSpIndex);
    public void onClicked();
    public void onFinished(AdstirVideoRewardResult result);
    public void onClose();
    public void onReward();
    public void onRewardCanceled();
}
