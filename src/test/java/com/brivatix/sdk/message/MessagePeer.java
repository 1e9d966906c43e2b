/*
 * A bare WebSocket client that plays a second topic member: send wraps a body in a one-line
 * protocol header, every text message received is kept in frames, and got searches them by
 * substring. It must be connected before it sends.
 */
package com.brivatix.sdk.message;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

/** A second member of a topic, on another "device": a bare protocol client. */
class MessagePeer extends WebSocketClient {
    final List<String> frames = new CopyOnWriteArrayList<>();
    private final String uid;
    private int seq;

    MessagePeer(String proxy, String uid) {
        super(URI.create(proxy));
        this.uid = uid;
    }

    /**
     * The header opens with the body's length in UTF-8 bytes, not characters, and ends with a
     * per-peer sequence number starting at 1, then CRLF and the body.
     */
    void send(String cmd, String topic, String type, String body) {
        send(body.getBytes(StandardCharsets.UTF_8).length + " 0 chat > " + cmd + " stub-app " + uid
                + " " + topic + " " + type + " " + (++seq) + "\r\n" + body);
    }

    boolean got(String text) {
        for (String frame : frames) {
            if (frame.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onMessage(String message) {
        frames.add(message);
    }

    @Override
    public void onOpen(ServerHandshake handshake) {
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
    }

    @Override
    public void onError(Exception ex) {
    }
}
