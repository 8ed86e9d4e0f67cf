/*
 * Keeps one shared client field. Every Paho callback captures the client it was made for and
 * compares it with that field, so late events from a replaced or logged-out client change nothing.
 * connLost is written from Paho's threads and read by the timer thread, while all calls into
 * ABKCPMqtt are posted to the main looper. The expected order is: register the publish topics,
 * connect, then start the status task so that a drop leads to another attempt.
 */
package com.miraro.chatbot.mqtt;

import android.os.Handler;
import android.os.Looper;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.miraro.chatbot.core.mqtt.NetMQTT;
import com.miraro.chatbot.utils.ABJsonUtil;
import com.miraro.chatbot.utils.Log;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The MQTT link through the Paho client. Once connected it subscribes to the client's topic and
 * asks ABKCPMqtt to log in; each message there, {"cmd":..., "params":{...}}, goes to
 * ABKCPMqtt.onResponse. Both run on the main thread. Only the registered publish topics are sent
 * on. While the status task runs, a connection that failed or dropped is opened again.
 */
public class ABKCPMqttHelper {
    public static int mqttType;
    private static final ABKCPMqttHelper instance = new ABKCPMqttHelper();
    /**
     * Topics are matched by exact string, so "<topic>/logout" is sent only if that full string was
     * registered as well.
     */
    private final Set<String> pubTopics = new HashSet<String>();
    /**
     * volatile because connect and logout run on the caller's thread while the callbacks compare
     * against this field from Paho's threads.
     */
    private volatile MqttAsyncClient client;
    /**
     * Set to true by a drop or a failed connect, and back to false by a successful subscribe or by
     * logout. The status timer polls it.
     */
    private volatile boolean connLost;
    private Timer connStatusTimer;

    public static ABKCPMqttHelper getInstance() {
        return instance;
    }

    public void kcpMqttAddPubTopics(String topic) {
        pubTopics.add(topic);
    }

    public void kcpMqttConnection(String appId, final String subTopic, String ip, int port) throws MqttException {
        // The old link is closed before the new one takes the field, so only one client is ever
        // live.
        if (client != null) {
            close(client);
        }
        // The client id is appId, "_" and the hex of nanoTime, for example "a1" and 255 give
        // "a1_ff". A fresh id per attempt keeps the broker from dropping the new link as a
        // duplicate of the old one. Unsent QoS 1 messages are kept only in memory.
        final MqttAsyncClient c = new MqttAsyncClient("tcp://" + ip + ":" + port, appId + "_" + Long.toHexString(System.nanoTime()), new MemoryPersistence());
        client = c;
        c.setCallback(new MqttCallback() {
            @Override
            public void connectionLost(Throwable cause) {
                // A drop reported by a client that is no longer current is ignored.
                if (c != client) {
                    return;
                }
                connLost = true;
                // Paho calls back on its own thread, so ABKCPMqtt's state is changed only on the
                // main thread.
                post(new Runnable() {
                    @Override
                    public void run() {
                        ABKCPMqtt.connected = false;
                    }
                });
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) {
                // Decoded as UTF-8, which matches the encoding kcpMqttSendMsg uses.
                String json = new String(message.getPayload(), StandardCharsets.UTF_8);
                Log.getInstance().debug("Elva kcp receive:" + json);
                final Map<String, Object> maps = ABJsonUtil.getResponseMap(json);
                // A null here means the payload was not JSON or had no "cmd", and the message is
                // dropped.
                if (maps != null) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            ABKCPMqtt.getInstance().onResponse(maps);
                        }
                    });
                }
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
            }
        });
        MqttConnectOptions options = new MqttConnectOptions();
        // An attempt that gets no answer within 10 seconds fails through onFailure.
        options.setConnectionTimeout(10);
        c.connect(options, null, new IMqttActionListener() {
            @Override
            public void onSuccess(IMqttToken token) {
                try {
                    // The subscription is made only after the connect succeeds, and login is sent
                    // only after the subscription succeeds, so the login reply cannot arrive
                    // before anyone listens.
                    c.subscribe(subTopic, 1, null, new IMqttActionListener() {
                        @Override
                        public void onSuccess(IMqttToken token) {
                            // connLost is cleared only once the reply topic is subscribed.
                            connLost = false;
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    ABKCPMqtt.getInstance().sendLoginCommand();
                                }
                            });
                        }

                        @Override
                        public void onFailure(IMqttToken token, Throwable e) {
                            // Failures of connect, of subscribe and of the subscribe call itself
                            // all end in connectFailed.
                            connectFailed(c, e);
                        }
                    });
                } catch (MqttException e) {
                    connectFailed(c, e);
                }
            }

            @Override
            public void onFailure(IMqttToken token, Throwable e) {
                connectFailed(c, e);
            }
        });
    }

    private void connectFailed(MqttAsyncClient c, Throwable e) {
        Log.getInstance().debug("Elva kcp connect failed:" + e);
        // A failure of a superseded client must not mark the current link as lost.
        if (c != client) {
            return;
        }
        // With this flag set, the status task asks ABKCPMqtt to reconnect within about 5 seconds.
        connLost = true;
        post(new Runnable() {
            @Override
            public void run() {
                ABKCPMqtt.setReConnectStarted(false);
            }
        });
    }

    public void kcpMqttSendMsg(String topic, String msg) {
        // A null client means no connection has been made yet, or the client has logged out.
        if (client == null || !pubTopics.contains(topic)) {
            Log.getInstance().debug("Elva kcp not sent:" + topic);
            return;
        }
        try {
            // Sent at QoS 1 and not retained. If publishing throws, the stack trace is printed and
            // the message is not sent.
            client.publish(topic, msg.getBytes(StandardCharsets.UTF_8), 1, false);
        } catch (MqttException e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * Tells the server on "<topic>/logout" that the client leaves, stops reading subTopic and
     * closes the link.
     */
    public void kcpMqttLogout(String topic, String subTopic) {
        MqttAsyncClient c = client;
        if (c == null) {
            return;
        }
        // The logout message has to go out before the field is cleared, because kcpMqttSendMsg
        // refuses to send once client is null.
        kcpMqttSendMsg(topic + "/logout", "{}");
        // Once the field is cleared, callbacks from this client fail the stale check and connLost
        // stays false, so no reconnect follows the logout.
        client = null;
        connLost = false;
        try {
            // Unsubscribing needs a live connection, so it is skipped once the link is down.
            if (c.isConnected()) {
                c.unsubscribe(subTopic);
            }
        } catch (MqttException e) {
            ThrowableExtension.printStackTrace(e);
        }
        close(c);
    }

    private static void close(MqttAsyncClient c) {
        try {
            if (c.isConnected()) {
                // Waits up to 1 second for work in progress and 1 second for the disconnect, then
                // force-closes the client either way.
                c.disconnectForcibly(1000, 1000);
            }
            c.close(true);
        } catch (MqttException e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    public boolean isConnLost() {
        return connLost;
    }

    /**
     * Any earlier timer is cancelled first, so repeated calls leave a single task. The daemon
     * thread first checks after 5 seconds and then every 5 seconds.
     */
    public void startRunConnStatusTask() {
        cancelRunConnStatusTask();
        connStatusTimer = new Timer("elva-conn-status", true);
        connStatusTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // While the link stays lost, a reconnect is posted every 5 seconds. For example, a
                // drop at 0 s is retried at the next tick, no later than 5 s.
                if (connLost) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            ABKCPMqtt.getInstance().reConnect(NetMQTT.getInstance().isVipChat());
                        }
                    });
                }
            }
        }, 5000, 5000);
    }

    /**
     * After this, connLost no longer triggers a reconnect.
     */
    public void cancelRunConnStatusTask() {
        if (connStatusTimer != null) {
            connStatusTimer.cancel();
            connStatusTimer = null;
        }
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
