/* Stand-in for the Vungle SDK (not to be had here): only what com.jalreza's Vungle adapter calls. */
package com.vungle.publisher;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * init succeeds at once for the placements it names; loadAd makes such a placement playable at once; playAd plays
 * it through at once on the main thread and reports to the event listeners.
 */
public class VunglePub {
    private static final VunglePub instance = new VunglePub();

    private final Set<String> placements = new HashSet<>();
    private final Set<String> playable = Collections.synchronizedSet(new HashSet<>());
    private final List<VungleAdEventListener> listeners = new CopyOnWriteArrayList<>();

    public static VunglePub getInstance() {
        return instance;
    }

    public void init(Activity activity, String appId, String[] placementIds, final VungleInitListener listener) {
        final boolean ok = appId != null && placementIds != null;
        if (ok) placements.addAll(Arrays.asList(placementIds));
        new Handler(Looper.getMainLooper()).post(() -> {
            if (ok) listener.onSuccess();
            else listener.onFailure(new IllegalArgumentException("no app id or placements"));
        });
    }

    public void loadAd(final String placement) {
        if (placements.contains(placement) && playable.add(placement)) {
            new Handler(Looper.getMainLooper()).post(() -> {
                for (VungleAdEventListener l : listeners) l.onAdAvailabilityUpdate(placement, true);
            });
        }
    }

    public boolean isAdPlayable(String placement) {
        return playable.contains(placement);
    }

    public void clearAndSetEventListeners(VungleAdEventListener... eventListeners) {
        listeners.clear();
        listeners.addAll(Arrays.asList(eventListeners));
    }

    public void clearEventListeners() {
        listeners.clear();
    }

    /**
     * The AdConfig is ignored in this stub; the Vungle SDK applies its settings, such as the back
     * button, to the played ad.
     */
    public void playAd(final String placement, AdConfig config) {
        final boolean ok = playable.remove(placement);
        new Handler(Looper.getMainLooper()).post(() -> {
            for (VungleAdEventListener l : listeners) {
                if (!ok) {
                    l.onUnableToPlayAd(placement, "no ad is playable for " + placement);
                    continue;
                }
                l.onAdStart(placement);
                l.onAdAvailabilityUpdate(placement, false);
                l.onAdEnd(placement, true, false);
            }
        });
    }

    /**
     * Empty in this stub, unlike the Vungle SDK's lifecycle calls.
     */
    public void onPause() {
    }

    public void onResume() {
    }
}
