package com.miraro.chatbot.sdk;

import android.app.Activity;

public class ELvaChatServiceSdk {
    public static void init(Activity activity, String appKey, String domain, String appId) {
    }
}
