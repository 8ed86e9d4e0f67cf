/*
 * Holds one shared copy of the app id and key that init received, plus a device id kept across
 * launches. The three info objects are made once, and the getters always return those same
 * objects. A later init therefore writes into objects that callers already hold. UserInfo's id
 * keeps its default of an empty string.
 */
package com.miraro.chatbot.controller;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * What init was given (app id and key) and who chats: the app names no user, so the chat runs
 * under the device id, made once and kept in the "elva" preferences.
 */
public class ElvaServiceController {
	private static final ElvaServiceController instance = new ElvaServiceController();
	public boolean useDeviceId = false;
	private final ManufacturerInfo manufacturerInfo = new ManufacturerInfo();
	private final UserInfo userInfo = new UserInfo();
	private final DeviceInfo deviceInfo = new DeviceInfo();

	public static ElvaServiceController getInstance() {
		return instance;
	}

	/**
	 * Calling init again replaces the id and key, but the stored device id is read back and kept.
	 */
	public void init(Context context, String appKey, String appId) {
		manufacturerInfo.appKey = appKey;
		manufacturerInfo.appId = appId;
		SharedPreferences sp = context.getSharedPreferences("elva", Context.MODE_PRIVATE);
		String deviceId = sp.getString("device_id", "");
		// An empty result means no id has been stored yet, because the empty default is returned
		// when the key is absent.
		if (deviceId.equals("")) {
			// A random UUID is 36 characters with four dashes, so removing the dashes leaves 32
			// hex digits.
			deviceId = UUID.randomUUID().toString().replace("-", "");
			// apply() writes in the background. The id is used straight from memory, and later
			// launches read the same value back.
			sp.edit().putString("device_id", deviceId).apply();
		}
		deviceInfo.deviceId = deviceId;
	}

	public ManufacturerInfo getManufacturerInfo() {
		return manufacturerInfo;
	}

	public UserInfo getUserInfo() {
		return userInfo;
	}

	public DeviceInfo getDeviceInfo() {
		return deviceInfo;
	}

	public static class ManufacturerInfo {
		private String appId = "";
		private String appKey = "";

		public String getAppId() {
			return appId;
		}

		public String getAppKey() {
			return appKey;
		}
	}

	public static class UserInfo {
		private String userId = "";

		public String getUserId() {
			return userId;
		}
	}

	public static class DeviceInfo {
		private String deviceId = "";

		public String getDeviceId() {
			return deviceId;
		}
	}
}
