package com.miraro.chatbot.core.http;

import android.os.Handler;
import android.os.Looper;

import com.miraro.chatbot.mqtt.ABKCPMqtt;
import com.miraro.chatbot.utils.ABMqttUtil;
import com.miraro.chatbot.view.ChatServiceActivity;

import java.util.Map;

/**
 * Completes a reply whose url2 block points at an FAQ section (type "2") or a single FAQ (type
 * "3") with that page's address as "url2Url", then hands the reply to the open chat views on the
 * main thread.
 */
public class GetSSIInfoTask implements Runnable {
	private final Map<String, String> msgMap;

	public GetSSIInfoTask(Map<String, String> msgMap) {
		this.msgMap = msgMap;
	}

	@Override
	public void run() {
		String type = msgMap.get("url2Type");
		if ("2".equals(type)) {
			msgMap.put("url2Url", ABKCPMqtt.getFAQSectionUrl(msgMap.get("url2Id")));
		} else if ("3".equals(type)) {
			msgMap.put("url2Url", ABKCPMqtt.getSingleFAQUrl(msgMap.get("url2Id")));
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				ABMqttUtil.refreshMsgList(ChatServiceActivity.getChatActivity(), ChatServiceActivity.getChatFragment(), msgMap);
			}
		});
	}
}
