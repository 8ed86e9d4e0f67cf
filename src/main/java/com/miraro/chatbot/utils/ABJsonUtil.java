package com.miraro.chatbot.utils;

import com.miraro.chatbot.core.mqtt.ResponseData;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class ABJsonUtil {

	public static String getGameInfoJson(Map<String, Object> param) {
		return new JSONObject(param).toString();
	}

	/**
	 * A server message {"cmd":..., "params":{...}} as the map ABKCPMqtt.onResponse takes ("cmd" and
	 * "params" as ResponseData); null for a message that is not JSON or has no "cmd".
	 */
	public static Map<String, Object> getResponseMap(String json) {
		try {
			JSONObject obj = new JSONObject(json);
			JSONObject params = obj.optJSONObject("params");
			Map<String, Object> maps = new HashMap<String, Object>();
			maps.put("cmd", obj.getString("cmd"));
			maps.put("params", new ResponseData(params == null ? new JSONObject() : params));
			return maps;
		} catch (JSONException e) {
			Log.getInstance().debug("Elva kcp bad message:" + json);
			return null;
		}
	}
}
