/*
 * Wraps an app listener so ad events are forwarded while failures are counted, and repeated
 * failures are reported as EXCEED_LIMIT. The failure limit is read once from the wrapped listener
 * at construction. Every failure increments the counter and every successful receive resets it.
 * Events reach the wrapped listener only when one exists, but failures are counted either way.
 */
package com.socdm.d.adgeneration;

import com.socdm.d.adgeneration.utils.LimitCounter;

class InADGListener extends ADGListener {
    private ADGListener listener;
    private LimitCounter limitCounter;

    InADGListener(ADGListener l) {
        // A null listener gives a limit of 0.
        int limit = (l == null) ? 0 : l.getFailedLimit();
        listener = l;
        limitCounter = new LimitCounter(limit);
    }

    public void onClickAd() {
        if (listener != null) {
            listener.onClickAd();
            // A click is also reported to the wrapped listener as opening a URL.
            listener.onOpenUrl();
        }
    }

    public void onCompleteRewardAd() {
        if (listener != null) {
            listener.onCompleteRewardAd();
        }
    }

    public void onFailedToReceiveAd(ADGConsts.ADGErrorCode errorCode) {
        limitCounter.count();
        if (listener != null) {
            // Once the counter reports its limit, the incoming code is replaced, so the switch
            // below falls through to the generic onFailedToReceiveAd.
            if (limitCounter.isLimit()) {
                errorCode = ADGConsts.ADGErrorCode.EXCEED_LIMIT;
            }
            listener.onFailedToReceiveAd(errorCode);

            // 個別コールバックにも通知
            switch (errorCode) {
                case RECEIVED_FILLER:
                    listener.onReceiveFiller();
                    break;
                case NEED_CONNECTION:
                    listener.onNeedConnection();
                    break;
                default:
                    listener.onFailedToReceiveAd();
                    break;
            }
        }
    }

    /**
     * Counts a failure, then either reports EXCEED_LIMIT or runs func; with no listener, func runs
     * even past the limit.
     */
    public void onFailedToReceiveAdIfNotExceedLimitCallback(ListenerCallback func) {
        limitCounter.count();

        if (listener != null && limitCounter.isLimit()) {
            // 限界を越えたエラーを通知
            listener.onFailedToReceiveAd(ADGConsts.ADGErrorCode.EXCEED_LIMIT);
        } else {
            // それ以外はコールバックを実行
            func.invoke();
        }
    }

    public void onReceiveAd() {
        // Each receive resets the count, so only failures since the last success count toward the
        // limit.
        limitCounter.reset();
        if (listener != null) {
            listener.onReceiveAd();
        }
    }

    public void onReceiveAd(Object obj) {
        limitCounter.reset();
        if (listener != null) {
            listener.onReceiveAd(obj);
        }
    }

    public void onReceiveAd(Object[] objs) {
        limitCounter.reset();
        if (listener != null) {
            listener.onReceiveAd(objs);
        }
    }

    public interface ListenerCallback {
        void invoke();
    }
}
