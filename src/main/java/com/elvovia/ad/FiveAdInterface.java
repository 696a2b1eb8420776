package com.elvovia.ad;

public interface FiveAdInterface {
    void enableSound(boolean enable);
    /**
     * 広告のパラメータ文字列を返す.
     */
    String getAdParameter();
    FiveAdListener getListener();
    /**
     * @return スロットID
     */
    String getSlotId();
    /**
     * @return 広告の読み込み状態(パターンは{@link FiveAdState}クラスを参照)
     */
    FiveAdState getState();
    /**
     * 音声が有効かどうかを返す.
     */
    boolean isSoundEnabled();
    /**
     * 広告を読み込みます.
     * ロードの完了は{@link #getState()}または
     * {@link FiveAdListener#onFiveAdLoad(FiveAdInterface)}で検知できます.
     */
    void loadAd();
    /**
     * 広告のロードまたは再生状態をアプリに報告するためのリスナーを設定します.
     * @param listener リスナー
     */
    void setListener(FiveAdListener listener);
}
