/*
 * Presents up to two orientation-specific interstitials as one ad. The constructor creates an
 * AdDisplayController for each interstitial format enabled in the shared config; loadAd loads
 * both, and show displays the one that matches the current device orientation. getState merges the
 * two states by a fixed priority. Each controller's events reach a FormatListener, which forwards
 * them to the single app listener with this wrapper as the source, and holds back early load and
 * error events so that, when both formats exist, the app gets one load notice.
 */
package com.elvovia.ad;

import android.app.Activity;
import android.support.annotation.Nullable;

import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import static com.elvovia.ad.Orientation.LANDSCAPE;
import static com.elvovia.ad.Orientation.PORTRAIT;

public class FiveAdInterstitial implements FiveAdInterface {
    private static final String TAG = FiveAdInterstitial.class.toString();

    private final String slotId;
    @Nullable private final AdDisplayController landscapeAd;
    @Nullable private final AdDisplayController portraitAd;
    private final DeviceInfo deviceInfo;
    /**
     * Set once the first load notice is forwarded and never cleared here, so later load events are
     * dropped.
     */
    private boolean loadNotified = false;

    private AtomicReference<FiveAdListener> listenerRef = new AtomicReference<FiveAdListener>(null);
    /**
     * Counts every error raised while both ads exist and no load notice has been sent, including
     * errors that are held back.
     */
    private int errorCount = 0;

    /**
     * @param activity アクティビティーのコンテキスト
     * @param slot_id スロットID
     */
    public FiveAdInterstitial(Activity activity, String slot_id) {
        this(activity, slot_id, AdSdk.getInstance().components);
    }

    private FiveAdInterstitial(Activity activity, String slot_id, AdComponents components) {
        this.slotId = slot_id;
        this.deviceInfo = components.deviceInfo;
        // A format that is missing from the config leaves its controller null; with neither format
        // enabled, getState and getAdParameter return null and show and isSoundEnabled return
        // false.
        Set<FiveAdFormat> formats = components.config.formats;
        if (formats.contains(FiveAdFormat.INTERSTITIAL_LANDSCAPE)) {
            this.landscapeAd = new AdDisplayController(FiveAdFormat.INTERSTITIAL_LANDSCAPE,
                    activity, slot_id, components);
            // Each controller gets its own FormatListener, which records which format raised an
            // event.
            this.landscapeAd.setListener(new FormatListener(FiveAdFormat.INTERSTITIAL_LANDSCAPE));
        } else {
            this.landscapeAd = null;
        }
        if (formats.contains(FiveAdFormat.INTERSTITIAL_PORTRAIT)) {
            this.portraitAd = new AdDisplayController(FiveAdFormat.INTERSTITIAL_PORTRAIT,
                    activity, slot_id, components);
            this.portraitAd.setListener(new FormatListener(FiveAdFormat.INTERSTITIAL_PORTRAIT));
        } else {
            this.portraitAd = null;
        }
    }

    @Override
    public void enableSound(boolean enable) {
        if (this.landscapeAd != null) {
            this.landscapeAd.enableSound(enable);
        }
        if (this.portraitAd != null) {
            this.portraitAd.enableSound(enable);
        }
    }

    /**
     * 2つの広告を{@link FiveAdConfig}に両方登録した場合は、表示中または表示済みの広告のパラメータを返します(横向きを優先)。
     */
    @Override
    @Nullable
    public String getAdParameter() {
        String result = null;
        // With both ads, landscape wins if it is showing or closed, then portrait if it is;
        // otherwise null is returned. With only one ad, its parameter is returned whatever its
        // state.
        if (this.portraitAd != null && this.landscapeAd != null) {
            FiveAdState lState = this.landscapeAd.getState();
            FiveAdState pState = this.portraitAd.getState();
            if (lState == FiveAdState.SHOWING || lState == FiveAdState.CLOSED) {
                result = this.landscapeAd.getAdParameter();
            } else if (pState == FiveAdState.SHOWING || pState == FiveAdState.CLOSED) {
                result = this.portraitAd.getAdParameter();
            }
        } else if (this.landscapeAd != null) {
            result = this.landscapeAd.getAdParameter();
        } else if (this.portraitAd != null) {
            result = this.portraitAd.getAdParameter();
        }
        return result;
    }

    @Override
    @Nullable
    public FiveAdListener getListener() {
        return listenerRef.get();
    }

    @Override
    public String getSlotId() {
        return this.slotId;
    }

    /**
     * 2つの広告を{@link FiveAdConfig}に両方登録すると次の優先順でステータスをマージします。
     * <ul>
     *     <li>どちらかが{@link FiveAdState#NOT_LOADED}なら{@link FiveAdState#NOT_LOADED}.</li>
     *     <li>どちらかが{@link FiveAdState#LOADING}なら{@link FiveAdState#LOADING}.</li>
     *     <li>どちらかが{@link FiveAdState#SHOWING}なら{@link FiveAdState#SHOWING}.</li>
     *     <li>どちらかが{@link FiveAdState#CLOSED}なら{@link FiveAdState#CLOSED}.</li>
     *     <li>どちらかが{@link FiveAdState#ERROR}なら{@link FiveAdState#ERROR}.</li>
     *     <li>それ以外は{@link FiveAdState#LOADED}.</li>
     * </ul>
     */
    @Override
    public FiveAdState getState() {
        FiveAdState result = null;
        FiveAdState lState = null;
        // With no ad configured the result is null, and with one ad that ad's state is returned.
        // With both, the first matching rule wins: landscape LOADED and portrait ERROR gives
        // ERROR, while landscape SHOWING and portrait LOADING gives LOADING.
        if (this.landscapeAd != null) {
            lState = this.landscapeAd.getState();
            result = lState;
        }
        FiveAdState pState = null;
        if (this.portraitAd != null) {
            pState = this.portraitAd.getState();
        }
        if (result == null) {
            result = pState;
        } else if (pState != null) {
            if (lState == FiveAdState.NOT_LOADED || pState == FiveAdState.NOT_LOADED) {
                result = FiveAdState.NOT_LOADED;
            } else if (lState == FiveAdState.LOADING || pState == FiveAdState.LOADING) {
                result = FiveAdState.LOADING;
            } else if (lState == FiveAdState.SHOWING || pState == FiveAdState.SHOWING) {
                result = FiveAdState.SHOWING;
            } else if (lState == FiveAdState.CLOSED || pState == FiveAdState.CLOSED) {
                result = FiveAdState.CLOSED;
            } else if (lState == FiveAdState.ERROR || pState == FiveAdState.ERROR) {
                result = FiveAdState.ERROR;
            } else {
                result = FiveAdState.LOADED;
            }
        }
        return result;
    }

    @Override
    public boolean isSoundEnabled() {
        // Reports the landscape controller's setting when it exists, falls back to portrait, and
        // returns false when there is neither.
        if (this.landscapeAd != null) {
            return this.landscapeAd.isSoundEnabled();
        }
        if (this.portraitAd != null) {
            return this.portraitAd.isSoundEnabled();
        }
        return false;
    }

    @Override
    public void loadAd() {
        if (this.landscapeAd != null) {
            this.landscapeAd.loadAd();
        }
        if (this.portraitAd != null) {
            this.portraitAd.loadAd();
        }
    }

    @Override
    public void setListener(FiveAdListener listener) {
        // FormatListener reads the reference at each event, so a new listener applies to every
        // event raised after this call.
        listenerRef.set(listener);
    }

    /**
     * 端末の向きに合った広告を表示する。
     * 表示できなかった場合はfalseを返す。
     */
    public boolean show() {
        boolean result = true;
        // There is no fallback to the other orientation: a missing controller, a refused show or
        // any other orientation value returns false.
        switch (this.deviceInfo.getOrientation()) {
            case LANDSCAPE:
                if (this.landscapeAd == null || !this.landscapeAd.show()) {
                    result = false;
                }
                break;
            case PORTRAIT:
                if (this.portraitAd == null || !this.portraitAd.show()) {
                    result = false;
                }
                break;
            default:
                result = false;
        }
        return result;
    }

    private final class FormatListener implements FiveAdListener {
        private final FiveAdFormat format;

        FormatListener(FiveAdFormat format) {
            this.format = format;
        }

        /**
         * Each callback ignores the controller passed in and reports the wrapper instead; when no
         * listener is set, the event is dropped.
         */
        @Override
        public final void onFiveAdClick(FiveAdInterface ad) {
            FiveAdListener listener = listenerRef.get();
            if (listener != null) {
                listener.onFiveAdClick(FiveAdInterstitial.this);
            }
        }

        @Override
        public final void onFiveAdClose(FiveAdInterface ad) {
            FiveAdListener listener = listenerRef.get();
            if (listener != null) {
                listener.onFiveAdClose(FiveAdInterstitial.this);
            }
        }

        @Override
        public final void onFiveAdError(FiveAdInterface ad, ErrorCode errorCode) {
            FiveAdListener listener = listenerRef.get();
            if (listener != null) {
                boolean enabled = true;
                FiveAdFormat forLoading = this.format;
                // 両方の広告がありロード通知前の場合、もう一方がロード中ならエラーを通知せず、
                // そうでなければエラーは2回に1回だけ通知する
                if (landscapeAd != null && portraitAd != null && !loadNotified) {
                    FiveAdState lState = landscapeAd.getState();
                    FiveAdState pState = portraitAd.getState();
                    errorCount++;
                    if (forLoading == FiveAdFormat.INTERSTITIAL_LANDSCAPE &&
                            (pState == FiveAdState.NOT_LOADED || pState == FiveAdState.LOADING)) {
                        enabled = false;
                    } else if (forLoading == FiveAdFormat.INTERSTITIAL_PORTRAIT &&
                            (lState == FiveAdState.NOT_LOADED || lState == FiveAdState.LOADING)) {
                        enabled = false;
                    } else {
                        enabled = errorCount % 2 == 0;
                    }
                }
                if (enabled) {
                    listener.onFiveAdError(FiveAdInterstitial.this, errorCode);
                }
            }
        }

        @Override
        public final void onFiveAdLoad(FiveAdInterface ad) {
            FiveAdListener listener = listenerRef.get();
            if (listener != null) {
                // The merged state is LOADED or ERROR only when neither ad is still NOT_LOADED or
                // LOADING. With both ads, the first ad to finish is held back and the second one's
                // finish sends the single notice.
                FiveAdState state = getState();
                if ((state == FiveAdState.LOADED || state == FiveAdState.ERROR) && !loadNotified) {
                    loadNotified = true;
                    listener.onFiveAdLoad(FiveAdInterstitial.this);
                }
            }
        }

        @Override
        public final void onFiveAdPause(FiveAdInterface ad) {
            FiveAdListener listener = listenerRef.get();
            if (listener != null) {
                listener.onFiveAdPause(FiveAdInterstitial.this);
            }
        }

        @Override
        public final void onFiveAdReplay(FiveAdInterface ad) {
            FiveAdListener listener = listenerRef.get();
            if (listener != null) {
                listener.onFiveAdReplay(FiveAdInterstitial.this);
            }
        }

        @Override
        public final void onFiveAdResume(FiveAdInterface ad) {
            FiveAdListener listener = listenerRef.get();
            if (listener != null) {
                listener.onFiveAdResume(FiveAdInterstitial.this);
            }
        }

        @Override
        public final void onFiveAdStart(FiveAdInterface ad) {
            FiveAdListener listener = listenerRef.get();
            if (listener != null) {
                listener.onFiveAdStart(FiveAdInterstitial.this);
            }
        }

        @Override
        public final void onFiveAdViewThrough(FiveAdInterface ad) {
            FiveAdListener listener = listenerRef.get();
            if (listener != null) {
                listener.onFiveAdViewThrough(FiveAdInterstitial.this);
            }
        }
    }
}
