/*
 * Each getter relies on the non-throwing opt and isNull lookups of org.json. Nested objects and
 * arrays come back wrapped as ResponseData again.
 */
package com.miraro.chatbot.core.mqtt;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One JSON object of a server reply. A missing key gives null (0 for getInt).
 */
public class ResponseData {
	private final JSONObject json;

	public ResponseData(JSONObject json) {
		this.json = json;
	}

	public boolean containsKey(String key) {
		return json.has(key);
	}

	public String getUtfString(String key) {
		// isNull is true both for a missing key and for a JSON null. Any other value is turned
		// into text, so a number 5 becomes "5".
		return json.isNull(key) ? null : json.optString(key);
	}

	public int getInt(String key) {
		return json.optInt(key);
	}

	public Long getLong(String key) {
		return json.isNull(key) ? null : json.optLong(key);
	}

	public ResponseData getJsonObject(String key) {
		JSONObject obj = json.optJSONObject(key);
		return obj == null ? null : new ResponseData(obj);
	}

	public List<ResponseData> getJsonArray(String key) {
		JSONArray array = json.optJSONArray(key);
		if (array == null)
			return null;
		List<ResponseData> list = new ArrayList<ResponseData>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject obj = array.optJSONObject(i);
			// Array items that are not objects become null entries, so the list keeps the array's
			// length. For example, [{...}, 3] becomes [data, null].
			list.add(obj == null ? null : new ResponseData(obj));
		}
		return list;
	}
}
