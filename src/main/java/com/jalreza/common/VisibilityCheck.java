package com.jalreza.common;

import android.app.Activity;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Watches how much of a view is on screen: before the activity's window draws, at most every
 * THROTTLE_MILLIS, it reports the visible fraction of the view (0.0 to 1.0). The view is held
 * weakly, since nobody unregisters it.
 */
public class VisibilityCheck {
    private static final long THROTTLE_MILLIS = 100;

    public interface VisibilityTrackerListener {
        void getVisibleArea(double per);
    }

    private final WeakReference<Activity> activity;
    private WeakReference<View> view;
    private int minPercent;
    private VisibilityTrackerListener listener;
    private long lastCheck;
    private final Rect rect = new Rect();

    private final ViewTreeObserver.OnPreDrawListener preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
        @Override
        public boolean onPreDraw() {
            long now = SystemClock.uptimeMillis();
            if (now - lastCheck >= THROTTLE_MILLIS) {
                lastCheck = now;
                check();
            }
            return true;
        }
    };

    public VisibilityCheck(Activity activity) {
        this.activity = new WeakReference<Activity>(activity);
    }

    public void setVisibilityTrackerListener(VisibilityTrackerListener listener) {
        this.listener = listener;
    }

    /**
     * Watches the view; a visible part under minPercent of it counts as none.
     */
    public void addView(View view, int minPercent) {
        this.view = new WeakReference<View>(view);
        this.minPercent = minPercent;
        Activity a = activity.get();
        if (a != null && a.getWindow() != null) {
            a.getWindow().getDecorView().getViewTreeObserver().addOnPreDrawListener(preDrawListener);
        }
    }

    private void check() {
        View v = view == null ? null : view.get();
        if (v == null || listener == null) return;
        double area = (double) v.getWidth() * v.getHeight();
        double per = 0;
        if (area > 0 && v.isShown() && v.getGlobalVisibleRect(rect)) {
            per = Math.min(1.0, rect.width() * (double) rect.height() / area);
        }
        if (per * 100 < minPercent) per = 0;
        listener.getVisibleArea(per);
    }
}
