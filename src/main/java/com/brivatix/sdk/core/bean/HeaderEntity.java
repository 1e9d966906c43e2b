package com.brivatix.sdk.core.bean;

/**
 * A request header that a redirect hop must be called with.
 */
public class HeaderEntity {
    private String header;
    private String value;

    public String getHeader() {
        return header;
    }

    public String getValue() {
        return value;
    }
}
