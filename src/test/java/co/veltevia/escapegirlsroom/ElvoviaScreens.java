package co.veltevia.escapegirlsroom;

import android.app.Dialog;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.stream.Stream;

import com.elvovia.ad.FiveAdInterface;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import standin.ElvoviaEndpoints;

/**
 * Plays the host's part for com.elvovia.ad's full-screen and in-feed ads, beside {@link ElvoviaApp}: the video of
 * the stand-in's third ad (which serves the in-feed, full-screen and prompt slots), the surfaces of the players in
 * the dialogs, and finding the views that the SDK builds.
 */
final class ElvoviaScreens {
    static final String INTERSTITIAL = "elvovia-interstitial";
    static final String OTS = "elvovia-ad-3";
    private static final Set<TextureView> rendered = Collections.newSetFromMap(new WeakHashMap<>());

    private ElvoviaScreens() {
    }

    /** As {@link ElvoviaApp#newProcess()}, with the third ad's video too. */
    static void newProcess() throws ReflectiveOperationException {
        ElvoviaApp.newProcess();
        rendered.clear();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new File(new File(RuntimeEnvironment.getApplication()
                .getFilesDir(), "com.elvovia.ad"), ElvoviaApp.mediaFile(OTS, ElvoviaApp.MEDIA + "movie.mp4")).getPath()),
                new ShadowMediaPlayer.MediaInfo(ElvoviaApp.DURATION_MS, 100));
    }

    /** Waits until the SDK has stored the three ads and their videos. */
    static void awaitAds() {
        AppHost.runUntil(() -> ElvoviaApp.adsStored() && ElvoviaApp.stored(OTS + ".response.json")
                && ElvoviaApp.stored(ElvoviaApp.mediaFile(OTS, ElvoviaApp.MEDIA + "movie.mp4")), 10_000);
    }

    /**
     * Once the ads are stored, presses "Five in-feed and players" until the in-feed ad and the banners of the player
     * slots have loaded (the SDK offers an ad once all its files are in), and lets them start.
     */
    static void showPlayers(MainActivity activity) {
        awaitAds();
        String[] slots = activity.getResources().getStringArray(R.array.elvovia_player_slots);
        AppHost.runUntil(() -> {
            int mark = AppHost.appLog().size();
            AppHost.press(activity, "Five in-feed and players");
            BooleanSupplier loaded = () -> {
                List<String> log = AppHost.appLog().subList(mark, AppHost.appLog().size());
                return Stream.concat(Stream.of("elvovia-infeed"), Arrays.stream(slots)).allMatch(slotId ->
                        log.stream().anyMatch(line -> line.startsWith("Five onFiveAdLoad " + slotId + " ")));
            };
            return AppHost.runFor(loaded, 300);
        }, 10_000);
        play(activity.findViewById(R.id.inline_ads), 500);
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
}
