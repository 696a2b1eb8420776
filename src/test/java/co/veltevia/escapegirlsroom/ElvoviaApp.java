package co.veltevia.escapegirlsroom;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.elvovia.ad.FiveAd;
import com.elvovia.ad.FiveAdInterface;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import standin.AdServer;
import standin.ElvoviaEndpoints;

/**
 * Plays the host's part for com.elvovia.ad in the tests and the start example. The SDK keeps its state in statics
 * that outlive a Robolectric test, so a test begins as a new process would, with no SDK instance. Robolectric
 * draws nothing, so this gives each banner's TextureView its surface as the display would, and gives the media
 * shadow the stand-in's videos (15 s, prepared in 100 ms) at the paths where the SDK stores them (the start example,
 * where other SDKs' videos play too, gives that to every video).
 */
final class ElvoviaApp {
    static final String MEDIA = AdServer.BASE + "/elvovia/media/";
    static final String BANNER = "elvovia-banner";
    static final String RECTANGLE = "elvovia-rectangle";
    static final String UNFILLED = "elvovia-unfilled";
    static final int DURATION_MS = 15_000;
    static final Set<TextureView> rendered = Collections.newSetFromMap(new WeakHashMap<>());

    private ElvoviaApp() {
    }

    /**
     * Drops the SDK's instance, as the end of the app's process does; its files stay. The device's music volume is
     * at 9 of 15.
     */
    static void newProcess() throws ReflectiveOperationException {
        setVolume();
        clear(FiveAd.class, "singleton");
        clear(Class.forName("com.elvovia.ad.AdSdk"), "instance");
        addVideos("elvovia-ad-1", "elvovia-ad-2");
    }

    /** Gives the media shadow the stored videos of these ads (DURATION_MS long). */
    static void addVideos(String... adIds) {
        for (String ots : adIds) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file(mediaFile(ots, MEDIA + "movie.mp4")).getPath()),
                    new ShadowMediaPlayer.MediaInfo(DURATION_MS, 100));
        }
    }

    private static void setVolume() {
        ((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE))
                .setStreamVolume(AudioManager.STREAM_MUSIC, 9, 0);
    }

    private static void clear(Class<?> type, String name) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    static File file(String name) {
        return new File(new File(RuntimeEnvironment.getApplication().getFilesDir(), "com.elvovia.ad"), name);
    }

    /** Whether the SDK has stored this file of its cache, with its success marker. */
    static boolean stored(String name) {
        return file(name).isFile() && file(name + "_SUCCESS").isFile();
    }

    /** The stand-in's records from the mark on (a copy: the server may add to them meanwhile). */
    static <T> List<T> since(List<T> records, int mark) {
        List<T> copy = new ArrayList<>(records);
        return copy.subList(mark, copy.size());
    }

    /** A file of the SDK's cache. */
    static String read(String name) throws IOException {
        return new String(Files.readAllBytes(file(name).toPath()), StandardCharsets.UTF_8);
    }

    /** The name under which the SDK stores a media file of an ad. */
    static String mediaFile(String ots, String url) {
        return ots + "." + url.hashCode() + url.substring(url.lastIndexOf('.'));
    }

    /** Whether both ads and their videos are stored. */
    static boolean adsStored() {
        return adsStored("elvovia-ad-1", "elvovia-ad-2");
    }

    /** Whether these ads and their videos are stored. */
    static boolean adsStored(String... adIds) {
        for (String ots : adIds) {
            if (!stored(ots + ".response.json") || !stored(mediaFile(ots, MEDIA + "movie.mp4"))) {
                return false;
            }
        }
        return true;
    }

    /** Once the ads are stored, presses "Five banners" until the banner and the rectangle have loaded. */
    static void showBanners(MainActivity activity) {
        AppHost.runUntil(ElvoviaApp::adsStored, 10_000);
        pressUntilLoaded(activity, "Five banners", BANNER, RECTANGLE);
        render(activity);
    }

    /**
     * Presses the launcher's button until each of these slots has loaded since the press: the SDK offers an ad only
     * once all its files are in.
     */
    static void pressUntilLoaded(MainActivity activity, String label, String... slotIds) {
        AppHost.runUntil(() -> {
            int mark = AppHost.appLog().size();
            AppHost.press(activity, label);
            return AppHost.runFor(() -> Arrays.stream(slotIds).allMatch(slotId -> loaded(mark, slotId)), 300);
        }, 10_000);
    }

    private static boolean loaded(int mark, String slotId) {
        for (String line : AppHost.appLog().subList(mark, AppHost.appLog().size())) {
            if (line.startsWith("Five onFiveAdLoad " + slotId + " ")) {
                return true;
            }
        }
        return false;
    }

    /** The display's part: each new TextureView of the inline-ads area gets its surface. */
    static void render(MainActivity activity) {
        render(activity.findViewById(R.id.inline_ads));
    }

    private static void render(View view) {
        if (view instanceof TextureView && rendered.add((TextureView) view)) {
            ((TextureView) view).getSurfaceTextureListener()
                    .onSurfaceTextureAvailable(new SurfaceTexture(0), view.getWidth(), view.getHeight());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            render(((ViewGroup) view).getChildAt(i));
        }
    }

    /**
     * The banner views of the inline-ads area, in order: the W320H180 ones, then the W300H250 ones (other views of the
     * area, such as the ad page, aside).
     */
    static View banner(MainActivity activity, int index) {
        ViewGroup inlineAds = activity.findViewById(R.id.inline_ads);
        for (int i = 0; i < inlineAds.getChildCount(); i++) {
            if (inlineAds.getChildAt(i) instanceof FiveAdInterface && index-- == 0) {
                return inlineAds.getChildAt(i);
            }
        }
        return null;
    }

    /** The user scrolls the inline-ads area to this view's top. */
    static void scrollTo(MainActivity activity, View view) {
        ((ScrollView) activity.findViewById(R.id.inline_scroll)).scrollTo(0, view.getTop());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * For the start example: shows the banners, lets them play, scrolls down to the rectangle and back, turns the
     * sound on, lets the banner play to its end and taps it, and prints the browser intent that the tap started.
     */
    static void playThrough(MainActivity activity) {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION_MS, 100));
        setVolume();
        System.out.println("[host] the user shows the Five banners");
        showBanners(activity);
        play(1_000);
        System.out.println("[host] the user scrolls down to the Five rectangle, then back up");
        scrollTo(activity, banner(activity, 2));
        play(1_000);
        scrollTo(activity, banner(activity, 0));
        play(1_000);
        System.out.println("[host] the user turns the Five banners' sound on and watches the banner to its end");
        AppHost.press(activity, "Five sound on/off");
        play(DURATION_MS);
        System.out.println("[host] the user taps the Five banner");
        texture(banner(activity, 0)).performClick();
        AppHost.awaitLog("Five onFiveAdClick " + BANNER, 5_000);
        System.out.println("[host] the tap started " + shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()
                .toUri(0));
        AppHost.runFor(() -> false, 500);
        StringBuilder events = new StringBuilder();
        for (Map<String, String> event : ElvoviaEndpoints.events()) {
            events.append(" tp=").append(event.get("tp")).append(' ').append(event.get("sl"));
        }
        System.out.println("[stand-in] Five event reports:" + events);
        System.out.println("[stand-in] Five error reports: " + ElvoviaEndpoints.errors());
        System.out.println("[stand-in] Five trackers: " + ElvoviaEndpoints.others());
    }

    /** The video (its TextureView) in a banner view. */
    static TextureView texture(View view) {
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextureView found = texture(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return view instanceof TextureView ? (TextureView) view : null;
    }

    /** Lets the videos play for this long (the main looper's clock moves on), with time for the reports. */
    static void play(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        AppHost.runFor(() -> false, 200);
    }
}
