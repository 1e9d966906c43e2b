package com.brivatix.sdk.core.bean;

import java.util.List;

/**
 * One address of a locate answer. A non-direct address is a scheduling hop that is called with
 * add_headers as request headers.
 */
public class AddrEntity {
    private String addr;
    private String lid;
    private String fid;
    private boolean direct;
    private List<HeaderEntity> add_headers;

    public String getAddr() {
        return addr;
    }

    public String getLid() {
        return lid;
    }

    public String getFid() {
        return fid;
    }

    public boolean isDirect() {
        return direct;
    }

    public List<HeaderEntity> getAdd_headers() {
        return add_headers;
    }
}
