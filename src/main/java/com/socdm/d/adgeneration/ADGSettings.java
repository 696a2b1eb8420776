package com.socdm.d.adgeneration;

public final class ADGSettings {
	/** 位置情報の利用設定, true: geo enabled, false: geo disabled 
	 * Setting whether to use location information.
	 * true: geo enabled, false: geo disabled 
	 * */
	private static boolean geolocationEnabled = true;

	/** The ad server's request URL, which the ad requests take their query after "?". */
	private static final String DEFAULT_AD_SERVER_URL = "https://adserver.example/adsv/v1";
	private static String adServerUrl = DEFAULT_AD_SERVER_URL;

	/** 位置情報 */
	public static boolean isGeolocationEnabled() {
		return geolocationEnabled;
	}

	/** 位置情報設定の有効/無効を設定
	 * @param geolocationEnabled (true:有効/ false:無効)
	 * */
	public static void setGeolocationEnabled(final boolean geolocationEnabled) {
		// Static, so one setting is shared by the whole process; it is enabled until set false.
		ADGSettings.geolocationEnabled = geolocationEnabled;
	}

	public static String getAdServerUrl() {
		return adServerUrl;
	}

	public static void setAdServerUrl(final String url) {
		adServerUrl = url;
	}

	/**
	 * An ad network's URL as the SDK reaches it: as given, or, once the ad server URL is set, moved to the ad
	 * server's base (its URL less "/adsv/v1") with the same path and query.
	 */
	public static String rebase(final String url) {
		if (adServerUrl.equals(DEFAULT_AD_SERVER_URL)) {
			return url;
		}
		return adServerUrl.replaceFirst("/adsv/v1$", "") + url.replaceFirst("^https?://[^/]*", "");
	}
}
