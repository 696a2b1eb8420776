package com.elvovia.ad;

import android.support.annotation.Nullable;

import java.util.Collection;

interface AdStore {

    void put(Ad ad);

    /**
     * Returns either an error code or an ad matching the format and slot.
     */
    Either<FiveAdListener.ErrorCode, Ad> get(FiveAdFormat adFormat, String montageSlot);

    /**
     * 表示待ちのキューから広告を取り出す。キューが空の間は待機する。
     */
    Ad take() throws InterruptedException;

    /**
     * Requeues at the head, or with addLast at the tail, of the queue that take reads.
     */
    void addFirst(Ad ad);

    void addLast(Ad ad);

    void remove(CcId adId);

    /**
     * このAdStoreが読み込んでいるslotを返す。読み込んでいるslotが存在しない場合はnullを返す。
     *
     * @return 読み込まれたslot、もしくはnull
     */
    @Nullable
    SoundSetting getSlot();

    void setSlot(SoundSetting slot);

    void keepForever(CcId adId);

    Collection<CcId> getAdIds();
}
