package com.brivatix.sdk.core.bean;

/**
 * The message server's websocket address and the code its handshake takes.
 */
public class MessageSrvEntity {
    private String proxy;
    private String key;

    public String getProxy() {
        return proxy;
    }

    public String getKey() {
        return key;
    }
}
