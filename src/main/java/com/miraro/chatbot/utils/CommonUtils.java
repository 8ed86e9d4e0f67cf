/*
 * Null-tolerant string checks: null counts as empty, and two nulls count as the same.
 */
package com.miraro.chatbot.utils;

public class CommonUtils {

	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	public static boolean isSame(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}
}
