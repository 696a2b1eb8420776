/*
 * Splits an "a=1&b=2" query into a map without any URL decoding.
 */
package com.jalreza.common;

import java.util.HashMap;
import java.util.Map;

public class StringUtil {

	/**
	 * GETクエリを連想配列の形に直すよ
	 *
	 * @param query
	 * @return
	 */
	public static Map<String, String> getQueryMap(String query) {
		String[] params = query.split("&");
		Map<String, String> map = new HashMap<String, String>();
		for (String param : params) {
			String name = "";
			String value = null;
			// "flag" or "a=" maps to null, "=1" maps the empty key, and "a=1=2" is dropped. A
			// repeated name keeps its last value.
			String[] tmp = param.split("=");
			try {
				if (tmp != null) {
					if (tmp.length == 2) {
						name = tmp[0];
						value = tmp[1];
						map.put(name, value);
					} else if (tmp.length == 1) {
						name = tmp[0];
						map.put(name, null);
					}
				}
			} catch (ArrayIndexOutOfBoundsException e) {
			}
		}
		return map;
	}
}
