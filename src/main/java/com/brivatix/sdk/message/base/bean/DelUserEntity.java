package com.brivatix.sdk.message.base.bean;

/** The body of a delete manager / shut-up / kick command. */
public class DelUserEntity {
    private String uid;

    public String getUid() {
        return uid;
    }
}
