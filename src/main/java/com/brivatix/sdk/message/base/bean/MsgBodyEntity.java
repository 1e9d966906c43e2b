package com.brivatix.sdk.message.base.bean;

/** The body of a topic message. */
public class MsgBodyEntity {
    private String context;
    private String userdata;

    public String getContext() {
        return context;
    }

    public String getUserdata() {
        return userdata;
    }
}
