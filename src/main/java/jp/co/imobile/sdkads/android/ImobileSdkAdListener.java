package jp.co.imobile.sdkads.android;

import android.graphics.Bitmap;

import java.util.List;

/**
 * Every callback is an empty no-op, so a subclass overrides only the events it needs and any other
 * event is silently ignored.
 */
public class ImobileSdkAdListener {

	/**
	 * 広告表示準備完了時処理
	 */
	public void onAdReadyCompleted() {
	}

	/**
	 * 広告表示失敗時処理
	 * 
	 * @param reason
	 *            FailNotificationReasonを参照
	 */
	public void onFailed(FailNotificationReason reason) {
	}

	/**
	 * 広告表示画面表示を識別するための処理
	 */
	public void onAdShowCompleted() {
	}

	/**
	 * 広告画面クリック時の処理
	 */
	public void onAdCliclkCompleted() {
	}

	/**
	 * 広告画面閉じる時の処理
	 */
	public void onAdCloseCompleted() {
	}

	/**
	 * ネイティブ広告データ(アドマネージャ IN ネイティブ広告)受け取り完了時
	 * 
	 * @param result
	 *            ネイティブ広告情報
	 */
	public void onNativeAdDataReciveCompleted(List<ImobileSdkAdsNativeAdData> result) {
	}

	/**
	 * ネイティブ広告画像(アドマネージャ IN ネイティブ広告)受け取り完了時
	 * 
	 * @param nativeAdImage
	 *            ネイティブ広告画像データ
	 */
	public void onNativeAdImageReciveCompleted(Bitmap nativeAdImage) {
	}

	/**
	 * 広告画面が消えた時の処理
	 */
	public void onDismissAdScreen() {
	}
}
