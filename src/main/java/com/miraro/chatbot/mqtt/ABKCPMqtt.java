/*
 * Keeps one process-wide client for a chat service reached over MQTT. startConnect builds the
 * topic names for the current user or device, registers the publish topics and opens the
 * connection through ABKCPMqttHelper. sendToServer publishes each command's parameters as JSON
 * under the client's normal topic plus the command name. Commands waiting for an answer sit in the
 * static sendList keyed by command name; onResponse routes each incoming cmd to the matching
 * command's handleResponse, or hands push messages to ABMqttUtil. startConnect must run before
 * sendToServer or disconnect, since both read topicInfo, which only startConnect sets.
 */
package com.miraro.chatbot.mqtt;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.miraro.chatbot.ChatMainActivity;
import com.miraro.chatbot.ChatMainFragment;
import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.core.mqtt.NetMQTT;
import com.miraro.chatbot.core.mqtt.ResponseData;
import com.miraro.chatbot.core.mqtt.TopicInfo;
import com.miraro.chatbot.data.ElvaData;
import com.miraro.chatbot.net.AbstractMsgCommand;
import com.miraro.chatbot.net.command.CBLoginCommand;
import com.miraro.chatbot.net.command.CBLogoutCommand;
import com.miraro.chatbot.utils.ABJsonUtil;
import com.miraro.chatbot.utils.ABMqttUtil;
import com.miraro.chatbot.utils.CommonUtils;
import com.miraro.chatbot.utils.Log;
import com.miraro.chatbot.view.ChatServiceActivity;

import java.util.HashMap;
import java.util.Map;

public class ABKCPMqtt {
    private boolean isInited;
    /**
     * Public and static, so other code may set it; this class only clears it. It gates
     * sendToServer and getE_type, and it makes startConnect return early when true.
     */
    public static boolean connected = false;
    private boolean vipChat;
    private TopicInfo topicInfo;
    public static boolean isReceiveEvaluationInfo;

    //Page URL
    private static String forumUrl = "";
    private static String forumBestUrl = "";
    private static String showUrl = "https://help.example/elva/mFAQ/show.aspx";
    private static String faqDataUrl = "";
    private static String faqDataUrlForm = "";
    private static String faqYYDataUrl = "";
    private static String uploadUrl = "";
    private static String logUrl = "";
    private static String apiDomain = "";
    private static String vipChatDomain = "";
    //KCP Server IP & Port
    private static String mKcpIp = "203.0.113.10";
    //KCP topic suffixes
    private String[] topicSuffixes = new String[]{"/login", "/logout", "/alice.message.chat", "/alice.faq.like", "/chat.private", "/alice.chat.evaluate", "/points.read.balance", "/points.send.reward", "/alice.chat.read"};
    //KCP Int Port
    private static int mPort = 1883;
    /**
     * Once startConnect(true) sets this, reConnect sends no new connection request until
     * setReConnectStarted(false) is called.
     */
    private static boolean reConnectStarted = false;
    private static boolean isReward;
    /**
     * Holds pending commands keyed by command name, shared by all callers. A second command with
     * the same name replaces the first, so only the latest one receives the response.
     */
    private static Map<String, AbstractMsgCommand> sendList = new HashMap<String, AbstractMsgCommand>();

    private ABKCPMqtt() {}

    private static class LazyHolder {
        private static final ABKCPMqtt instance = new ABKCPMqtt();
    }

    public static synchronized ABKCPMqtt getInstance() {
        return LazyHolder.instance;
    }

    /*
        初始化
     */
    public void init() {
        // sendLoginCommand does nothing until this has run.
        isInited = true;
    }

    /**
     * 连接网络
     */
    public void connect(boolean vipChat) {
        // vipChat is stored first because sendNetMqttConnReq passes it to NetMQTT and the login
        // parameters read it later. Clearing connected makes sendToServer drop every command
        // except login until connected is set true again.
        this.vipChat = vipChat;
        ABKCPMqttHelper.mqttType = 1;
        connected = false;
        getInstance().sendNetMqttConnReq();
    }

    public void reConnect(boolean vipChat){
        this.vipChat = vipChat;

        // Skipped after startConnect(true) has marked a reconnect as started, so repeated calls
        // don't stack connection requests; vipChat is still updated either way.
        if(!isReConnectStarted()){
            ABKCPMqttHelper.mqttType = 1;
            connected = false;
            getInstance().sendNetMqttConnReq();
        }
    }

    /**
     * 断开网络
     */
    public void disconnect() {
        connected = false;

        // The status task is cancelled before logout is published. topicInfo must already be set
        // by startConnect, or this line throws a NullPointerException.
        ABKCPMqttHelper.getInstance().cancelRunConnStatusTask();
        ABKCPMqttHelper.getInstance().kcpMqttLogout(topicInfo.getClientNormalTopic(), topicInfo.getClientSubTopic());
    }

    /**
     * 向服务器发送登陆命令
     */
    public void sendLoginCommand() {
        if (!isInited)
            return;
        Map<String, Object> param = ABMqttUtil.getLoginParams(this.vipChat);
        // getLoginParams may return null, and then no command is stored or sent.
        if (param != null) {
            CBLoginCommand loginCommand = new CBLoginCommand(param);
            // The command is stored before it is sent, under its command name, so that the
            // "login" response can find it in responseLogin however soon it comes.
            sendList.put(loginCommand.getCommandName(), loginCommand);
            sendToServer(loginCommand);
        }
    }

    /**
     * 向服务器发送登出命令
     */
    public void logout() {
        disconnect();
    }

    /**
     * 发送请求连接的请求
     */
    public void sendNetMqttConnReq() {
        NetMQTT.getInstance().connect(this.vipChat);
    }


    /**
     * 消息发送的方法
     *
     * @param cmd
     */
    public void sendToServer(AbstractMsgCommand cmd) {
        // Login passes the check because it is sent before connected is set. Any other command is
        // silently dropped while disconnected, and an entry added through addToSendList stays in
        // sendList.
        if (!connected && !(cmd instanceof CBLoginCommand))
            return;

        Map<String, Object> param = cmd.getParam();
        String msg = ABJsonUtil.getGameInfoJson(param);
        Log.getInstance().debug("Elva kcp sendToServer topic:" + topicInfo.getClientNormalTopic() + "/" + cmd.getCommandName());
        Log.getInstance().debug("Elva kcp sendToServer json:" + msg);
        // The command name becomes the last topic level; with normal topic T and command "login"
        // the message goes to "T/login".
        ABKCPMqttHelper.getInstance().kcpMqttSendMsg(topicInfo.getClientNormalTopic() + "/" + cmd.getCommandName(), msg);
    }

    public void onResponse(Map<String, Object> maps) {

        ChatMainActivity activity = ChatServiceActivity.getChatActivity();
        ChatMainFragment fragment = ChatServiceActivity.getChatFragment();

        // With no chat activity or fragment open, only "alice.message.complete" and "logout" take
        // effect, both by disconnecting; every other message is ignored.
        if (maps != null && ((activity != null) || (fragment != null))) {

            ResponseData params = (ResponseData) maps.get("params");
            String cmd = (String) maps.get("cmd");
            // maps must carry a non-null "cmd" String, because a switch on a null String throws a
            // NullPointerException; "params" must be a ResponseData, or the cast above fails.
            switch (cmd) {
                case "login":
                    responseLogin(cmd, params);
                    break;
                case "pushOverflagChat":
                    ABMqttUtil.responsePushOverflagChat(activity, fragment, params);
                    break;
                case "pushFormChat":
                    ABMqttUtil.responsePushFormChat(activity, fragment, params);
                    break;
                case "pushChat":
                    ABMqttUtil.responsePushChat(activity, fragment, params);
                    break;
                case "points.read.balance":
                    responseReadBalance(cmd, params);
                    break;
                case "points.send.reward":
                    responsePointsSendReward(cmd, params);
                    break;
                case "logout":
                    logout();
                    break;
                default:
                    responseOtherMsg(cmd, params);
                    break;

            }
        } else if (maps != null) {
            String cmd = (String) maps.get("cmd");
            if (cmd.equals("alice.message.complete") || cmd.equals("logout")) {
                logout();
            }
        }
    }

    private void responseLogin(String cmd, ResponseData params) {
        // The spinner shown by startConnect is hidden even when no pending login command is found.
        this.hideProgressLoading();

        AbstractMsgCommand command = sendList.get(cmd);
        if (command != null) {
            command.handleResponse(params);
            sendList.remove(cmd);
        }
    }

    private void responseOtherMsg(String cmd, ResponseData params) {
        // Map keys are unique, so the loop handles at most one command. Removing it afterwards
        // means a repeated response with the same cmd is ignored, and a cmd with no pending
        // command is dropped.
        if (sendList.containsKey(cmd)) {
            for (Map.Entry<String, AbstractMsgCommand> entry : sendList.entrySet()) {
                if (entry.getKey().equals(cmd)) {
                    AbstractMsgCommand command = entry.getValue();
                    if (command != null) {
                        command.handleResponse(params);
                    }
                }
            }
            sendList.remove(cmd);
        }
    }

    private void responseReadBalance(String cmd, ResponseData params) {
        // One-shot lookup: the command handles the first matching response and is then removed.
        AbstractMsgCommand command = sendList.get(cmd);
        if (command != null) {
            command.handleResponse(params);
            sendList.remove(cmd);
        }
    }

    private void responsePointsSendReward(String cmd, ResponseData params) {
        // The reward command is handled once and then removed, the same way as the balance read.
        AbstractMsgCommand command = sendList.get(cmd);
        if (command != null) {
            command.handleResponse(params);
            sendList.remove(cmd);
        }
    }

    public void addToSendList(AbstractMsgCommand command) {
        // Logout commands are never stored; a "logout" response is handled by calling logout() in
        // onResponse instead.
        if (command instanceof CBLogoutCommand) {
            return;
        }
        sendList.put(command.getCommandName(), command);
    }

    public boolean isInited() {
        return isInited;
    }

    public String getE_type() {
        // Returns "disconnect" while connected is false, and otherwise the empty string.
        if (!connected)
            return "disconnect";
        return "";
    }

    /**
     * 开始转圈
     */
    private void showProgressLoading() {
        ChatMainActivity activity = ChatServiceActivity.getChatActivity();
        ChatMainFragment fragment = ChatServiceActivity.getChatFragment();
        if (activity != null) {
            activity.setShowProgressBarLoading();
        }

        if (fragment != null) {
            fragment.setShowProgressBarLoading();
        }
    }

    /**
     * 停止转圈
     */
    private void hideProgressLoading() {
        ChatMainActivity activity = ChatServiceActivity.getChatActivity();
        ChatMainFragment fragment = ChatServiceActivity.getChatFragment();
        if (activity != null) {
            activity.setHideProgressBarLoading();
        }
        if (fragment != null) {
            fragment.setHideProgressBarLoading();
        }
    }

    //Clears the conversation list in the open chat views
    private void clearConversationDataList() {
        ChatMainActivity activity = ChatServiceActivity.getChatActivity();
        ChatMainFragment fragment = ChatServiceActivity.getChatFragment();
        if (activity != null) {
            activity.clearConversationDataList();
        }
        if (fragment != null) {
            fragment.clearConversationDataList();
        }
    }

    public void startConnect(boolean isReConnect) {
        // The UI reset runs before the connected check. A call while already connected still shows
        // the spinner and clears the list, but it does not reconnect.
        showProgressLoading();
        clearConversationDataList();
        ABKCPMqttHelper.mqttType = -1;
        ABMqttUtil.setUseLocalWelcomeText(false);

        if (connected) {
            return;
        }

        String appId = ElvaServiceController.getInstance().getManufacturerInfo().getAppId();

        String channelUserId = ElvaServiceController.getInstance().getUserInfo().getUserId();
        // A null or empty user id falls back to the device id.
        if (channelUserId == null || channelUserId.equals("")) {
        	channelUserId = ElvaServiceController.getInstance().getDeviceInfo().getDeviceId();
        }

        // With useDeviceId the topics are always keyed by device id; otherwise they use the user
        // id, or the device id when the user id is missing.
        if(ElvaServiceController.getInstance().useDeviceId) {
            topicInfo = new TopicInfo(ElvaServiceController.getInstance().getDeviceInfo().getDeviceId(), appId);
        }else {
            topicInfo = new TopicInfo(channelUserId, appId);
        }

        String kcpIP = getKcpIp();
        int port = getPort();

        // An empty host set through setKcpIp, or a port of 0 set through setPort, falls back to
        // the defaults here.
        if(CommonUtils.isEmpty(kcpIP)) {
            kcpIP = "203.0.113.10";
        }
        if(port == 0) {
            port = 1883;
        }
        try {
            ABKCPMqttHelper.getInstance().startRunConnStatusTask();

            // Publish topics are registered before kcpMqttConnection opens the link.
            for (String suffix : topicSuffixes) {
                ABKCPMqttHelper.getInstance().kcpMqttAddPubTopics(topicInfo.getClientNormalTopic() + suffix);
            }
            ABKCPMqttHelper.getInstance().kcpMqttConnection(appId, topicInfo.getClientSubTopic(), kcpIP, port);

            ABMqttUtil.setLocalWelcomeText(this.vipChat, isReConnect);
            // The reconnect flag is set only after every earlier call in the try block has
            // succeeded.
            if (isReConnect){
                setReConnectStarted(true);
            }
        } catch (Exception e) {
            // Failures are printed and not rethrown, so callers get no signal; the spinner stays
            // shown and the reconnect flag stays unset.
            ThrowableExtension.printStackTrace(e);
        }

    }

    public static String getForumUrl() {
        return forumUrl;
    }
    public static void setForumUrl(String httpsForumUrl) {
        forumUrl = httpsForumUrl;
    }

    public static String getForumBestUrl() {
        return forumBestUrl;
    }
    public static void setForumBestUrl(String forumBestUrl) {
        ABKCPMqtt.forumBestUrl = forumBestUrl;
    }

    /**
     * Builds the FAQ page link from showUrl. For example, type 1, language "en" and app id "A"
     * give showUrl + "?type=1&l=en&appid=A".
     */
    private static String getFAQUrl(int type) {

    String language = ElvaData.getInstance().getUserLanguage();
    String appId = ElvaServiceController.getInstance().getManufacturerInfo().getAppId();
        return showUrl+"?type="+type+"&l="+language+"&appid="+appId;
    }

    public static String getFAQsUrl() {
        // Type 1 is the full FAQ list.
        return getFAQUrl(1);
    }

    public static String getSingleFAQUrl(String faqId) {
        // Type 3 page with the FAQ id appended, for example "...&appid=A&faqid=42".
        return getFAQUrl(3)+"&faqid="+faqId;
    }

    public static String getFAQSectionUrl(String sectionId) {
        // Type 2 page with the section id appended after the app id.
        return getFAQUrl(2)+"&sectionid="+sectionId;
    }
    public static void setShowUrl(String showUrl) {
        ABKCPMqtt.showUrl = showUrl;
    }

    public static String getFaqDataUrl() {
        return faqDataUrl;
    }
    public static void setFaqDataUrl(String faqDataUrl) {
        ABKCPMqtt.faqDataUrl = faqDataUrl;
    }

    public static String getFaqDataUrlForm() {
        return faqDataUrlForm;
    }
    public static void setFaqDataUrlForm(String faqDataUrlForm) {
        ABKCPMqtt.faqDataUrlForm = faqDataUrlForm;
    }

    public static String getFaqYYDataUrl() {
        return faqYYDataUrl;
    }
    public static void setFaqYYDataUrl(String faqYYDataUrl) {
        ABKCPMqtt.faqYYDataUrl = faqYYDataUrl;
    }

    public static String getUploadUrl() {
        return uploadUrl;
    }
    public static void setUploadUrl(String uploadUrl) {
        ABKCPMqtt.uploadUrl = uploadUrl;
    }

    public static String getLogUrl() {
        return logUrl;
    }
    public static void setLogUrl(String logUrl) {
        ABKCPMqtt.logUrl = logUrl;
    }

    public static String getApiDomain() {
        return apiDomain;
    }
    public static void setApiDomain(String apiDomain) {
        ABKCPMqtt.apiDomain = apiDomain;
    }

    public static String getVipChatDomain() {
        return vipChatDomain;
    }
    public static void setVipChatDomain(String vipChatDomain) {
        ABKCPMqtt.vipChatDomain = vipChatDomain;
    }

    private static String getKcpIp() {
        return mKcpIp;
    }
    public static void setKcpIp(String kcpIP) {
        // An empty value makes startConnect use its default host.
        mKcpIp = kcpIP;
    }

    private static int getPort() {
        return mPort;
    }
    public static void setPort(int port) {
        // A value of 0 makes startConnect use port 1883.
        mPort = port;
    }

    private static boolean isReConnectStarted() {
        return reConnectStarted;
    }
    public static void setReConnectStarted(boolean reConnectStarted) {
        // Pass false to let reConnect issue connection requests again.
        ABKCPMqtt.reConnectStarted = reConnectStarted;
    }

    public static boolean getIsReward(){
        return isReward;
    }
    public static void setIsReward(boolean isReward){
         ABKCPMqtt.isReward = isReward;
    }

}
