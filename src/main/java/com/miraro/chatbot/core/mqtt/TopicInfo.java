package com.miraro.chatbot.core.mqtt;

/**
 * The client's topics: it publishes each command on "<clientNormalTopic>/<command>" and reads the
 * server's replies on clientSubTopic.
 */
public class TopicInfo {
	private final String clientNormalTopic;
	private final String clientSubTopic;

	public TopicInfo(String userId, String appId) {
		this.clientNormalTopic = "elva/c/" + appId + "/" + userId;
		this.clientSubTopic = "elva/s/" + appId + "/" + userId;
	}

	public String getClientNormalTopic() {
		return clientNormalTopic;
	}

	public String getClientSubTopic() {
		return clientSubTopic;
	}
}
