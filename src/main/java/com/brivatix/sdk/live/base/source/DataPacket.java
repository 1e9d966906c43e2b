/*
 * Holds one video frame's bytes with its presentation timestamp and which camera produced it; both
 * constructors allocate a new frameData array, the first sizing it from the given array's length.
 */
package com.brivatix.sdk.live.base.source;

public class DataPacket {
    public long pts;
    public byte[] frameData = null;
    public boolean useFrontCamera;

    public DataPacket(byte[] bytes, long pts, boolean useFrontCamera) {
        frameData = new byte[bytes.length];
        this.pts = pts;
        this.useFrontCamera = useFrontCamera;
    }

    public DataPacket(int size, long pts, boolean useFrontCamera) {
        frameData = new byte[size];
        this.pts = pts;
        this.useFrontCamera = useFrontCamera;
    }
}
