package com.miraro.chatbot.net;

import com.miraro.chatbot.core.mqtt.ResponseData;

import java.util.Map;

/**
 * A command sent on "<clientNormalTopic>/<commandName>" with its parameters as JSON; the server's
 * reply of the same name is handed to handleResponse.
 */
public abstract class AbstractMsgCommand {
	protected Map<String, Object> param;
	protected String commandName;

	public Map<String, Object> getParam() {
		return param;
	}

	public String getCommandName() {
		return commandName;
	}

	public abstract void handleResponse(ResponseData responseData);
}
