package com.miraro.chatbot.utils;

/**
 * The SDK's log, written to the Android log under the tag "Elva".
 */
public class Log {
	private static final Log instance = new Log();

	public static Log getInstance() {
		return instance;
	}

	public void debug(String msg) {
		android.util.Log.d("Elva", msg);
	}
}
