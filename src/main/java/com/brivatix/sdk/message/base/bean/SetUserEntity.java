package com.brivatix.sdk.message.base.bean;

/** The body of a set manager / shut-up / kick command: the user and the time in seconds. */
public class SetUserEntity {
    private String uid;
    private int time;

    public String getUid() {
        return uid;
    }
}
