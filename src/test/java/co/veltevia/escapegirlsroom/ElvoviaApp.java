package co.veltevia.escapegirlsroom;

import com.elvovia.ad.FiveAd;

import java.io.File;
import java.lang.reflect.Field;

import org.robolectric.RuntimeEnvironment;

/**
 * Plays the host's part for com.elvovia.ad in the tests and the start example. The SDK keeps its state in statics
 * that outlive a Robolectric test, so each test begins as a new process would: with no SDK instance.
 */
final class ElvoviaApp {

    private ElvoviaApp() {
    }

    /** Drops the SDK's instance, as the end of the app's process does; its files stay. */
    static void newProcess() throws ReflectiveOperationException {
        clear(FiveAd.class, "singleton");
        clear(Class.forName("com.elvovia.ad.AdSdk"), "instance");
    }

    private static void clear(Class<?> type, String name) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Whether the SDK has stored this file of its cache, with its success marker. */
    static boolean stored(String name) {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "com.elvovia.ad");
        return new File(dir, name).isFile() && new File(dir, name + "_SUCCESS").isFile();
    }

    /** The name under which the SDK stores a media file of an ad. */
    static String mediaFile(String ots, String url) {
        return ots + "." + url.hashCode() + url.substring(url.lastIndexOf('.'));
    }
}
