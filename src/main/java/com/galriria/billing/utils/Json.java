/*
 * Builds a JSON object from a flat array of alternating keys and values.
 */
package com.galriria.billing.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON object built from key, value pairs.
 * */
public class Json {
	private final JSONObject object = new JSONObject();

	public static Json createObject(Object[] keysAndValues) {
		Json json = new Json();
		try {
			// A trailing key with no value is dropped; for example, five items give two entries. A
			// repeated key keeps its last value.
			for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
				json.object.put((String) keysAndValues[i], keysAndValues[i + 1]);
			}
		} catch (JSONException e) {
			// A non-String key throws ClassCastException instead.
			throw new IllegalArgumentException(e);
		}
		return json;
	}

	public JSONObject asObject() {
		return object;
	}
}
