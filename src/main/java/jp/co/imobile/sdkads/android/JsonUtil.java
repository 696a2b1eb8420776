package jp.co.imobile.sdkads.android;

import org.json.JSONException;
import org.json.JSONObject;

final class JsonUtil {

	private JsonUtil() {
	}

	/** The key's text; an ImobileSdkException when the object lacks the key. */
	static String getString(JSONObject json, String key) throws ImobileSdkException {
		try {
			return json.getString(key);
		} catch (JSONException e) {
			throw new ImobileSdkException(e.getMessage());
		}
	}
}
