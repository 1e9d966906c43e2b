package com.brivatix.sdk.live.base.filter.softvideofilter;

import android.content.Context;

/**
 * The beauty filter: smooths skin on I420 frames. Pixels whose chroma lies in the skin range have
 * their luma replaced by the mean of their neighbourhood, leaving alone the neighbours that differ
 * by more than a threshold (edges, eyes, hair). Chroma is copied unchanged.
 */
public class SkinBlurFilterSoft extends BaseSoftVideoFilter {
    private static final int RADIUS = 3;
    private static final int THRESHOLD = 24;
    // skin in YCbCr: Cb 77..127, Cr 133..173
    private static final int CB_MIN = 77, CB_MAX = 127, CR_MIN = 133, CR_MAX = 173;

    public SkinBlurFilterSoft(Context context) {
    }

    @Override
    public boolean onFrame(byte[] in, byte[] out, long presentationTimeMs, int sequenceNum) {
        int w = width, h = height;
        int lumaSize = w * h;
        if (w <= 0 || h <= 0 || in.length < lumaSize * 3 / 2 || out.length < in.length) {
            return false;
        }
        System.arraycopy(in, lumaSize, out, lumaSize, lumaSize / 2);
        int uOffset = lumaSize;
        int vOffset = lumaSize + lumaSize / 4;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = y * w + x;
                int center = in[i] & 0xff;
                int c = (y / 2) * (w / 2) + x / 2;
                int cb = in[uOffset + c] & 0xff;
                int cr = in[vOffset + c] & 0xff;
                if (cb < CB_MIN || cb > CB_MAX || cr < CR_MIN || cr > CR_MAX) {
                    out[i] = in[i];
                    continue;
                }
                int sum = 0, count = 0;
                for (int dy = Math.max(0, y - RADIUS); dy <= Math.min(h - 1, y + RADIUS); dy++) {
                    int row = dy * w;
                    for (int dx = Math.max(0, x - RADIUS); dx <= Math.min(w - 1, x + RADIUS); dx++) {
                        int v = in[row + dx] & 0xff;
                        if (Math.abs(v - center) <= THRESHOLD) {
                            sum += v;
                            count++;
                        }
                    }
                }
                out[i] = (byte) ((sum + count / 2) / count);
            }
        }
        return true;
    }
}
