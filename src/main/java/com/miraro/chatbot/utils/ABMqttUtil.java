/*
 * Builds the string maps that the chat views show, plus the login parameters. Pushed chat, form
 * and overflag messages are flattened by getPushMap. Those maps and the local greeting then go
 * through refreshMsgList to whichever views are registered. The greeting works in two steps on
 * shared static state: setLocalWelcomeText arms it, and showLocalWelcomeText shows it once and
 * disarms it.
 */
package com.miraro.chatbot.utils;

import com.miraro.chatbot.ChatMainActivity;
import com.miraro.chatbot.ChatMainFragment;
import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.core.mqtt.ResponseData;
import com.miraro.chatbot.data.ElvaData;
import com.miraro.chatbot.model.ChatMsg;
import com.miraro.chatbot.view.ChatServiceActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ABMqttUtil {
	/**
	 * Armed by setLocalWelcomeText and cleared when shown, so each arming greets at most once.
	 */
	private static boolean useLocalWelcomeText = false;
	private static String localWelcomeText = "";

	/**
	 * The login parameters; null while init has given no app id.
	 */
	public static Map<String, Object> getLoginParams(boolean vipChat) {
		ElvaServiceController controller = ElvaServiceController.getInstance();
		String appId = controller.getManufacturerInfo().getAppId();
		// A null or empty app id gives null.
		if (CommonUtils.isEmpty(appId))
			return null;
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("appId", appId);
		param.put("appKey", controller.getManufacturerInfo().getAppKey());
		param.put("userId", controller.getUserInfo().getUserId());
		param.put("deviceId", controller.getDeviceInfo().getDeviceId());
		param.put("language", ElvaData.getInstance().getUserLanguage());
		// VIP is sent as the number 1 or 0, not as a boolean.
		param.put("vip", vipChat ? 1 : 0);
		return param;
	}

	public static void setUseLocalWelcomeText(boolean use) {
		useLocalWelcomeText = use;
	}

	/**
	 * A new chat is greeted once its login succeeds; a reconnect is not greeted again.
	 */
	public static void setLocalWelcomeText(boolean vipChat, boolean isReConnect) {
		// VIP chats get the first, longer greeting and all other chats get the second.
		localWelcomeText = vipChat ? "尊敬的VIP用户您好，专属客服为您服务，请问有什么可以帮您？" : "您好，请问有什么可以帮您？";
		// For example, setLocalWelcomeText(true, true) stores the VIP text but leaves the flag
		// false, so nothing is shown.
		useLocalWelcomeText = !isReConnect;
	}

	public static void showLocalWelcomeText() {
		if (!useLocalWelcomeText)
			return;
		// The flag is cleared before display, so a second successful login reply does not greet
		// again.
		useLocalWelcomeText = false;
		Map<String, String> msgMap = new HashMap<String, String>();
		msgMap.put("msg", localWelcomeText);
		msgMap.put("timeStamp", Long.toString(System.currentTimeMillis()));
		// If no view is registered the greeting reaches no one, and it is not retried because the
		// flag is already cleared.
		refreshMsgList(ChatServiceActivity.getChatActivity(), ChatServiceActivity.getChatFragment(), msgMap);
	}

	public static void responsePushChat(ChatMainActivity activity, ChatMainFragment fragment, ResponseData params) {
		refreshMsgList(activity, fragment, getPushMap(params, "chat"));
	}

	public static void responsePushFormChat(ChatMainActivity activity, ChatMainFragment fragment, ResponseData params) {
		refreshMsgList(activity, fragment, getPushMap(params, "form"));
	}

	public static void responsePushOverflagChat(ChatMainActivity activity, ChatMainFragment fragment, ResponseData params) {
		refreshMsgList(activity, fragment, getPushMap(params, "overflag"));
	}

	/**
	 * A message the server pushes on its own: its text, time and link, with the kind of push.
	 */
	private static Map<String, String> getPushMap(ResponseData params, String pushType) {
		Map<String, String> msgMap = new HashMap<String, String>();
		Long time = params.getLong("timeMillis");
		// A missing "timeMillis" gives the current time. A value of 1234 is stored as "1234".
		msgMap.put("timeStamp", Long.toString(time == null ? System.currentTimeMillis() : time));
		// This may store null, and getShowText then shows the text "null".
		msgMap.put("msg", params.getUtfString("msg"));
		msgMap.put("pushType", pushType);
		ResponseData url = params.getJsonObject("url");
		// The link fields are added only when a "url" object exists, and title or content inside
		// it may still be null.
		if (url != null) {
			msgMap.put("urlTitle", url.getUtfString("title"));
			msgMap.put("urlContent", url.getUtfString("content"));
		}
		return msgMap;
	}

	/**
	 * The activity and the fragment may both be open, and each gets the same map.
	 */
	public static void refreshMsgList(ChatMainActivity activity, ChatMainFragment fragment, Map<String, String> msgMap) {
		if (activity != null) {
			// Each view gets a new, empty tag list, so its row shows just the message text.
			activity.refreshMsgListFromServer(msgMap, new ArrayList<ChatMsg>());
		}
		if (fragment != null) {
			fragment.refreshMsgListFromServer(msgMap, new ArrayList<ChatMsg>());
		}
	}
}
