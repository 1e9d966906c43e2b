/*
 * Holds a video id with lists of stream addresses and lid values, each null until set. The getters
 * return the stored lists themselves, so a caller's changes to a list show here.
 */
package com.brivatix.sdk.core.bean;

import java.util.List;

public class WatchVideoEntity {
    private List<String> stream_addr;
    private List<String> lid;
    private String vid;

    public List<String> getStream_addr() {
        return stream_addr;
    }

    public void setStream_addr(List<String> stream_addr) {
        this.stream_addr = stream_addr;
    }

    public List<String> getLid() {
        return lid;
    }

    public void setLid(List<String> lid) {
        this.lid = lid;
    }

    public String getVid() {
        return vid;
    }

    public void setVid(String vid) {
        this.vid = vid;
    }
}
