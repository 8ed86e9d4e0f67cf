/*
 * Shared instance giving the device's current default language code, for example "en".
 */
package com.miraro.chatbot.data;

import java.util.Locale;

public class ElvaData {
	private static final ElvaData instance = new ElvaData();

	public static ElvaData getInstance() {
		return instance;
	}

	public String getUserLanguage() {
		return Locale.getDefault().getLanguage();
	}
}
