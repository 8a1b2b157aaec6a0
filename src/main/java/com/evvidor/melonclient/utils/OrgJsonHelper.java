/*
 * Flattens the top level of a JSON object into a String map, for callers that read single fields
 * as text.
 */
package com.evvidor.melonclient.utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class OrgJsonHelper {
	/**
	 * Reads a JSON object with org.json and returns each top-level value as a String: a number as
	 * its digits, a nested object or array as its JSON text and a JSON null as "null".
	 */
	public static Map<String, String> toMap(String json) throws JSONException {
		// Throws JSONException when the text is not a JSON object, so no partial map is ever
		// returned.
		JSONObject jsonObject = new JSONObject(json);
		Map<String, String> map = new HashMap<String, String>();
		for (Iterator<String> it = jsonObject.keys(); it.hasNext();) {
			String key = it.next();
			// The HashMap does not keep the order the keys had in the text.
			map.put(key, jsonObject.get(key).toString());
		}
		return map;
	}
}
