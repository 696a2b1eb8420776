/*
 * Selects one reward-ad network adapter and relays its events to the listener inherited from
 * ADGNativeInterfaceChild. The adapter's class name comes from the "className" field of the JSON
 * in param and is loaded by reflection. The chosen adapter is given the ad id, context, param and
 * test flag. The mediation field is the shared state: checkOSVersion and loadProcess both refresh
 * it through createMediation, startProcess and stopProcess delegate to it, and errorProcess and
 * finishProcess drop it so the next call builds a fresh adapter.
 */
package com.socdm.d.adgeneration.mediation.reward;

import android.annotation.TargetApi;
import android.os.Build;

import com.socdm.d.adgeneration.mediation.ADGNativeInterfaceChild;
import com.socdm.d.adgeneration.utils.JsonUtils;

import java.util.Map;

public class ADGReward extends ADGNativeInterfaceChild {

    private ADGRewardMediation mediation;

    /**
     * Sets the inherited isRewardAd flag so the parent treats this child as a reward ad.
     */
    public ADGReward(){
        super();
        this.isRewardAd = true;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private ADGRewardMediation createMediation() {
        ADGRewardMediation mediation = null;
        String className = JsonUtils.fromJson(param).optString("className");
        if(className != null && className != ""){
            if(this.mediation != null && this.mediation.getClass().getName().equals((className))) {
                mediation = this.mediation;
            } else {
                try {
                    mediation = (ADGRewardMediation) Class.forName(className).newInstance();
                }
                catch (InstantiationException | IllegalAccessException | ClassNotFoundException | ClassCastException exception) {
                    exception.printStackTrace();
                }
            }
        }
        return mediation;
    }

    public boolean checkOSVersion(){
        this.mediation = this.createMediation();
        // With no adapter, the result falls back to a plain API-level check of GINGERBREAD_MR1 or
        // newer.
        return (this.mediation != null) ? this.mediation.checkOSVersion() : (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1);
    }

    public void errorProcess(Exception e) {
        this.mediation = null;
    }

    public void finishProcess() {
        this.mediation = null;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public boolean loadProcess() {
        try {
            mediation = this.createMediation();
            if(mediation != null){
                mediation.setAdId(adId);
                mediation.setCt(context);
                mediation.setParam(param);
                mediation.setEnableTestMode(enableTestMode);
                // Each callback null-checks listener because stopProcess clears it while the
                // adapter may still fire events.
                mediation.setListener(new ADGRewardListener() {
                    public void onCloseInterstitial() {
                        if (listener != null) listener.onCloseInterstitial();
                    }
                    @Override
                    public void onCompleteRewardAd(Map params) {
                        if (listener != null) {
                            // A completed reward fires onCompleteMovieAd first, then
                            // onCompleteRewardAd with the adapter's parameter map.
                            listener.onCompleteMovieAd();
                            listener.onCompleteRewardAd(params);
                        };
                    }
                    public void onFailedToReceiveAd() {
                        if (listener != null) listener.onFailedToReceiveAd();
                    }
                    public void onReceiveAd() {
                        if (listener != null) listener.onReceiveAd();
                    }
                    @Override
                    public void onShowInterstitial() {
                        if (listener != null) listener.onShowInterstitial();
                    }
                    @Override
                    public void onShowRewardAd() {
                        if (listener != null) listener.onShowRewardAd();
                    }
                });
                return mediation.loadProcess();
            }
        }
        catch(NoClassDefFoundError e){
            e.printStackTrace();
        }
        return false;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void startProcess() {
        if(mediation != null) mediation.startProcess();
    }

    public void stopProcess() {
        if(mediation != null) mediation.stopProcess();
        // Clearing the listener after stopping makes any later adapter callback a no-op through
        // the null checks above.
        this.listener = null;
    }
}
