package co.veltevia.escapegirlsroom;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

import com.elvovia.ad.FiveAdInterface;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.ElvoviaEndpoints;

/**
 * Plays the host's part for com.elvovia.ad's full-screen and in-feed ads, beside {@link ElvoviaApp}: the videos of
 * the stand-in's ads for the interstitial and for the in-feed, full-screen and prompt slots, the surfaces of the
 * players in the dialogs, and finding the views that the SDK builds.
 */
final class ElvoviaScreens {
    static final String INTERSTITIAL = "elvovia-interstitial";
    /** The stand-in's ads for the player slots and for the interstitial. */
    static final String[] ADS = {"elvovia-ad-3", "elvovia-ad-4"};
    /** The TextureViews that have their surface: one display for the banners' helper and this one. */
    private static final Set<TextureView> rendered = ElvoviaApp.rendered;

    private ElvoviaScreens() {
    }

    /** As {@link ElvoviaApp#newProcess()}, with the videos of the ads for the interstitial and the player slots. */
    static void newProcess() throws ReflectiveOperationException {
        ElvoviaApp.newProcess();
        rendered.clear();
        ElvoviaApp.addVideos(ADS);
    }

    /** Waits until the SDK has stored the ads and their videos. */
    static void awaitAds() {
        AppHost.runUntil(() -> ElvoviaApp.adsStored() && ElvoviaApp.adsStored(ADS), 10_000);
    }

    /**
     * Once the ads are stored, presses "Five in-feed and players" until the in-feed ad and the banners of the player
     * slots have loaded (the SDK offers an ad once all its files are in), and lets them start.
     */
    static void showPlayers(MainActivity activity) {
        awaitAds();
        String[] slots = activity.getResources().getStringArray(R.array.elvovia_player_slots);
        ElvoviaApp.pressUntilLoaded(activity, "Five in-feed and players",
                Stream.concat(Stream.of("elvovia-infeed"), Arrays.stream(slots)).toArray(String[]::new));
        play(activity.findViewById(R.id.inline_ads), 500);
    }

    /** Once the ads are stored, presses "Five load elvovia-interstitial" until the interstitial has loaded. */
    static void loadInterstitial(MainActivity activity) {
        awaitAds();
        ElvoviaApp.pressUntilLoaded(activity, "Five load " + INTERSTITIAL, INTERSTITIAL);
    }

    /** Scrolls to this slot's banner, lets it play and taps it into full screen: the full-screen dialog. */
    static Dialog tapIntoFullScreen(MainActivity activity, String slotId) {
        View inline = activity.findViewById(R.id.inline_ads);
        View banner = inline(activity, slotId);
        ElvoviaApp.scrollTo(activity, banner);
        play(inline, 500);
        find(banner, v -> v instanceof TextureView).get(0).performClick();
        play(inline, 300);
        return dialog();
    }

    /** The interstitial's close button: the image at the top right corner of its frame. */
    static View closeButton(View frame) {
        return find(frame, v -> v instanceof ImageView && v.isClickable() && v.getParent() == frame && v.getTop() == 0
                && v.getRight() == frame.getWidth()).get(0);
    }

    /** The inline ad of this slot. */
    static View inline(MainActivity activity, String slotId) {
        return find(activity.findViewById(R.id.inline_ads), v -> v instanceof FiveAdInterface
                && ((FiveAdInterface) v).getSlotId().equals(slotId)).get(0);
    }

    /** The dialog shown last. */
    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Lets the videos under this view play for this long (the main looper's clock moves on), giving each new player
     * its surface as it comes, with time for the reports.
     */
    static void play(View root, long ms) {
        for (long played = 0; played < ms; played += 250) {
            render(root);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        }
        render(root);
        AppHost.runFor(() -> false, 200);
    }

    /**
     * The display's part: each new TextureView under this view gets its surface, and one that has left its window
     * (the player moved between the banner and the full-screen dialog) loses it.
     */
    static void render(View view) {
        for (TextureView texture : new ArrayList<>(rendered)) {
            if (!texture.isAttachedToWindow() && texture.getSurfaceTextureListener() != null) {
                rendered.remove(texture);
                texture.getSurfaceTextureListener().onSurfaceTextureDestroyed(new SurfaceTexture(0));
            }
        }
        for (View found : find(view, v -> v instanceof TextureView)) {
            if (found.isAttachedToWindow() && rendered.add((TextureView) found)) {
                ((TextureView) found).getSurfaceTextureListener()
                        .onSurfaceTextureAvailable(new SurfaceTexture(0), found.getWidth(), found.getHeight());
            }
        }
    }

    /** The views under this one that match, in drawing order. */
    static List<View> find(View view, Predicate<View> match) {
        List<View> found = new ArrayList<>();
        if (match.test(view)) {
            found.add(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found.addAll(find(((ViewGroup) view).getChildAt(i), match));
        }
        return found;
    }

    /** The event types (tp) that the event server has got for this slot since {@code from}. */
    static Set<String> eventTypes(int from, String slotId) {
        Set<String> types = new HashSet<>();
        for (Map<String, String> event : ElvoviaEndpoints.events().subList(from, ElvoviaEndpoints.events().size())) {
            if (slotId.equals(event.get("sl"))) {
                types.add(event.get("tp"));
            }
        }
        return types;
    }

    /**
     * For the start example: loads and shows the interstitial to its end and closes it, loads the one of the slot
     * with no ad, shows the in-feed ad and the player slots' banners, uses the in-feed page's links, opens each
     * full-screen player from its banner to its end page, and watches the prompt banners to their ends.
     */
    static void playThrough(MainActivity activity) {
        View inline = activity.findViewById(R.id.inline_ads);
        System.out.println("[host] the user presses Five's interstitial show button, loads it and shows it to its end");
        AppHost.press(activity, "Five show " + INTERSTITIAL);
        loadInterstitial(activity);
        AppHost.press(activity, "Five show " + INTERSTITIAL);
        View screen = dialog().getWindow().getDecorView();
        play(screen, ElvoviaApp.DURATION_MS + 1_000);
        System.out.println("[host] the user closes the interstitial, then loads the one of the slot with no ad");
        View video = find(screen, v -> v instanceof TextureView).get(0);
        closeButton((View) video.getParent().getParent().getParent()).performClick();
        AppHost.press(activity, "Five load elvovia-interstitial-unfilled");
        AppHost.press(activity, "Five show elvovia-interstitial-unfilled");

        System.out.println("[host] the user shows Five's in-feed ads and player banners, watches the in-feed ad, then "
                + "uses its page's replay, click and close links");
        showPlayers(activity);
        ElvoviaApp.scrollTo(activity, inline(activity, "elvovia-infeed"));
        play(inline, ElvoviaApp.DURATION_MS + 1_000);
        WebView page = (WebView) ((ViewGroup) inline(activity, "elvovia-infeed")).getChildAt(0);
        for (String action : new String[] {"replay", "click", "close"}) {
            shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://macro.ads.example/" + action);
        }

        for (String slotId : new String[] {"elvovia-fullscreen", "elvovia-layout"}) {
            System.out.println("[host] the user taps the Five banner " + slotId + " and watches it in full screen to its "
                    + "end page, then closes it");
            Dialog dialog = tapIntoFullScreen(activity, slotId);
            play(dialog.getWindow().getDecorView(), ElvoviaApp.DURATION_MS + 1_000);
            dialog.onBackPressed();
            play(inline, 300);
        }
        for (String slotId : new String[] {"elvovia-install", "elvovia-prompt", "elvovia-lastframe", "elvovia-replay"}) {
            System.out.println("[host] the user watches the Five banner " + slotId + " to its end");
            ElvoviaApp.scrollTo(activity, inline(activity, slotId));
            play(inline, ElvoviaApp.DURATION_MS + 1_000);
        }
        System.out.println("[host] the user presses Install in the install dialog");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.runFor(() -> false, 500);
        StringBuilder events = new StringBuilder();
        for (Map<String, String> event : ElvoviaEndpoints.events()) {
            events.append(" tp=").append(event.get("tp")).append(' ').append(event.get("sl"));
        }
        System.out.println("[stand-in] Five event reports:" + events);
    }
}
