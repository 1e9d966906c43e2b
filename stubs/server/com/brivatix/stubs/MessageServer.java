package com.brivatix.stubs;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

/**
 * REPLACEMENT of the SDK's message server (websocket), for the tests and the example only. It
 * speaks the SDK's text frames: client commands
 * "len prio chat &gt; cmd appid uid topic type seq\r\nbody", replies
 * "len prio chat &lt; cmd code msg\r\nbody" and pushes "len prio chat &gt; cmd appid from topic type\r\nbody".
 *
 * A connection must first hand over a code that {@link SdkServer} gave out at /login/user. A join
 * opens the topic when it is new (its first member owns it and manages it) and answers with its
 * users, counts and private info; sendtopic and senduser are relayed to the other members;
 * settopicprivate sets, adds to or subtracts from a private value; the owner and managers set and
 * delete managers, shut-ups and kicks, which are relayed to every member. Joins, leaves and
 * private values are pushed to the members as updatetopicinfo. Refused commands get an error code.
 */
public class MessageServer extends WebSocketServer {
    public static final int OK = 200;
    public static final int ERR_BAD_COMMAND = 501;
    public static final int ERR_HANDSHAKE = 601;
    public static final int ERR_NOT_HANDSHAKED = 602;
    public static final int ERR_NO_TOPIC = 620;
    public static final int ERR_NOT_MEMBER = 621;
    public static final int ERR_NOT_MANAGER = 630;
    public static final int ERR_SHUT_UP = 631;
    public static final int ERR_KICKED = 633;

    private static final String[] COMMANDS = {"handshake", "createtopic", "deletetopic", "jointopic",
            "leavetopic", "sendtopic", "senduser", "setmanager", "delmanager", "setshutup", "delshutup",
            "setkickuser", "delkickuser", "updatetopicinfo", "settopicprivate"};

    private final SdkServer mSdk;
    private final Map<String, Topic> mTopics = new LinkedHashMap<>();
    /** Guards the topics; not the server's own monitor, which stop() holds while it waits. */
    private final Object mLock = new Object();

    private static class Topic {
        final String name;
        final Map<WebSocket, String> members = new LinkedHashMap<>();
        final Set<String> managers = new LinkedHashSet<>();
        final Set<String> shutups = new LinkedHashSet<>();
        final Set<String> kicked = new LinkedHashSet<>();
        final Map<String, String> privateInfo = new LinkedHashMap<>();
        int watched;

        Topic(String name) {
            this.name = name;
        }
    }

    /** The state of one connection: its user once the handshake passed. */
    private static class Session {
        String appId;
        String uid;
    }

    public MessageServer(SdkServer sdk) {
        super(new InetSocketAddress("127.0.0.1", 0));
        mSdk = sdk;
        setReuseAddr(true);
    }

    /** Starts listening and points the SDK server's message login here. */
    public static MessageServer start(SdkServer sdk) throws InterruptedException {
        return listen(new MessageServer(sdk));
    }

    /** Starts the given server (a subclass, say) listening and points its SDK server's message login here. */
    public static MessageServer listen(MessageServer server) throws InterruptedException {
        server.start();
        long deadline = System.currentTimeMillis() + 10_000;
        while (server.getPort() == 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        server.takeLogins();
        return server;
    }

    /** Points the SDK server's message login here. */
    public void takeLogins() {
        mSdk.setMessageProxy("ws://127.0.0.1:" + getPort() + "/");
    }

    /** How many connections are open. */
    public int connectionCount() {
        return getConnections().size();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        conn.setAttachment(new Session());
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        synchronized (mLock) {
            for (Topic topic : new ArrayList<>(mTopics.values())) {
                String uid = topic.members.remove(conn);
                if (uid != null) {
                    pushUpdate(topic, obj("leave", users(uid)));
                }
            }
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onMessage(WebSocket conn, String frame) {
        synchronized (mLock) {
            message(conn, frame);
        }
    }

    private void message(WebSocket conn, String frame) {
        int lineEnd = frame.indexOf("\r\n");
        String[] head = (lineEnd < 0 ? frame : frame.substring(0, lineEnd)).trim().split("\\s+");
        String body = lineEnd < 0 ? "" : frame.substring(lineEnd + 2);
        if (head.length < 10) {
            reply(conn, "unknown", ERR_BAD_COMMAND, "");
            return;
        }
        String cmd = head[4];
        Session session = conn.getAttachment();
        try {
            JsonObject json = body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
            if (cmd.equals("handshake")) {
                if (mSdk.hasMessageKey(text(json, "code", null))) {
                    session.appId = head[5];
                    session.uid = head[6];
                    reply(conn, cmd, OK, "");
                } else {
                    reply(conn, cmd, ERR_HANDSHAKE, "");
                }
            } else if (session.uid == null) {
                reply(conn, cmd, ERR_NOT_HANDSHAKED, "");
            } else {
                command(conn, session, cmd, head[7], head[8], json, body);
            }
        } catch (RuntimeException e) {
            reply(conn, cmd, ERR_BAD_COMMAND, "");
        }
    }

    private void command(WebSocket conn, Session session, String cmd, String topicName, String type,
                         JsonObject json, String body) {
        if (cmd.equals("createtopic") || cmd.equals("jointopic")) {
            String name = text(json, "topic", "");
            Topic topic = mTopics.computeIfAbsent(name, Topic::new);
            if (cmd.equals("createtopic")) {
                topic.managers.add(session.uid);
                reply(conn, cmd, OK, "");
            } else if (topic.kicked.contains(session.uid)) {
                reply(conn, cmd, ERR_KICKED, "");
            } else {
                join(conn, session, topic);
            }
            return;
        }
        Topic topic = mTopics.get(cmd.equals("leavetopic") ? text(json, "topic", "") : topicName);
        if (topic == null) {
            reply(conn, cmd, ERR_NO_TOPIC, "");
        } else if (!topic.members.containsKey(conn)) {
            reply(conn, cmd, ERR_NOT_MEMBER, "");
        } else if (cmd.equals("leavetopic")) {
            topic.members.remove(conn);
            reply(conn, cmd, OK, "");
            pushUpdate(topic, obj("leave", users(session.uid)));
        } else if (cmd.equals("sendtopic") || cmd.equals("senduser")) {
            if (topic.shutups.contains(session.uid)) {
                reply(conn, cmd, ERR_SHUT_UP, "");
                return;
            }
            List<String> to = cmd.equals("senduser")
                    ? List.of(text(json, "users", "").split(",")) : null;
            reply(conn, cmd, OK, "");
            for (Map.Entry<WebSocket, String> member : topic.members.entrySet()) {
                if (member.getKey() != conn && (to == null || to.contains(member.getValue()))) {
                    push(member.getKey(), cmd, session, topic.name, type, body);
                }
            }
        } else if (cmd.equals("settopicprivate")) {
            String name = text(json, "name", "");
            String value = text(json, "private", "");
            String action = text(json, "action", "update");
            if (!action.equals("update")) {
                long now = Long.parseLong(topic.privateInfo.getOrDefault(name, "0"));
                long step = Long.parseLong(value);
                value = String.valueOf(action.equals("sub") ? now - step : now + step);
            }
            topic.privateInfo.put(name, value);
            reply(conn, cmd, OK, "");
            JsonArray privateInfo = new JsonArray();
            privateInfo.add(obj(name, new JsonPrimitive(value)));
            pushUpdate(topic, obj("privateinfo", privateInfo));
        } else if (cmd.matches("(set|del)(manager|shutup|kickuser)")) {
            if (!topic.managers.contains(session.uid)) {
                reply(conn, cmd, ERR_NOT_MANAGER, "");
                return;
            }
            String uid = text(json, "uid", "");
            Set<String> set = cmd.endsWith("manager") ? topic.managers
                    : cmd.endsWith("shutup") ? topic.shutups : topic.kicked;
            if (cmd.startsWith("set")) {
                set.add(uid);
            } else {
                set.remove(uid);
            }
            reply(conn, cmd, OK, "");
            for (WebSocket member : topic.members.keySet()) {
                push(member, cmd, session, topic.name, type, body);
            }
            if (cmd.equals("setkickuser")) {
                topic.members.values().removeIf(uid::equals);
                pushUpdate(topic, obj("leave", users(uid)));
            }
        } else {
            reply(conn, cmd, ERR_BAD_COMMAND, "");
        }
    }

    private void join(WebSocket conn, Session session, Topic topic) {
        if (topic.members.isEmpty() && topic.managers.isEmpty()) {
            topic.managers.add(session.uid);
        }
        topic.members.put(conn, session.uid);
        topic.watched++;
        JsonArray privateInfo = new JsonArray();
        topic.privateInfo.forEach((k, v) -> privateInfo.add(obj(k, new JsonPrimitive(v))));
        JsonArray members = new JsonArray();
        new LinkedHashSet<>(topic.members.values()).forEach(members::add);
        JsonObject info = obj("topic", new JsonPrimitive(topic.name), "users", members,
                "attribute", attribute(topic), "privateinfo", privateInfo,
                "managers", users(topic.managers.toArray(new String[0])),
                "shutups", users(topic.shutups.toArray(new String[0])),
                "kickusers", users(topic.kicked.toArray(new String[0])));
        reply(conn, "jointopic", OK, info.toString());
        JsonObject update = obj("join", users(session.uid), "attribute", attribute(topic));
        for (WebSocket member : topic.members.keySet()) {
            if (member != conn) {
                push(member, "updatetopicinfo", session, topic.name, "sys", update.toString());
            }
        }
    }

    private void pushUpdate(Topic topic, JsonObject update) {
        update.add("attribute", attribute(topic));
        Session server = new Session();
        server.appId = "system";
        server.uid = "system";
        for (WebSocket member : topic.members.keySet()) {
            push(member, "updatetopicinfo", server, topic.name, "sys", update.toString());
        }
    }

    private static JsonObject attribute(Topic topic) {
        return obj("watching_count", new JsonPrimitive(topic.members.size()),
                "watched_count", new JsonPrimitive(topic.watched));
    }

    private static JsonArray users(String... uids) {
        JsonArray array = new JsonArray();
        for (String uid : uids) {
            array.add(obj("uid", new JsonPrimitive(uid)));
        }
        return array;
    }

    private static JsonObject obj(Object... keysAndValues) {
        JsonObject object = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            object.add((String) keysAndValues[i], (JsonElement) keysAndValues[i + 1]);
        }
        return object;
    }

    private static String text(JsonObject json, String key, String fallback) {
        JsonElement value = json.get(key);
        return value == null || value.isJsonNull() ? fallback : value.getAsString();
    }

    private static void reply(WebSocket conn, String cmd, int code, String body) {
        send(conn, "< " + cmd + " " + code + " " + (code == OK ? "ok" : "error"), body);
    }

    private static void push(WebSocket conn, String cmd, Session from, String topic, String type, String body) {
        send(conn, "> " + cmd + " " + from.appId + " " + from.uid + " " + topic + " " + type, body);
    }

    private static void send(WebSocket conn, String head, String body) {
        if (conn.isOpen()) {
            conn.send(body.getBytes(StandardCharsets.UTF_8).length + " 0 chat " + head + "\r\n" + body);
        }
    }
}
