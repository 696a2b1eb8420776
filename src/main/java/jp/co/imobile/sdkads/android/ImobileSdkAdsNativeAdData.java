/*
 * Holds one native ad's text fields read from JSON, the web view that renders it, and an optional
 * background image load. The constructor starts a load thread when the parameters enable image
 * loading. getAdImage either hands back a stored bitmap or records a listener for the load result,
 * starting another load only when no load listener is set. clearLoadListener clears that marker.
 * Click handling is delegated to runnable and listener objects that wrap this instance.
 */
package jp.co.imobile.sdkads.android;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;

public class ImobileSdkAdsNativeAdData {

	private String title = "";
	private String description = "";
	private String sponsored = "";
	Bitmap adImage = null;
	String imageUrl = null;
	String advertisementId = null;
	AdWebView adWebView = null;
	private ImobileNativeAdParams nativeAdParams = null;
	ImobileSdkAdListener imageListener = null;
	/**
	 * loadListener works as the in-progress marker: it is non-null from createLoadThread until
	 * clearLoadListener runs, and that decides whether getAdImage starts a new thread.
	 */
	ImobileSdkAdListener loadListener = null;

	/**
	 * コンストラクタ
	 * 
	 * @param adInfoJson
	 *            広告情報json
	 * @param adWebView
	 *            表示用WebView
	 * @param adParams
	 *            ネイティブ広告パラメータ
	 * @exception ImobileSdkException
	 */
	ImobileSdkAdsNativeAdData(JSONObject adInfoJson,
			AdWebView adWebView, ImobileNativeAdParams adParams)
			throws ImobileSdkException {
		// The empty-string defaults above are overwritten by whatever JsonUtil returns for the
		// keys title, description and sponsored.
		this.title = JsonUtil.getString(adInfoJson, "title");
		this.description = JsonUtil.getString(adInfoJson, "description");
		this.sponsored =JsonUtil.getString(adInfoJson, "sponsored");

		this.adWebView = adWebView;
		this.imageUrl =JsonUtil.getString(adInfoJson, "imageUrl");
		this.advertisementId = JsonUtil.getString(adInfoJson, "advertisementId");
		this.nativeAdParams = adParams;

		// 画像ロード指定がある場合はロードを開始する
		if (this.nativeAdParams.isImageLoadEnabled()) {
			// ロード用スレッド実行
			createLoadThread().start();
		}
	}

	/**
	 * loadListener is set before the thread is built, so getAdImage sees the marker as soon as
	 * this returns. The caller must still call start on the returned thread.
	 */
	private Thread createLoadThread() {
		this.loadListener = new NativeAdLoadListener(this);
		Runnable runnable = new SelectResult(this);
		return new Thread(runnable);
	}

	/**
	 * ロード用リスナーを解除する
	 * 
	 * @param data
	 *            対象の広告データ
	 * @return 常にnull
	 */
	static ImobileSdkAdListener clearLoadListener(ImobileSdkAdsNativeAdData data) {
		data.loadListener = null;
		return null;
	}

	final AdWebView getAdWebView() {
		return this.adWebView;
	}

	/**
	 * 表示用WebViewを破棄する
	 */
	public void destroy() {
		if (this.adWebView != null) {
			this.adWebView.release();
		}
	}

	/**
	 * 広告画像データを取得する
	 * 
	 * @return 広告画像。取得失敗の場合はnull。
	 */
	public Bitmap getAdImage() {
		// This overload returns only what the background load has stored so far. Before the load
		// finishes, or when image loading is off, the result is null and a warning is logged.
		if (adImage == null) {
			Logger.warn("NativeData.",
					"Native ad image is null. Please check 'Native ad image load flag' is 'true'.");
		}
		return adImage;
	}

	/**
	 * 広告画像データを取得する(非同期)
	 * 
	 * @param activity
	 * @param listener
	 */
	public void getAdImage(Activity activity, ImobileSdkAdListener listener) {
		// With an image already present, the listener is called at once on the calling thread.
		// With no image and image loading disabled, the listener is never called.
		if (this.adImage != null) {
			listener.onNativeAdImageReciveCompleted(adImage);
		} else {
			if (this.nativeAdParams.isImageLoadEnabled()) {
				// 画像ロードの指定がある場合はロード成功時にハンドラーのメッセージ処理を行う
				this.imageListener = new ImageActivityListener(this, activity,
						listener);
				// ロード未完了の場合のみ新規でロード開始
				if (this.loadListener == null) {
					// ロード用スレッド実行
					createLoadThread().start();
				}
			}
		}
	}

	/**
	 * 広告画像データを取得する(非同期)
	 * 
	 * @param viewHandler
	 * @param listener
	 */
	public void getAdImage(Handler viewHandler, ImobileSdkAdListener listener) {
		if (this.adImage != null) {
			listener.onNativeAdImageReciveCompleted(adImage);
		} else {
			// Same flow as the Activity overload, but the stored listener wraps a Handler. A later
			// call replaces any listener recorded by an earlier one.
			if (this.nativeAdParams.isImageLoadEnabled()) {
				// 画像ロードの指定がある場合はロード成功時にハンドラーのメッセージ処理を行う
				this.imageListener = new ImageHandlerListener(this,
						viewHandler, listener);
				// ロード未完了の場合のみ新規でロード開始
				if (this.loadListener == null) {
					// ロード用スレッド実行
					createLoadThread().start();
				}
			}
		}
	}

	/**
	 * クリックイベント処理を取得する
	 * 
	 * @return クリックイベント
	 */
	public Runnable getClickEvent() {
		// A new runnable is created on each call, each one bound to this ad.
		return new ClickEventRunnable(this);
	}

	/**
	 * 広告説明文データを取得する
	 * 
	 * @return 広告説明文
	 */
	public String getDescription() {
		return this.description;
	}

	/**
	 * 広告ソースデータを取得する
	 * 
	 * @return 広告ソース
	 */
	public String getSponsored() {
		return this.sponsored;
	}

	/**
	 * 広告タイトルデータを取得する
	 * 
	 * @return 広告タイトル文字列
	 */
	public String getTitle() {
		return this.title;
	}

	/**
	 * クリックリスナーを設定する
	 * 
	 * @param clickTarget
	 */
	public void setClickEvent(View clickTarget) {
		clickTarget.setOnClickListener(new ViewClickListener(this));
	}

	/**
	 * クリックリスナーを設定する
	 * 
	 * @param clickTarget
	 */
	public void setClickEvent(ViewGroup clickTarget) {
		// Unlike the View overload, the group is marked clickable explicitly and gets a
		// ViewGroup-specific listener.
		clickTarget.setClickable(true);
		clickTarget.setOnClickListener(new ViewGroupClickListener(this));
	}
}
