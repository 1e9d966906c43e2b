/*
 * Holds a list of address entries; the list is null until setAddrs runs.
 */
package com.brivatix.sdk.core.bean;

import java.util.List;

public class LocateInfoEntity {
    private List<AddrEntity> addrs;

    public List<AddrEntity> getAddrs() {
        return addrs;
    }

    public void setAddrs(List<AddrEntity> addrs) {
        this.addrs = addrs;
    }
}
