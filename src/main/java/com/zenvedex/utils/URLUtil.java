/*
 * Splits a string such as "a=1&b=2" into a map of names to values; null or empty input gives null,
 * and input with no valid pair gives an empty map.
 */
package com.zenvedex.utils;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class URLUtil
{
	public static Map<String, String> parseUrlParameters(String url) {
		if(TextUtils.isEmpty(url)) {
			return null;
		}
		Map<String, String> parameters = new HashMap<String, String>();
		if(url.contains("&")) {
			String[] paramArray = url.split("&");
			for(String param : paramArray) {
				String[] pair = param.split("=");
				// A piece like "a=b=c" (three parts) or "a=" (one part, since split drops trailing
				// empties) is skipped; a repeated name keeps its last value.
				if(pair.length != 2) {
					continue;
				}
				if(TextUtils.isEmpty(pair[0]) || TextUtils.isEmpty(pair[1])) {
					continue;
				}
				parameters.put(pair[0], pair[1]);
			}
		} else {
			String[] pair = url.split("=");
			if(pair.length == 2 && !TextUtils.isEmpty(pair[0]) && !TextUtils.isEmpty(pair[1])) {
				parameters.put(pair[0], pair[1]);
			}
		}
		return parameters;
	}
}
