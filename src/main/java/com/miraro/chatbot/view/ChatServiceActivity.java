package com.miraro.chatbot.view;

import com.miraro.chatbot.ChatMainActivity;
import com.miraro.chatbot.ChatMainFragment;

/**
 * The chat activity and fragment that are open now (each sets itself while its view exists), for
 * the server's replies to reach them.
 */
public class ChatServiceActivity {
	private static ChatMainActivity chatActivity;
	private static ChatMainFragment chatFragment;

	public static ChatMainActivity getChatActivity() {
		return chatActivity;
	}

	public static void setChatActivity(ChatMainActivity activity) {
		chatActivity = activity;
	}

	public static ChatMainFragment getChatFragment() {
		return chatFragment;
	}

	public static void setChatFragment(ChatMainFragment fragment) {
		chatFragment = fragment;
	}
}
