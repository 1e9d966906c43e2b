/*
 * One user entry of a parsed list. A missing uid reads null.
 */
package com.brivatix.sdk.message.base.bean;

public class UserInfoEntity {
    private String uid;

    public String getUid() {
        return uid;
    }
}
