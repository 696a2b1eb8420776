package jp.co.imobile.sdkads.android;

/** How native ads are requested: how many, and whether their images load at once. */
public class ImobileNativeAdParams {
	private int requestAdCount = 1;
	private boolean imageLoadEnabled = true;

	public int getRequestAdCount() {
		return requestAdCount;
	}

	public void setRequestAdCount(int requestAdCount) {
		this.requestAdCount = requestAdCount;
	}

	public boolean isImageLoadEnabled() {
		return imageLoadEnabled;
	}
}
