package com.socdm.d.adgeneration;

public final class ADGSettings {
	/** 位置情報の利用設定, true: geo enabled, false: geo disabled 
	 * Setting whether to use location information.
	 * true: geo enabled, false: geo disabled 
	 * */
	private static boolean geolocationEnabled = true;

	/** The ad server's request URL, which the ad requests take their query after "?". */
	private static String adServerUrl = "https://adserver.example/adsv/v1";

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
}
