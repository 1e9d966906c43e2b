/*
 * Carries the trace id parsed from the SDK init response.
 */
package com.brivatix.sdk.core.bean;

public class SdkInitEntity {
    private String traceid;

    public String getTraceid() {
        return traceid;
    }
}
