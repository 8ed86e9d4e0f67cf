package com.miraro.chatbot.core.mqtt;

import com.miraro.chatbot.mqtt.ABKCPMqtt;
import com.miraro.chatbot.mqtt.ABKCPMqttHelper;

/**
 * The connection request. A connection that dropped is opened again as a reconnect.
 */
public class NetMQTT {
	public static boolean isAutoSendMsg = false;
	private static final NetMQTT instance = new NetMQTT();
	private boolean vipChat;

	public static NetMQTT getInstance() {
		return instance;
	}

	public void connect(boolean vipChat) {
		this.vipChat = vipChat;
		ABKCPMqtt.getInstance().startConnect(ABKCPMqttHelper.getInstance().isConnLost());
	}

	public boolean isVipChat() {
		return vipChat;
	}
}
