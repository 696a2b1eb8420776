package com.veltanex;

import android.os.Handler;
import android.os.Looper;

/**
 * The SDK's run state, shared by all zones. Not a server reply: that is com.veltanex.Model.AdResponse.
 * Zones serve ads once ZoneManager has started the SDK; the app's foreground state comes from
 * AppForegroundMonitor.
 */
public class AdResponse {

    private static boolean started;

    /**
     * Marks the SDK started and has ZoneManager activate on the main thread's next turn, which ends
     * the window in which ZoneManager drops setEnabled calls.
     */
    public static void start() {
        started = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ZoneManager.getInstance().activate();
            }
        });
    }

    public static boolean isDisabled() {
        return !started;
    }

    public static boolean isBackground() {
        return !AppForegroundMonitor.getInstance().isForeground();
    }
}
