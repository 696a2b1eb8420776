package com.elvovia.ad;

import android.content.Context;
import android.support.annotation.Nullable;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;

/**
 * Handles the network work of ad delivery: startup restore, ad list refresh and event reporting.
 * initialize(Context) restores stored ads, media config, sound setting and cache state, then
 * starts the three TaskRunners, or records STORAGE_ERROR and starts none. release queues a
 * ConfigLoader that downloads the ad list, updates config and cache state and queues new ads.
 * Event reports go to requestQueue and beacon URLs to pendingQueue as RetryTasks that requeue
 * themselves on failure, while error reports use a one-off thread. Config, sound setting and the
 * last error are shared through AtomicReferences.
 */
final class ResponseProcessor implements RequestSender {

    private static final String tag = RequestSender.class.toString();
    private final UrlBuilder urlBuilder;
    private final JsonParser parser;
    private final AdDataSource assetStore;
    private final AdStore adSetStore;
    private final AdSelector adChecker;
    /**
     * Set from stored config at startup and again from each ad list response.
     */
    private final AtomicReference<MediaConfig> configRef;
    private final AtomicReference<SoundSetting> soundSettingRef;
    private final CacheStore stateStore;
    private final AdFactory httpClient;
    private final AdFetcher fetcher;
    private final TaskRunner requestQueue;
    private final TaskRunner pendingQueue;
    private final TaskRunner exitQueue;
    /**
     * Last error from initialization or the ad list loader; this class sets it but never clears
     * it.
     */
    private final AtomicReference<FiveAdListener.ErrorCode> errorRef;

    public ResponseProcessor(UrlBuilder urlBuilder,
                                JsonParser parser,
                                AdDataSource assetStore,
                                AdStore adSetStore,
                                AdSelector adChecker,
                                AtomicReference<MediaConfig> configRef,
                                AtomicReference<SoundSetting> soundSettingRef,
                                CacheStore stateStore,
                                AdFactory httpClient,
                                AdFetcher fetcher,
                                TaskRunner requestQueue,
                                TaskRunner pendingQueue,
                                TaskRunner exitQueue,
                                AtomicReference<FiveAdListener.ErrorCode> errorRef) {
        this.urlBuilder = urlBuilder;
        this.parser = parser;
        this.assetStore = assetStore;
        this.adSetStore = adSetStore;
        this.adChecker = adChecker;
        this.configRef = configRef;
        this.soundSettingRef = soundSettingRef;
        this.stateStore = stateStore;
        this.httpClient = httpClient;
        this.fetcher = fetcher;
        this.requestQueue = requestQueue;
        this.pendingQueue = pendingQueue;
        this.exitQueue = exitQueue;
        this.errorRef = errorRef;
    }

    /**
     * Stops at the first failing store call and passes its error code on, so later steps such as
     * reading the sound setting are skipped.
     */
    private Outcome initialize() {
        Outcome ret = assetStore.createStorageDir();
        if (!ret.ok) {
            return Outcome.failure(ret.error);
        }
        ret = assetStore.reset();
        if (!ret.ok) {
            return Outcome.failure(ret.error);
        }
        Future<AdData> data = assetStore.getEntries();
        if (!data.ok) {
            return Outcome.failure(data.error);
        }
        // Stored ads take one of three paths: invalid ones are deleted, ones hasAd rejects are
        // queued with addLast, and the rest are put only if their stored files can be reused,
        // otherwise deleted.
        if (data.value.ads != null) {
            for (Ad item : data.value.ads) {
                if (!adChecker.isAdValid(item)) {
                    assetStore.deleteAd(item);
                    continue;
                }
                if (!assetStore.hasAd(item)) {
                    adSetStore.addLast(item);
                    continue;
                }
                Outcome itemOutcome = assetStore.useStoredFiles(item);
                if (!itemOutcome.ok) {
                    assetStore.deleteAd(item);
                } else {
                    adSetStore.put(item);
                }
            }
        }
        Future<String> configData = assetStore.readMediaConfig();
        if (!configData.ok) {
            return Outcome.failure(configData.error);
        }
        // A config that fails to parse is ignored and configRef keeps its earlier value, while a
        // failed read aborts startup.
        try {
            MediaConfig newConfig = parser.parseConfig(configData.value);
            configRef.set(newConfig);
        } catch (JSONException e) {
        }
        Future<String> soundData = assetStore.readSoundSetting();
        if (!soundData.ok) {
            return Outcome.failure(soundData.error);
        }
        SoundSetting newSetting = SoundSetting.parse(soundData.value);
        soundSettingRef.set(newSetting);
        Future<String> cacheData = assetStore.readCacheStore();
        if (!cacheData.ok) {
            return Outcome.failure(cacheData.error);
        } else {
            stateStore.load(cacheData.value);
            // removeExpired runs after the cache is loaded and is given the ad ids restored above.
            stateStore.removeExpired(adSetStore.getAdIds());
            stateStore.toString();
            return Outcome.success();
        }
    }

    @Override
    public final void release() {
        // The ad list fetch is queued on requestQueue instead of running on the calling thread.
        requestQueue.post(new ConfigLoader());
        requestQueue.wakeAll();
    }

    @Override
    public final void initialize(Context context) {
        Outcome ret = initialize();
        // Config is read even when initialization failed, so MoatAdapter.init runs either way,
        // enabled only when the whole moatMediaConfig chain is present and enabled.
        MediaConfig config = configRef.get();
        boolean enableMoatSdk = config != null
                && config.thirdPartyMediaFeature != null
                && config.thirdPartyMediaFeature.moatMediaConfig != null
                && config.thirdPartyMediaFeature.moatMediaConfig.enabled;
        MoatAdapter.init(context, enableMoatSdk);
        if (ret.ok) {
            requestQueue.start();
            // The two runners may be one object, which is then started only once.
            if (requestQueue != pendingQueue) {
                pendingQueue.start();
            }
            exitQueue.start();
        } else {
            // After a storage failure no runner is started and the error is kept in errorRef.
            errorRef.set(FiveAdListener.ErrorCode.STORAGE_ERROR);
        }
    }

    @Override
    public final void sendRequest(
            Ad ad,
            FiveAdFormat adFormat,
            String ver,
            long pos,
            boolean completed,
            int fullscreen,
            AdEventType type,
            PlaybackMode playbackMode,
            @Nullable Map<String, String> customArgs) {
        // customArgs is copied so the caller's map is unchanged; keys written after the copy win,
        // so a custom tp or sm is replaced.
        Map<String, String> requestParams = new HashMap<>();
        if (customArgs != null) {
            for (Map.Entry<String, String> param : customArgs
                    .entrySet()) {
                requestParams.put(param.getKey(), param.getValue());
            }
        }
        // Only REDIRECT adds an extra parameter; other event types add nothing here.
        switch (type) {
            case REDIRECT:
                requestParams.put("bc", "1");
                break;
        }
        requestParams.put("tp", "" + type.code);
        requestParams.put("sm", "" + playbackMode.code);
        // Arguments map by position: ver becomes the session id, pos the timestamp, completed the
        // auto-play flag and fullscreen the index.
        final AdEventTask adEventTask = new AdEventTask(
                "bc",
                ad,
                adFormat,
                ver,
                pos,
                completed,
                fullscreen,
                requestParams);
        // Events use requestQueue so a failed one is retried ahead of later ones through
        // postFirst.
        requestQueue.post(adEventTask);
        requestQueue.wakeAll();
    }

    @Override
    public final void sendBeacon(String originalUrl) {
        // Beacons are raw URLs fetched as given; a failed one is requeued at the back of
        // pendingQueue.
        pendingQueue.post(new MessageTask(originalUrl));
        pendingQueue.wakeAll();
    }

    @Override
    public final void reportError(
            @Nullable String adSlotId, FiveAdListener.ErrorCode error, @Nullable String message) {
        // Runs once on a new thread with no retry; the response is discarded, and string
        // concatenation sends a null message as the text null.
        new Thread(new Runnable() {
            public final void run() {
                String str = ResponseProcessor.tag;
                String url = urlBuilder
                        .buildUrl(adSlotId, error);
                httpClient.load(url, "" + message);
            }
        }).start();
    }

    /**
     * Fetches getUrl once per run; on failure it counts down from five and calls execute to
     * requeue itself, so at most five attempts are made, e.g. a fifth failure leaves the count at
     * zero and the task is not requeued.
     */
    private abstract class RetryTask implements Runnable {
        protected final TaskRunner queue;
        @Nullable
        private Runnable callback;
        private int retryCount;

        RetryTask(TaskRunner queue) {
            this.retryCount = 5;
            this.queue = queue;
            this.callback = null;
        }

        public abstract String getUrl();

        public abstract void execute();

        public void run() {
            AdRequest req = httpClient.load(getUrl());
            // A transport failure and any status other than HttpStatus.OK both count as a failed
            // attempt.
            if (!req.ok || req.responseCode != HttpStatus.OK) {
                this.retryCount--;
                if (this.retryCount > 0) {
                    execute();
                }
                // After a failure, waitCurrent is called on the queue before returning; an
                // interrupt during it just ends this run.
                try {
                    queue.waitCurrent();
                    return;
                } catch (InterruptedException ignored) {
                    return;
                }
            } else if (this.callback != null) {
                this.callback.run();
            }
        }
    }

    /**
     * Event report whose URL is built from the slot, format and event fields on every attempt.
     */
    private final class AdEventTask extends RetryTask {

        protected final String eventName;
        protected final Ad adSlot;
        protected final FiveAdFormat format;
        protected final String sessionId;
        protected final long timestampMs;
        protected final boolean autoPlay;
        protected final int index;
        @Nullable
        protected final Map<String, String> extraParams;

        AdEventTask(
                String str,
                Ad adSlot,
                FiveAdFormat format,
                String adSessionId,
                long timestampMs,
                boolean auto,
                int n,
                @Nullable Map<String, String> map) {
            super(requestQueue);
            this.eventName = str;
            this.adSlot = adSlot;
            this.format = format;
            this.sessionId = adSessionId;
            this.timestampMs = timestampMs;
            this.autoPlay = auto;
            this.index = n;
            this.extraParams = map;
        }

        public final String getUrl() {
            return urlBuilder.buildUrl(this.eventName,
                    this.adSlot,
                    this.format,
                    this.sessionId,
                    this.timestampMs,
                    this.autoPlay,
                    this.index,
                    this.extraParams);
        }

        public final void execute() {
            // postFirst puts the retry before events queued later, so reports keep their order.
            this.queue.postFirst(this);
        }

    }

    /**
     * Downloads the ad list and applies it to the config, cache state and ad queue, in at most two
     * passes.
     */
    private final class ConfigLoader implements Runnable {

        /**
         * Maps each failure to a code: transport to NETWORK_ERROR, HttpStatus.NOT_FOUND to
         * BAD_APP_ID, other non-OK statuses to INTERNAL_ERROR, a missing body to INTERNAL_ERROR,
         * an empty body to NO_FILL and bad JSON to INTERNAL_ERROR.
         */
        private Future fetchAds(Collection<CcId> ids) {
            // The request names the ads already held, taken from adSetStore.
            String url = urlBuilder.buildUrl(ids);
            AdRequest request = httpClient.load(url);
            if (!request.ok) {
                return Future.failure(FiveAdListener.ErrorCode.NETWORK_ERROR);
            }
            if (request.responseCode == HttpStatus.NOT_FOUND) {
                return Future.failure(FiveAdListener.ErrorCode.BAD_APP_ID);
            } else if (request.responseCode != HttpStatus.OK) {
                return Future.failure(FiveAdListener.ErrorCode.INTERNAL_ERROR);
            }

            // HttpUrlConnectionClient returns text or bytes depending on the Content-Type, so both
            // forms are read.
            String body;
            if (request.bodyText != null) {
                body = request.bodyText;
            } else if (request.bodyBytes != null) {
                body = new String(request.bodyBytes, Charsets.CHARSET);
            } else {
                body = null;
            }
            if (body == null) {
                return Future.failure(FiveAdListener.ErrorCode.INTERNAL_ERROR);
            }
            if (body.isEmpty()) {
                return Future.failure(FiveAdListener.ErrorCode.NO_FILL);
            }
            try {
                return Future.success(parser.parseAdData(body));
            } catch (JSONException e) {
                String str = tag;
                return Future.failure(FiveAdListener.ErrorCode.INTERNAL_ERROR);
            }
        }

        public final void run() {
            /* this task fetches list of ads from server and cache them */
            for (int i = 0; i < 2; i++) {
                // Ids are read again on each pass, so the second request includes ads queued by
                // the first.
                Collection<CcId> ids = adSetStore.getAdIds();
                Future<AdData> responseOutcome = fetchAds(ids);
                Future<Boolean> outcome;
                if (!responseOutcome.ok) {
                    outcome = Future.failure(responseOutcome.error);
                } else {
                    AdData response = responseOutcome.value;
                    MediaConfig config = response.config;

                    // The config goes into memory before it is saved, so a later save failure
                    // still leaves the new config in use.
                    configRef.set(config);
                    if (response.items != null) {
                        for (AdFormat creativeConfig : response.items) {
                            // Only two item types act here: one sets the ad's next playable time
                            // in the cache state, DELETE removes the ad from adSetStore; other
                            // types are skipped.
                            if (creativeConfig.type == AdFormat.FormatType.SET_NEXT_PLAYABLE_TIMESTAMP_MS) {
                                stateStore.putTime(creativeConfig.adId, creativeConfig.nextPlayTime);
                            } else if (creativeConfig.type == AdFormat.FormatType.DELETE) {
                                adSetStore.remove(creativeConfig.adId);
                            }
                        }
                    }
                    if (response.scoresBySlotId != null) {
                        for (Map.Entry<String, List<AdScore>> entry : response.scoresBySlotId
                                .entrySet()) {
                            stateStore.putScores(entry.getKey(), entry.getValue());
                        }
                    }
                    // Config and cache state are saved in that order, and ads are added only after
                    // both succeed.
                    Future suppressedOutcome = assetStore.saveMediaConfig(response.config);
                    if (!suppressedOutcome.ok) {
                        outcome = Future.failure(suppressedOutcome.error);
                    } else {
                        Future deleteOutcome = assetStore
                                .saveCacheStore(stateStore);
                        if (!deleteOutcome.ok) {
                            outcome = Future.failure(deleteOutcome.error);
                        } else {
                            // deleted becomes true when any ad fails isAdValid, which makes the
                            // outer loop run again. A saveAdResponse failure stops the loop, but ads
                            // added before it stay added.
                            boolean deleted = false;
                            outcome = null;
                            if (response.ads != null) {
                                for (Ad ad : response.ads) {
                                    if (!adChecker.isAdValid(ad)) {
                                        deleted = true;
                                        continue;
                                    }
                                    Future refreshOutcome = assetStore.saveAdResponse(ad);
                                    if (!refreshOutcome.ok) {
                                        outcome = Future.failure(refreshOutcome.error);
                                        break;
                                    }
                                    adSetStore.addLast(ad);
                                }
                            }
                            if (outcome == null) {
                                outcome = Future.success(Boolean.valueOf(deleted));
                            }
                        }
                    }
                }
                // A success with no invalid ads ends the loop; a success with invalid ads or any
                // failure lets the second pass run if one is left, e.g. a network failure on pass
                // one records NETWORK_ERROR and then retries once.
                if (outcome.ok) {
                    if (!outcome.value) {
                        break;
                    }
                } else {
                    errorRef.set(outcome.error);
                }
            }
        }

    }

    /**
     * Beacon to a caller-given URL, retried at the back of pendingQueue.
     */
    private final class MessageTask extends RetryTask {

        protected final String message;

        MessageTask(String str) {
            super(pendingQueue);
            this.message = str;
        }

        public final String getUrl() {
            return this.message;
        }


        public final void execute() {
            // Retries go to the back, so other beacons are not held up by one failing URL.
            this.queue.post(this);
        }

    }

}
