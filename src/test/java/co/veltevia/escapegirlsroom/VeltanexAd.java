package co.veltevia.escapegirlsroom;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veltanex.View.VeltaNexFullScreen;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Plays Android's part for a VeltaNex ad in the tests and the start example: a launcher button starts
 * VeltaNexFullScreen, which goes on top of the launcher, and leaves it in front again once it finishes.
 */
final class VeltanexAd {
    final ActivityController<MainActivity> app;
    final ActivityController<VeltaNexFullScreen> controller;
    final View thumbnail;
    final TextView closeButton;
    ShadowMediaPlayer video;

    /** Presses the launcher's button with this label and opens the ad that it starts. */
    VeltanexAd(ActivityController<MainActivity> app, String label) {
        this.app = app;
        ShadowMediaPlayer.setCreateListener((player, shadow) -> video = shadow);
        AppHost.press(app.get(), label);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        app.pause();
        controller = Robolectric.buildActivity(VeltaNexFullScreen.class, started).setup();
        app.stop();
        ViewGroup root = (ViewGroup) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        thumbnail = root.getChildAt(1);
        closeButton = (TextView) root.getChildAt(2);
    }

    /** Presses the close button, which must be showing; when the ad finishes, the launcher comes back in front. */
    void pressClose() {
        if (closeButton.getVisibility() != View.VISIBLE) {
            throw new AssertionError("the close button is hidden");
        }
        closeButton.performClick();
        if (controller.get().isFinishing()) {
            controller.pause();
            app.restart().resume();
            controller.stop().destroy();
        }
    }

    /** For the start example: shows the zone's ad of this type, lets it play to its end, and closes it. */
    static void playThrough(ActivityController<MainActivity> app, String label) {
        VeltanexAd ad = new VeltanexAd(app, label);
        ObvanexPage.play(VeltanexMedia.PREPARATION_MS + VeltanexMedia.DURATION_MS);
        ad.pressClose();
    }
}
