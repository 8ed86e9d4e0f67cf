package com.miraro.chatbot.sdk;

import android.app.Activity;

import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.mqtt.ABKCPMqtt;

public class ELvaChatServiceSdk {
    /**
     * Keeps the app's id, key and API domain; nothing connects until a chat is opened.
     */
    public static void init(Activity activity, String appKey, String domain, String appId) {
        ElvaServiceController.getInstance().init(activity, appKey, appId);
        ABKCPMqtt.setApiDomain(domain);
        ABKCPMqtt.getInstance().init();
    }
}
