/*
 * Drives an analytics library entirely through reflection, so this code compiles and runs whether
 * or not those classes are present. init checks for an Application context, API level 16 or higher
 * and a loadable analytics class, then either starts the library with location services disabled
 * (STARTED) or only marks it READY; a failure at any step leaves the static state UNAVAILABLE. The
 * nested wrappers each load their counterpart class by name, build or call it reflectively, and
 * turn every failure into ReflectionException, while runSafely posts work to the main thread and
 * discards its errors.
 */
package com.elvovia.ad;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.view.View;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Map;

/** Calls the Moat SDK through reflection. */
class MoatAdapter {
    private static final String TAG = MoatAdapter.class.getName();
    /**
     * Starts as NOT_INITIALIZED and is written only by init; getState exposes it to callers.
     */
    private static int state = BridgeMode.NOT_INITIALIZED;
    static int getState() {
        return state;
    }

    static void init(Context applicationContext, boolean startMoat) {
        try {
            // Any context that is not the Application itself, such as an Activity, marks the
            // library unavailable, because start is called with an Application.
            if (!(applicationContext instanceof Application)) {
                // must be application context
                state = BridgeMode.UNAVAILABLE;
                return;
            }
            // Below API 16 the library is marked unavailable without being loaded.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // API 16 and above only
                state = BridgeMode.UNAVAILABLE;
                return;
            }
            Application application = (Application) applicationContext;
            // A missing class makes loadClass throw ReflectionException, which the outer catch
            // turns into UNAVAILABLE.
            if (MoatAnalytics.loadClass() == null) {
                // something goes wrong
                state = BridgeMode.UNAVAILABLE;
                return;
            }
            if (startMoat) {
                final MoatOptions moatOptions = new MoatOptions();
                // Only location collection is turned off; the other option flags keep their false
                // defaults.
                moatOptions.disableLocationServices = true;
                // the returned value is a singleton and is not used here
                MoatAnalytics.getSingleton();
                try {
                    // fetchInstance calls the library's static getInstance; the options object
                    // comes from MoatOptions.build.
                    Object moatAnalytics = MoatAnalytics.fetchInstance();
                    Object options = moatOptions.build();
                    // getMethod needs the exact parameter types, here the loaded options class and
                    // Application.
                    moatAnalytics.getClass()
                            .getMethod("start", MoatOptions.loadClass(), Application.class)
                            .invoke(moatAnalytics, options, application);
                    state = BridgeMode.STARTED;
                } catch (Throwable th) {
                    // Wrapping every failure, including an exception thrown inside start itself,
                    // lets the outer catch map it to UNAVAILABLE.
                    throw new ReflectionException(th);
                }
                state = BridgeMode.STARTED;
            } else {
                // Without startMoat the class is known to load, but the library is never started.
                state = BridgeMode.READY;
                return;
            }
        } catch (ReflectionException ex) {
            state = BridgeMode.UNAVAILABLE;
        }
    }

    /**
     * Returns at once: a new main-looper Handler runs the task later, and every Throwable it
     * throws is swallowed, so callers get neither a result nor an error.
     */
    static void runSafely(String taskName, ThrowingRunnable runnable) {
        Runnable tmpRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    runnable.run();
                } catch (ReflectionException ex) {
                    // failures are ignored
                } catch (Throwable th) {
                    // could be a class loading error, etc
                }
            }
        };
        Handler mainThreadHandler = new Handler(Looper.getMainLooper());
        mainThreadHandler.post(tmpRunnable);
    }

    /**
     * Lets reflective calls that throw the checked ReflectionException be passed to runSafely.
     */
    interface ThrowingRunnable {
        void run() throws ReflectionException;
    }

    static class MoatFactory {
        private static final String TAG = MoatFactory.class.getName();
        private final Object factory;

        /**
         * Any failure, including a missing class, is swallowed and leaves factory null;
         * createTracker then throws ReflectionException when it calls getClass on it.
         */
        private MoatFactory() {
            // create instance
            Object tmpFactory = null;
            try {
                Method create = loadClass().getMethod("create");
                // A null receiver invokes the static create method.
                tmpFactory = create.invoke(null);
            } catch (Throwable th) {

            }
            factory = tmpFactory;
        }

        static MoatFactory create() throws ReflectionException {
            return new MoatFactory();
        }

        private static Class<?> loadClass() throws ReflectionException {
            try {
                return Class.forName("com.moat.analytics.mobile.fiv.MoatFactory");
            } catch (Throwable ex) {
                throw new ReflectionException(ex);
            }
        }

        final MoatVideoTracker createTracker(MoatReactiveVideoPlugin moatReactiveVideoPlugin) throws ReflectionException {
            // load plugin class
            Class<?> pluginClass;
            try {
                pluginClass = Class.forName("com.moat.analytics.mobile.fiv.MoatPlugin");
            } catch (Throwable ex) {
                throw new ReflectionException(ex);
            }

            // call createCustomTracker
            try {
                // The parameter type is the loaded plugin class, so the plugin object must be an
                // instance of it.
                Method createCustomTracker = factory.getClass().getMethod("createCustomTracker", pluginClass);
                // A null plugin means its constructor failed; it is rejected before invoking so
                // the failure surfaces as ReflectionException.
                if (moatReactiveVideoPlugin.plugin == null) {
                    throw new ReflectionException(null);
                }
                Object result = createCustomTracker.invoke(factory, moatReactiveVideoPlugin.plugin);
                // The returned tracker is kept untyped and called reflectively through
                // trackVideoAd.
                return new MoatVideoTracker(result);
            } catch (Throwable ex) {
                throw new ReflectionException(ex);
            }
        }
    }

    static class MoatVideoTracker {
        private static final String TAG = MoatVideoTracker.class.getName();
        /**
         * The library's tracker object, held as Object so this class loads without the library.
         */
        final @NonNull Object tracker;

        MoatVideoTracker(@NonNull Object tracker) {
            this.tracker = tracker;
        }

        final boolean trackVideoAd(Map<String, String> metadataMap, Integer metadataDuration, View view) throws ReflectionException {
            // call trackVideoAd
            try {
                Method trackVideoAd = tracker.getClass().getMethod(
                    "trackVideoAd",
                    Map.class, // metadataMap
                    Integer.class, // metadataDuration
                    View.class // view
                );
                @SuppressWarnings("UnnecessaryLocalVariable")
                Boolean result = (Boolean)(trackVideoAd.invoke(tracker, metadataMap, metadataDuration, view));
                return result;
            } catch (Throwable ex) {
                throw new ReflectionException(ex);
            }
        }
    }

    static class MoatReactiveVideoPlugin {
        private static final String TAG = MoatReactiveVideoPlugin.class.getName();
        final @NonNull Object plugin;

        /**
         * Looks up a one-String constructor and passes the partner code; any failure leaves plugin
         * null, a case createTracker checks for.
         */
        MoatReactiveVideoPlugin(String mPartnerCode) {
            // create instance
            Object tmpPlugin = null;
            try {
                Class<?> classOfMoatPlugin = loadPluginClass();
                Class<?>[] constructorParamTypes = {String.class};
                Object[] parameters = {mPartnerCode};
                Constructor<?> constructor = classOfMoatPlugin.getConstructor(constructorParamTypes);
                tmpPlugin = constructor.newInstance(parameters);
            } catch (Throwable th) {
            }
            plugin = tmpPlugin;
        }

        private static Class<?> loadPluginClass() throws ReflectionException {
            try {
                return Class.forName("com.moat.analytics.mobile.fiv.ReactiveVideoTrackerPlugin");
            } catch (Throwable ex) {
                throw new ReflectionException(ex);
            }
        }
    }

    enum MoatEventType {
        AD_EVT_COMPLETE,
        AD_EVT_ENTER_FULLSCREEN,
        AD_EVT_EXIT_FULLSCREEN,
        AD_EVT_FIRST_QUARTILE,
        AD_EVT_MID_POINT,
        AD_EVT_PAUSED,
        AD_EVT_PLAYING,
        AD_EVT_SKIPPED,
        AD_EVT_START,
        AD_EVT_STOPPED,
        AD_EVT_THIRD_QUARTILE,
        AD_EVT_VOLUME_CHANGE,
        ;
        /**
         * Each constant maps to the library's enum constant of the same name; Enum.valueOf throws
         * if the name is absent, and the catch turns that and a missing class into
         * ReflectionException. The class is looked up again on every call.
         */
        final Object toMoatEvent() throws ReflectionException {
            try {
                Enum value;
                switch (this) {
                    case AD_EVT_COMPLETE:
                        value = Enum.valueOf(loadEventTypeClass(), "AD_EVT_COMPLETE");
                        break;
                    case AD_EVT_ENTER_FULLSCREEN:
                        value = Enum.valueOf(loadEventTypeClass(), "AD_EVT_ENTER_FULLSCREEN");
                        break;
                    case AD_EVT_EXIT_FULLSCREEN:
                        value = Enum.valueOf(loadEventTypeClass(), "AD_EVT_EXIT_FULLSCREEN");
                        break;
                    case AD_EVT_FIRST_QUARTILE:
                        value = Enum.valueOf(loadEventTypeClass(), "AD_EVT_FIRST_QUARTILE");
                        break;
                    case AD_EVT_MID_POINT:
                        value = Enum.valueOf(loadEventTypeClass(), "AD_EVT_MID_POINT");
                        break;
                    case AD_EVT_PAUSED:
                        value = Enum.valueOf(loadEventTypeClass(), "AD_EVT_PAUSED");
                        break;
                    case AD_EVT_PLAYING:
                        value = Enum.valueOf(loadEventTypeClass(), "AD_EVT_PLAYING");
                        break;
                    case AD_EVT_SKIPPED:
                        value = Enum.valueOf(loadEventTypeClass(), "AD_EVT_SKIPPED");
                        break;
                    case AD_EVT_START:
                        value = Enum.valueOf(loadEventTypeClass(), "AD_EVT_START");
                        break;
                    case AD_EVT_STOPPED:
                        value = Enum.valueOf(loadEventTypeClass(), "AD_EVT_STOPPED");
                        break;
                    case AD_EVT_THIRD_QUARTILE:
                        value = Enum.valueOf(loadEventTypeClass(), "AD_EVT_THIRD_QUARTILE");
                        break;
                    case AD_EVT_VOLUME_CHANGE:
                        value = Enum.valueOf(loadEventTypeClass(), "AD_EVT_VOLUME_CHANGE");
                        break;
                    default:
                        // Needed only so value is definitely assigned; every constant has its own
                        // case.
                        throw new RuntimeException();
                }
                return value;
            } catch (Throwable th) {
                throw new ReflectionException(th);
            }
        }

        @SuppressWarnings({"unchecked", "Unchecked"})
        static Class<Enum> loadEventTypeClass() throws ReflectionException {
            try {
                // The unchecked cast lets Enum.valueOf accept the loaded class; whether it really
                // is an enum is checked only when valueOf runs.
                Class<Enum> classOfMoatAdEventType = (Class<Enum>)(Class.forName("com.moat.analytics.mobile.fiv.MoatAdEventType"));
                return classOfMoatAdEventType;
            } catch (Throwable th) {
                throw new ReflectionException(th);
            }
        }
    }

    static class MoatAdEvent {
        private static String TAG = MoatAdEvent.class.getName();
        static final Double ZERO = 0.0;
        @SuppressWarnings(value = { "UnusedDeclaration" })
        static final Double ONE = 1.0;
        /**
         * Which fields are non-null decides the constructor that build uses.
         */
        private MoatEventType eventType = null;
        private Integer integerParam = null;
        private Double doubleParam = null;
        MoatAdEvent(MoatEventType eventType) {
            this.eventType = eventType;
        }
        MoatAdEvent(MoatEventType eventType, Integer integerParam) {
            this.eventType = eventType;
            this.integerParam = integerParam;
        }

        static Class<?> loadClass() throws ReflectionException {
            try {
                return Class.forName("com.moat.analytics.mobile.fiv.MoatAdEvent");
            } catch (Throwable th) {
                throw new ReflectionException(th);
            }
        }

        /**
         * Tries the three-argument constructor first, then the two-argument one, then event type
         * alone. Example: an event made with an Integer but no double uses the (event type,
         * Integer) constructor. Each branch looks up the event type class again.
         */
        final Object build() throws ReflectionException {
            Constructor<?> constructor;
            try {
                Class<?> classOfMoatAdEvent = loadClass();
                Object ret;
                if (eventType != null && integerParam != null && doubleParam != null) {
                    Class<?>[] parameterTypes = {MoatEventType.loadEventTypeClass(), Integer.class, Double.class};
                    constructor = classOfMoatAdEvent.getConstructor(parameterTypes);
                    Object[] parameters = new Object[] { eventType.toMoatEvent(), integerParam, doubleParam };
                    ret = constructor.newInstance(parameters);
                } else if (eventType != null && integerParam != null) {
                    Class<?>[] parameterTypes = {MoatEventType.loadEventTypeClass(), Integer.class};
                    constructor = classOfMoatAdEvent.getConstructor(parameterTypes);
                    Object[] parameters = new Object[] { eventType.toMoatEvent(), integerParam };
                    ret = constructor.newInstance(parameters);
                } else if (eventType != null) {
                    Class<?>[] parameterTypes = {MoatEventType.loadEventTypeClass()};
                    constructor = classOfMoatAdEvent.getConstructor(parameterTypes);
                    Object[] parameters = new Object[] { eventType.toMoatEvent() };
                    ret = constructor.newInstance(parameters);
                } else {
                    // A null event type cannot be converted; the catch rewraps this
                    // RuntimeException as ReflectionException.
                    throw new RuntimeException();
                }
                return ret;
            } catch (Throwable ex) {
                throw new ReflectionException(ex);
            }
        }
    }

    /**
     * Mirrors the library's option flags with every default false; build copies them into a real
     * options object.
     */
    static class MoatOptions {
        private static String TAG = MoatOptions.class.getName();
        boolean loggingEnabled = false;
        boolean disableLocationServices = false;
        boolean disableAdIdCollection = false;
        boolean autoTrackGma = false;
        static Class<?> loadClass() throws ReflectionException {
            try {
                return Class.forName("com.moat.analytics.mobile.fiv.MoatOptions");
            } catch (Throwable ex) {
                throw new ReflectionException(ex);
            }
        }

        /**
         * Creates the options with the no-argument constructor and writes each flag into a public
         * boolean field by name; a missing field or a non-boolean field type becomes
         * ReflectionException.
         */
        final Object build() throws ReflectionException {
            try {
                Class<?> classOfMoatOptions = loadClass();
                Object ret;
                Object tmpRet = classOfMoatOptions.getConstructor().newInstance();
                // autoTrackGma is written to the field autoTrackGMAInterstitials; the other field
                // names match the local flags.
                tmpRet.getClass().getField("autoTrackGMAInterstitials").setBoolean(tmpRet, autoTrackGma);
                tmpRet.getClass().getField("disableAdIdCollection").setBoolean(tmpRet, disableAdIdCollection);
                tmpRet.getClass().getField("disableLocationServices").setBoolean(tmpRet, disableLocationServices);
                tmpRet.getClass().getField("loggingEnabled").setBoolean(tmpRet, loggingEnabled);
                ret = tmpRet;
                return ret;
            } catch (Throwable th) {
                throw new ReflectionException(th);
            }
        }
    }

    /**
     * The wrapper holds no instance state; static methods reach the library's entry point by
     * reflection.
     */
    static class MoatAnalytics {
        private static String TAG = MoatAnalytics.class.getName();
        private static final Object lock = new Object();
        private static MoatAnalytics instance = null;
        private MoatAnalytics() {}
        static Class<?> loadClass() throws ReflectionException {
            try {
                return Class.forName("com.moat.analytics.mobile.fiv.MoatAnalytics");
            } catch (Throwable th) {
                throw new ReflectionException(th);
            }
        }
        static Object fetchInstance() throws ReflectionException {
            try {
                Class<?> classOfMoatAnalytics = loadClass();
                // getInstance is static, so it is invoked with a null receiver; each call repeats
                // the class lookup.
                Method inst = classOfMoatAnalytics.getMethod("getInstance");
                Object ret;
                Object tmpRet = inst.invoke(null);
                ret = tmpRet;
                return ret;
            } catch (Throwable th) {
                throw new ReflectionException(th);
            }
        }
        static MoatAnalytics getSingleton() throws ReflectionException {
            // The instance is created lazily under the class lock, so concurrent callers share one
            // object.
            synchronized (lock) {
                if (instance == null) {
                    instance = new MoatAnalytics();
                }
                return instance;
            }
        }
    }
}
