/*
 * Keeps a FIFO of PCM frames, capped at roughly a time span, and serves reads of any sample count
 * across frame boundaries. write trims the oldest frames first. read copies from the head frame,
 * advancing its offset and dropping each frame once it is emptied.
 */
package com.brivatix.sdk.live.base.audio;

import com.brivatix.sdk.core.util.Logger;

import java.util.concurrent.LinkedBlockingQueue;

public class PcmBuffer {

    public static final String TAG = PcmBuffer.class.getSimpleName();

    private LinkedBlockingQueue queue;

    private int maxSamples;

    private class Frame {
        public short[] samples;
        public int offset;
        public int remaining;

        public Frame(short[] data) {
            samples = data;
            offset = 0;
            remaining = data.length;
        }
    }

    public PcmBuffer(int ms) { // eg. 2000ms
        queue = new LinkedBlockingQueue();
        // Allows 300 samples per second of the requested span: 2000 ms gives 600.
        maxSamples = ms * 300 / 1000; // eg. 600
    }

    public void write(short[] pcm) {
        if (pcm != null) {
            Frame frame = new Frame(pcm);
            // drop the oldest frames while more than the limit is buffered
            while (bufferedSamples() > maxSamples) {
                queue.poll();
            }
            while (!queue.offer(frame)) {
                queue.poll();
            }
        }
    }

    /**
     * Returns null when nothing is buffered; otherwise it returns an array of n, zero-filled past
     * whatever the frames held. Example: with frames of 300 and 500 samples and n = 400, it takes
     * all of the first frame and 100 of the second, which is left at offset 100 with 400
     * remaining.
     */
    public short[] read(int n) {
        Frame frame = (Frame) queue.peek();
        if (frame == null) {
            Logger.w(TAG, "get a frame failed");
            return null;
        }

        short[] pcm = new short[n];
        int cnt;
        int offset = 0;
        int readLen = n;
        while (readLen > 0 && frame != null) {
            cnt = Math.min(readLen, frame.remaining);

            System.arraycopy(frame.samples, frame.offset, pcm, offset, cnt);
            offset += cnt;
            readLen -= cnt;

            frame.offset += cnt;
            frame.remaining -= cnt;

            if (frame.remaining == 0) {
                queue.poll();
                if (readLen > 0) {
                    frame = (Frame) queue.peek();
                    if (frame != null && frame.samples.length == 0) {
                        // skip an empty frame
                        queue.poll();
                        frame = (Frame) queue.peek();
                    }
                }
            }
        }

        return pcm;
    }

    public void clear() {
        queue.clear();
    }

    private int bufferedSamples() {
        int len = 0;
        Frame frame;
        for (Object o : queue) {
            frame = (Frame) o;
            if (frame.samples != null) {
                // Short.SIZE / Byte.SIZE is 2, so this adds each frame's remaining sample count
                // unchanged.
                len += frame.remaining * (Short.SIZE / Byte.SIZE) / 2;
            }
        }

        return len;
    }
}
