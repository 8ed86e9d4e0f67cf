package com.miraro.chatbot.net.command;

import com.miraro.chatbot.core.mqtt.ResponseData;
import com.miraro.chatbot.net.AbstractMsgCommand;

import java.util.HashMap;

/**
 * Ends the chat session. The server answers "logout", which ABKCPMqtt.onResponse handles by
 * disconnecting, so this command is never kept for a reply.
 */
public final class CBLogoutCommand extends AbstractMsgCommand {

	public CBLogoutCommand() {
		this.param = new HashMap<String, Object>();
		this.commandName = "logout";
	}

	@Override
	public void handleResponse(ResponseData responseData) {
	}
}
