package com.miraro.chatbot.net.command;

import com.miraro.chatbot.core.mqtt.ResponseData;
import com.miraro.chatbot.mqtt.ABKCPMqtt;
import com.miraro.chatbot.net.AbstractMsgCommand;
import com.miraro.chatbot.utils.ABMqttUtil;
import com.miraro.chatbot.utils.Log;

import java.util.Map;

/**
 * Opens the chat session. A reply with code 0 marks the connection as up, so the other commands
 * may go out from then on.
 */
public final class CBLoginCommand extends AbstractMsgCommand {

	public CBLoginCommand(Map<String, Object> param) {
		this.param = param;
		this.commandName = "login";
	}

	@Override
	public void handleResponse(ResponseData responseData) {
		if (responseData.getInt("code") != 0) {
			Log.getInstance().debug("Elva login refused:" + responseData.getUtfString("msg"));
			return;
		}
		ABKCPMqtt.connected = true;
		ABKCPMqtt.setReConnectStarted(false);
		ABMqttUtil.showLocalWelcomeText();
	}
}
