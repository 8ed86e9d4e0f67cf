// Stand-in for the chat SDK's server, which cannot be had: a Paho client on the same MQTT broker.
// Protocol: the SDK publishes each command as JSON on "elva/c/<appId>/<userId>/<command>"; this
// server answers on the client's subscribe topic "elva/s/<appId>/<userId>" with
// {"cmd":<command>,"params":{...}}.
//   login               {appId,...}  -> {code:0,timeMillis} and a session for the user;
//                                       {code:1,msg} when appId is not the topic's
//   alice.message.chat  {msg,answer_type?} -> the bot's answer (below); "logout" without session
//   logout              {}           -> ends the session, answered with "logout" if there was one
// The bot looks the message up in the FAQs given to addFaq: an FAQ matches when the message holds
// its question or one of its tags, the best match being the one with the most tags found. It
// answers {msg,question,timeMillis,alicekm:{type:"faq",id},url2:{title,content,type:"3",id},
// tags:[{name,id}],actions:[{action,reply}] (the other matches)}; with no match, or when the
// client asks for answer_type "wildcard", {msg,question,timeMillis,alicekm:{type:"wildcard"}}.
package standin.chat;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ChatServer implements MqttCallback {
    private final MqttAsyncClient client;
    /** user ("appId/userId") -> login time */
    private final Map<String, Long> sessions = new ConcurrentHashMap<>();
    private final List<Faq> faqs = new CopyOnWriteArrayList<>();
    private final List<String> tagNames = new CopyOnWriteArrayList<>();

    private static class Faq {
        int id;
        String question, answer;
        List<String> tags = new ArrayList<>();

        int score(String msg) {
            int n = msg.contains(question) ? 1 : 0;
            for (String t : tags) if (msg.contains(t)) n++;
            return n;
        }
    }

    public ChatServer(String host, int port) throws MqttException {
        client = new MqttAsyncClient("tcp://" + host + ":" + port, "elva-server-" + System.nanoTime(), new MemoryPersistence());
        client.setCallback(this);
        client.connect().waitForCompletion(10000);
        client.subscribe("elva/c/+/+/+", 1).waitForCompletion(10000);
    }

    public synchronized void addFaq(int id, String question, String answer, String... tags) {
        Faq f = new Faq();
        f.id = id;
        f.question = question;
        f.answer = answer;
        for (String t : tags) {
            f.tags.add(t);
            if (!tagNames.contains(t)) tagNames.add(t);
        }
        faqs.add(f);
    }

    public void close() throws MqttException {
        client.disconnect().waitForCompletion(5000);
        client.close();
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) {
        try {
            handle(topic.split("/"), message);
        } catch (JSONException | MqttException e) {
            e.printStackTrace();
        }
    }

    private void handle(String[] topicLevels, MqttMessage message) throws JSONException, MqttException {
        String user = topicLevels[2] + "/" + topicLevels[3];
        JSONObject in = new JSONObject(new String(message.getPayload(), StandardCharsets.UTF_8));
        switch (topicLevels[4]) {
            case "login":
                if (!topicLevels[2].equals(in.optString("appId"))) {
                    reply(user, "login", new JSONObject().put("code", 1).put("msg", "应用不符"));
                    break;
                }
                sessions.put(user, System.currentTimeMillis());
                reply(user, "login", new JSONObject().put("code", 0).put("timeMillis", System.currentTimeMillis()));
                break;
            case "alice.message.chat":
                if (!sessions.containsKey(user)) reply(user, "logout", new JSONObject());
                else reply(user, "alice.message.chat", answer(in.optString("msg"), "wildcard".equals(in.optString("answer_type"))));
                break;
            case "logout":
                if (sessions.remove(user) != null) reply(user, "logout", new JSONObject());
                break;
        }
    }

    private JSONObject answer(String msg, boolean wildcard) throws JSONException {
        List<Faq> hits = new ArrayList<>();
        if (!wildcard) {
            for (Faq f : faqs) if (f.score(msg) > 0) hits.add(f);
            hits.sort((a, b) -> b.score(msg) - a.score(msg));
        }
        JSONObject out = new JSONObject().put("timeMillis", System.currentTimeMillis()).put("question", msg);
        if (hits.isEmpty()) {
            return out.put("msg", "抱歉，没有找到与“" + msg + "”相关的答案，请换个问法试试。")
                    .put("alicekm", new JSONObject().put("type", "wildcard").put("id", ""));
        }
        Faq best = hits.get(0);
        JSONArray tags = new JSONArray();
        for (String tag : best.tags) tags.put(new JSONObject().put("name", tag).put("id", tagNames.indexOf(tag) + 1));
        JSONArray actions = new JSONArray();
        for (Faq f : hits.subList(1, hits.size())) actions.put(new JSONObject().put("action", f.question).put("reply", f.answer));
        return out.put("question", best.question).put("msg", best.answer)
                .put("alicekm", new JSONObject().put("type", "faq").put("id", String.valueOf(best.id)))
                .put("url2", new JSONObject().put("title", best.question).put("content", best.answer).put("type", "3").put("id", String.valueOf(best.id)))
                .put("tags", tags).put("actions", actions);
    }

    private void reply(String user, String cmd, JSONObject params) throws JSONException, MqttException {
        String json = new JSONObject().put("cmd", cmd).put("params", params).toString();
        client.publish("elva/s/" + user, json.getBytes(StandardCharsets.UTF_8), 1, false);
    }

    @Override
    public void connectionLost(Throwable cause) {
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
    }
}
