/*
 * Video frame buffer tagged with a color format; a new instance starts with isReadyToFill true and
 * isFacing false.
 */
package com.brivatix.sdk.live.base.source;

public class EVVideoBuff {
    public byte[] buff;
    public int colorFormat = -1;
    public boolean isReadyToFill;
    public boolean isFacing;

    public EVVideoBuff(int colorFormat, int bufferSize) {
        isReadyToFill = true;
        isFacing = false;
        this.colorFormat = colorFormat;
        buff = new byte[bufferSize];
    }
}
