package co.veltevia.escapegirlsroom;

import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import standin.AdServer;

/** Plays the host's part for the tests and the start example: the stand-in ad server, the launch, the looper. */
public final class AppHost {

    private AppHost() {
    }

    /** Starts the stand-in ad server, then the launcher. */
    public static MainActivity launch() throws IOException {
        return launchController().get();
    }

    /** As {@link #launch()}, giving the controller that moves the launcher through its lifecycle. */
    public static ActivityController<MainActivity> launchController() throws IOException {
        AdServer.start();
        VeltanexMedia.add();
        // setup()'s steps, with the watch set before the looper first runs (create runs none of its tasks).
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        ObvanexPage.watchStart(controller.get());
        return controller.start().postCreate(null).resume().visible().topActivityResumed(true);
    }

    /**
     * Marks the launcher's window visible, as Android does once an activity shows and Robolectric leaves to its
     * host: the views that load only while their window is visible (com.jalreza's inline ads) start then.
     */
    public static void showWindow(MainActivity app) {
        app.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
    }

    /** The browser's part: where the server redirects a request of this URL (its answer's Location). */
    public static String redirect(Uri uri) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
        connection.setInstanceFollowRedirects(false);
        return connection.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP ? connection.getHeaderField("Location")
                : null;
    }

    /** Presses the launcher's button with this label. */
    public static void press(MainActivity activity, String label) {
        ViewGroup buttons = activity.findViewById(R.id.fullscreen_buttons);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            Button button = (Button) buttons.getChildAt(i);
            if (button.getText().toString().equals(label)) {
                button.performClick();
                return;
            }
        }
        throw new AssertionError("no button " + label);
    }

    /** Runs the main looper until {@code done} holds; fails after {@code timeoutMs}. */
    public static void runUntil(BooleanSupplier done, long timeoutMs) {
        assertTrue("timed out; app log: " + appLog(), runFor(done, timeoutMs));
    }

    /** Runs the main looper until {@code done} holds or {@code timeoutMs} passes; tells whether it holds. */
    public static boolean runFor(BooleanSupplier done, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            org.robolectric.Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** The launcher's log lines so far. */
    public static List<String> appLog() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(MainActivity.TAG)) {
            lines.add(item.msg);
        }
        return lines;
    }

    /** Runs the looper until the launcher has logged {@code line}. */
    public static void awaitLog(String line, long timeoutMs) {
        runUntil(() -> appLog().contains(line), timeoutMs);
    }
}
