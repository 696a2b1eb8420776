/*
 * Defines storage for ads: lookup by slot and format, a blocking queue of ads waiting to be shown,
 * removal and permanent retention by ID, a listing of stored IDs, and a shared sound setting.
 */
package com.elvovia.ad;

import android.support.annotation.Nullable;

import java.util.Collection;

interface AdStore {

    void put(Ad ad);

    Either<FiveAdListener.ErrorCode, Ad> get(FiveAdFormat adFormat, String slotId);

    /**
     * 表示待ちのキューから広告を取り出す。キューが空の間は待機する。
     */
    Ad take() throws InterruptedException;

    void addFirst(Ad ad);

    void addLast(Ad ad);

    void remove(CcId adId);

    /**
     * このAdStoreが持っている音声設定を返す。まだ設定されていない場合はnullを返す。
     *
     * @return 音声設定、もしくはnull
     */
    @Nullable
    SoundSetting getSoundSetting();

    void setSoundSetting(SoundSetting soundSetting);

    void keepForever(CcId adId);

    Collection<CcId> getAdIds();
}
