/*
 * Keeps ads in memory in two places: a map of cached ads keyed by ID, from which get picks one at
 * random weighted by per-slot scores, and a deque of ads waiting to be shown, on which take blocks
 * until addFirst or addLast supplies one. take records the ad it hands out as currentAd, so remove
 * and getAdIds still cover an ad that has left the queue, and re-adding that same ad clears the
 * record. The map is guarded by its own monitor, the queue and currentAd by the deque's monitor.
 */
package com.elvovia.ad;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

final class MemoryAdStore implements AdStore {
    private final static String TAG = AdStore.class.toString();

    // すべてのアクセスでLockすること
    private final Map<CcId, Ad> adsById = new HashMap<>();

    // 表示待ちの広告のキュー
    // すべてのアクセスでLockすること
    private final @NonNull Deque<Ad> pendingAds = new LinkedList<>();

    /**
     * Shared with the creator; getSoundSetting reads it and setSoundSetting writes it.
     */
    @Nullable private final AtomicReference<SoundSetting> soundSettingRef;
    private final AdDataSource adRequester;
    private final AdSelector adValidator;
    private final TaskRunner mainThreadExecutor;

    private final CacheStore expiryStore;
    private final Random random;
    private final AtomicReference<MediaConfig> mediaConfigRef;

    /**
     * The ad last returned by take, until that same object is put back in the queue; read and
     * written under the pendingAds monitor.
     */
    private @Nullable Ad currentAd = null;

    /**
     * Serialises get calls around the score lookup; no other method in this class takes it.
     */
    private final Object lock = new Object();

    public MemoryAdStore(
            AdDataSource adRequester,
            AdSelector adValidator,
            TaskRunner mainThreadExecutor,
            AtomicReference<MediaConfig> mediaConfig,
            AtomicReference<SoundSetting> soundSettingRef,
            CacheStore expiryStore,
            Random random) {

        this.adRequester = adRequester;
        this.adValidator = adValidator;
        this.mainThreadExecutor = mainThreadExecutor;
        this.mediaConfigRef = mediaConfig;
        this.soundSettingRef = soundSettingRef;
        this.expiryStore = expiryStore;
        this.random = random;
    }

    @Override
    public Ad take() throws InterruptedException {
        synchronized (pendingAds) {
            while (true) {
                // pollFirst returns null on an empty queue, which also resets currentAd to null
                // while the thread waits.
                currentAd = pendingAds.pollFirst();
                if (currentAd != null) {
                    return currentAd;
                }
                // wait releases the monitor so addFirst and addLast can insert and notify; the
                // loop polls again after every wake-up, which also covers spurious wake-ups.
                pendingAds.wait();
            }
        }
    }


    /**
     * SlotIdに対した条件のアドを保持していれば１つ返す。なければError
     * 候補はscoreに比例した確率で選ばれる。
     */

    @NonNull
    public Either<FiveAdListener.ErrorCode, Ad> get(FiveAdFormat adFormat, String slotId) {
        MediaConfig mediaConfig = mediaConfigRef.get();
        // A non-null error code from the slot check rejects the request before any ad is examined.
        FiveAdListener.ErrorCode errorCode = adValidator.checkSlot(slotId, adFormat, mediaConfig);
        if (errorCode != null) {
            return Either.left(errorCode);
        } else {
            // random selection
            List<Ad> candidates = new ArrayList<>();
            synchronized (lock) {
                // If getScores returns null, every ad scores 1; when a map exists, an ad missing
                // from it scores 0 and is skipped.
                Map<CcId, Integer> scores = expiryStore.getScores(slotId);
                synchronized (adsById) {
                    int totalScore = 0;
                    // Sized for all cached ads; only the first count entries get filled.
                    int[] accumulatedScoreArray = new int[adsById.size()];
                    int count = 0;
                    for (Ad currentAd : adsById.values()) {
                        // get score
                        // scoreが取得できない場合は1として扱う
                        int score = 1;
                        if (scores != null) {
                            score = 0;
                            Integer currentScore = scores.get(currentAd.ccId);
                            if (currentScore != null) {
                                score = currentScore.intValue();
                            }
                        }
                        // canShowAd is consulted only for ads with a positive score.
                        if (score > 0 && adValidator.canShowAd(currentAd, slotId, adFormat)) {
                            // Each candidate's entry holds the sum of the scores before it, so
                            // candidate i owns the range from that sum up to the sum plus its
                            // score. Example: scores 3, 1, 2 give starts 0, 3, 4 and a total of 6;
                            // pos 3 picks the second ad.
                            accumulatedScoreArray[count] = totalScore;
                            candidates.add(currentAd);
                            totalScore += score;
                            count++;
                        }
                    }
                    // 選択
                    if (count > 0) {
                        // 0より大きいscoreを持つadが1つ以上あるケース
                        int pos = random.nextInt(totalScore);
                        // posに対応する広告を返す
                        for(int i = 0; i < count - 1; i++) {
                            // pos lies in [0, totalScore); the loop tests every candidate but the
                            // last, whose range runs to totalScore and is taken as the fallback.
                            // In the example, pos 5 passes start 4 and reaches the final return.
                            if(accumulatedScoreArray[i] <= pos && pos < accumulatedScoreArray[i + 1]) {
                                return Either.right(candidates.get(i));
                            }
                        }
                        // 最後のindexの広告をreturnする
                        return Either.right(candidates.get(count - 1));
                    } else {
                        // 表示できる広告がないケース
                        return Either.left(FiveAdListener.ErrorCode.NO_CACHED_AD);
                    }
                }
            }
        }
    }

    @Override
    public void addFirst(Ad ad) {
        synchronized (pendingAds) {
            pendingAds.addFirst(ad);
            // Compared by reference: if this is the object take handed out, it is no longer
            // current, so getAdIds and remove find it only once, through the queue.
            if (currentAd == ad) {
                currentAd = null;
            }
            // Each call adds one ad, so waking one thread blocked in take is enough.
            pendingAds.notify();
        }
    }

    @Override
    public void setSoundSetting(SoundSetting newSetting) {
        // The save uses newSetting directly, so it does not depend on when soundSettingRef is updated.
        mainThreadExecutor.postFirst(new Runnable() {
            @Override
            public void run() {
                adRequester.saveSoundSetting(newSetting);
            }
        });
        // The in-memory value changes at once, while the save runs later through
        // mainThreadExecutor.postFirst.
        soundSettingRef.set(newSetting);
    }

    @Override
    public void keepForever(CcId adId) {
        // 2100-01-01 00:00:00 UTC
        expiryStore.putTime(adId, Long.valueOf(4102444800000L));
    }

    @Override
    public Collection<CcId> getAdIds() {
        // A new set is built, so IDs present in the map, the queue and currentAd appear once, and
        // callers cannot change the store through it.
        Set<CcId> ret = new HashSet<>();
        synchronized (adsById) {
            ret.addAll(adsById.keySet());
            synchronized (pendingAds) {
                for (Ad ad: pendingAds) {
                    ret.add(ad.ccId);
                }
                if (currentAd != null) {
                    ret.add(currentAd.ccId);
                }
            }
            return ret;
        }
    }

    @Override
    public void addLast(Ad ad) {
        synchronized (pendingAds) {
            pendingAds.addLast(ad);
            if (currentAd == ad) {
                currentAd = null;
            }
            pendingAds.notify();
        }
    }

    @Override
    public void remove(CcId adId) {
        Set<Ad> toDelete = new HashSet<>();

        synchronized (adsById) {
            // Each matched ad, from the map, the queue or currentAd, is flagged with
            // deletedByCachedAdOperation before being handed on.
            Ad removed = adsById.remove(adId);
            if(removed != null) {
                removed.deletedByCachedAdOperation = true;
                toDelete.add(removed);
            }
        }
        // 表示待ちのキューと再生中の広告も対象にする
        synchronized (pendingAds) {
            Iterator<Ad> it = pendingAds.iterator();
            while (it.hasNext()) {
                Ad elem = it.next();
                if (elem.ccId.equals(adId)) {
                    elem.deletedByCachedAdOperation = true;
                    toDelete.add(elem);
                    it.remove();
                }
            }
            // currentAd is flagged and passed on but keeps its place as currentAd.
            if (currentAd != null && currentAd.ccId.equals(adId)) {
                currentAd.deletedByCachedAdOperation = true;
                toDelete.add(currentAd);
            }
        }
        // removeAd runs only after both monitors are released.
        for (Ad ad: toDelete) {
            adRequester.removeAd(ad);
        }

    }

    @Override
    public @Nullable SoundSetting getSoundSetting() {
        return this.soundSettingRef.get();
    }

    @Override
    public void put(Ad ad) {
        synchronized (adsById) {
            // Replaces any ad already stored under the same ID; the queue is not touched.
            adsById.put(ad.ccId, ad);
        }
    }
}
