/*
 * Robolectric tests of EVMessage's topic join, send, likes, server-side errors, reconnect and
 * close, with MessagePeer as a second member, against the stub SDK and message servers. setUp
 * connects a fresh client whose Recorder turns every callback into one string in events; tests
 * then wait through await for exact strings there or in a peer's received frames. The message
 * server is started once and shared by later tests, so topics carry nanoTime to stay distinct and
 * connection counts are compared with a reading taken before each close.
 */
package com.brivatix.sdk.message;

import static com.brivatix.sdk.Host.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brivatix.sdk.Host;
import com.brivatix.sdk.message.wrapper.EVMessage;
import com.brivatix.sdk.message.wrapper.MessageCallback;
import com.brivatix.stubs.MessageServer;
import com.brivatix.stubs.SdkServer;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshakeBuilder;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * One EVMessage client (the SDK keeps one message connection per process) and a bare protocol
 * peer, against the replacement SDK server and message server.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageTest {
    private static MessageServer messageServer;
    private final List<String> events = new CopyOnWriteArrayList<>();
    private SdkServer sdk;
    private EVMessage message;

    @Before
    public void setUp() throws Exception {
        Host.initSdk();
        sdk = Host.server();
        if (messageServer == null) {
            messageServer = MessageServer.start(sdk);
        }
        message = new EVMessage(context());
        message.setMessageCallback(new Recorder());
        message.connect();
        // Each test starts from a client the server has accepted, with connected recorded once.
        await(() -> events.contains("connected"));
    }

    @Test
    public void joinSendLikeAndClose() throws Exception {
        String topic = "room-" + System.nanoTime();
        message.joinTopic(topic);
        // Membership lists name this client user-a.
        await(() -> events.contains("joinOK [user-a] " + topic));

        MessagePeer peer = peer("peer-b");
        // Peer joins carry the topic in the JSON body, while the header's topic and type fields
        // hold the literal null.
        peer.send("jointopic", "null", "null", "{\"topic\":\"" + topic + "\"}");
        await(() -> events.contains("userJoin [peer-b]"));
        // Two watchers now: this client and the peer.
        await(() -> events.contains("watching 2"));

        // frame lengths count UTF-8 bytes, not characters
        message.send("my-data", "hello 你好", topic);
        // The peer receives the message under a header naming the command, app, sender and topic.
        await(() -> peer.got("> sendtopic stub-app user-a " + topic));
        assertTrue(peer.got("{\"context\":\"hello 你好\",\"userdata\":\"my-data\"}"));

        peer.send("sendtopic", topic, "msg", "{\"context\":\"hi 世界\",\"userdata\":\"peer-data\"}");
        await(() -> events.contains("message hi 世界 peer-data peer-b " + topic));

        message.addLikeCount(topic, 2);
        message.addLikeCount(topic, 1);
        // Likes add up on the server: 2 + 1 gives 3, then adding 4 gives 7, each total coming back
        // through onLikeCount.
        await(() -> events.contains("likes 3"));
        message.addLikeCount(topic, 4);
        await(() -> events.contains("likes 7"));

        int open = messageServer.connectionCount();
        message.close();
        // close must end exactly one server connection, measured against the count read before it.
        await(() -> messageServer.connectionCount() == open - 1);
        peer.closeBlocking();
        await(() -> events.contains("close"));
        // onClose is reported exactly once, even after the peer also leaves.
        assertEquals(1, Collections.frequency(events, "close"));
    }

    @Test
    public void aConnectionTheServerClosesIsReconnectedAndTheTopicJoinedAgain() throws Exception {
        // connected again after a close of its own, the client still reconnects a drop
        int first = messageServer.connectionCount();
        message.close();
        await(() -> events.contains("close") && messageServer.connectionCount() == first - 1);
        message.connect();
        // Two connected events: setUp's connection and this one.
        await(() -> Collections.frequency(events, "connected") == 2);

        String topic = "drop-" + System.nanoTime();
        message.joinTopic(topic);
        String joined = "joinOK [user-a] " + topic;
        await(() -> events.contains(joined));

        // Closing every connection from the server side imitates a drop; the client must reconnect
        // and join the topic again on its own.
        for (WebSocket conn : messageServer.getConnections()) {
            conn.close();
        }
        // A second joinOK for the same topic shows the rejoin.
        await(() -> Collections.frequency(events, joined) == 2);
        assertTrue(events.containsAll(List.of("reconnecting", "reconnected")));
        assertEquals(3, Collections.frequency(events, "connected"));

        // a close() during the reconnect's back-off ends the reconnect
        int open = messageServer.connectionCount();
        for (WebSocket conn : messageServer.getConnections()) {
            conn.close();
        }
        // Waits until the second drop's back-off has begun before closing.
        await(() -> Collections.frequency(events, "reconnecting") == 2);
        message.close();
        // Long enough for a pending reconnect to have connected; the server count shows it did
        // not.
        Thread.sleep(2500);
        assertEquals(open - 1, messageServer.connectionCount());
    }

    @Test
    public void aCloseWhileTheReconnectConnectsEndsTheNewConnectionAndReportsOnClose() throws Exception {
        // a message server that holds its answer to every connect after the first
        AtomicInteger connects = new AtomicInteger();
        CountDownLatch answer = new CountDownLatch(1);
        // The second and later handshakes wait on answer, so a reconnect stays held mid-connect
        // until it is released.
        MessageServer slow = new MessageServer(sdk) {
            @Override
            public ServerHandshakeBuilder onWebsocketHandshakeReceivedAsServer(WebSocket conn, Draft draft,
                    ClientHandshake request) throws InvalidDataException {
                try {
                    if (connects.incrementAndGet() > 1) {
                        answer.await();
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return super.onWebsocketHandshakeReceivedAsServer(conn, draft, request);
            }
        };
        message.close();
        await(() -> events.contains("close"));
        try {
            // slow listens before connect, so the client's connections reach it.
            MessageServer.listen(slow);
            message.connect();
            await(() -> Collections.frequency(events, "connected") == 2);
            message.joinTopic("harbor");
            await(() -> events.contains("joinOK [user-a] harbor"));

            for (WebSocket conn : slow.getConnections()) {
                conn.close();
            }
            await(() -> connects.get() == 2); // the reconnect's connect, after its back-off
            // close runs while the reconnect's handshake is held, and only then is the handshake
            // let through.
            message.close();
            answer.countDown();
            // A second close event and no open connections show the released connection was ended
            // rather than kept.
            await(() -> Collections.frequency(events, "close") == 2 && slow.connectionCount() == 0);
            // The pause checks that no late reconnect follows.
            Thread.sleep(300);
            assertEquals(2, Collections.frequency(events, "close"));
            assertFalse(events.contains("reconnected"));
            assertEquals(0, slow.connectionCount());
        } finally {
            // Released again in finally so a held handshake cannot block stop when an assertion
            // fails.
            answer.countDown();
            slow.stop();
            messageServer.takeLogins();
        }
    }

    @Test
    public void serverErrorsReachOnErrorAsEVMessageMapsThem() throws Exception {
        message.send("my-data", "hello", "no-such-topic");
        // Sending to a topic that does not exist maps to -3003.
        await(() -> events.contains("error -3003"));

        String topic = "owned-" + System.nanoTime();
        MessagePeer owner = peer("owner-c");
        owner.send("jointopic", "null", "null", "{\"topic\":\"" + topic + "\"}");
        await(() -> owner.got("< jointopic 200"));
        message.joinTopic(topic);
        await(() -> events.contains("joinOK [owner-c, user-a] " + topic));
        // The first member mutes user-a for 60; the client reports it through onShutups with type
        // 0, and its next send fails with -3004.
        owner.send("setshutup", topic, "sys", "{\"uid\":\"user-a\",\"time\":60}");
        await(() -> events.contains("shutups [user-a] 0"));
        message.send("my-data", "muted", topic);
        await(() -> events.contains("error -3004"));
        int open = messageServer.connectionCount();
        owner.closeBlocking();
        message.close();
        // Both the owner's and the client's connections must end.
        await(() -> messageServer.connectionCount() == open - 2);
    }

    /** Host.await, naming the events seen so far when it times out. */
    private void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        try {
            Host.await(condition);
        } catch (AssertionError e) {
            throw new AssertionError("timed out; events: " + events, e);
        }
    }

    private MessagePeer peer(String uid) throws Exception {
        MessagePeer peer = new MessagePeer("ws://127.0.0.1:" + messageServer.getPort() + "/", uid);
        peer.connectBlocking();
        // Peers authenticate with a fresh key from the stub SDK server and are usable only after
        // the 200 answer.
        peer.send("handshake", "null", "null", "{\"code\":\"" + sdk.newMessageKey() + "\"}");
        await(() -> peer.got("< handshake 200"));
        return peer;
    }

    /**
     * Each callback appends one string built from a fixed word and its arguments, and tests match
     * these strings exactly.
     */
    private class Recorder implements MessageCallback {
        public void onConnected() { events.add("connected"); }
        public void onJoinOK(List<String> users, String topic) { events.add("joinOK " + users + " " + topic); }
        public void onNewMessage(String msg, String userdata, String userid, String topic) {
            events.add("message " + msg + " " + userdata + " " + userid + " " + topic);
        }
        public void onUserJoin(List<String> users) { events.add("userJoin " + users); }
        public void onUserLeave(List<String> users) { events.add("userLeave " + users); }
        public void onLikeCount(int count) { events.add("likes " + count); }
        public void onWatchingCount(int count) { events.add("watching " + count); }
        public void onWatchedCount(int count) { events.add("watched " + count); }
        public void onRiceRoll(int count) { events.add("rice " + count); }
        public void onManagers(List<String> users, int type) { events.add("managers " + users + " " + type); }
        public void onShutups(List<String> users, int type) { events.add("shutups " + users + " " + type); }
        public void onKickUsers(List<String> users, int type) { events.add("kicks " + users + " " + type); }
        public void onPrivateInfo(List<String> info) { events.add("private " + info); }
        public void onError(int code) { events.add("error " + code); }
        public void onReconnecting() { events.add("reconnecting"); }
        public void onReconnected() { events.add("reconnected"); }
        public void onReconnectFailed() { events.add("reconnectFailed"); }
        public void onClose() { events.add("close"); }
    }
}
