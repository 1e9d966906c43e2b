/*
 * Singleton registry that creates RtmpStreamer objects, gives each an integer index and keeps it
 * in a map so other components, such as the streamer service, can find it by index. Indices count
 * up from 0 within one factory instance. A streamer leaves the map when returned or flushed;
 * destroyInstance drops the singleton so the next getInstance starts with an empty map and index
 * 0.
 */
package com.brivatix.sdk.live.base.streamer;

import android.content.Context;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class RtmpStreamerFactory {
    private static RtmpStreamerFactory instance = null;
    private Map<Integer, RtmpStreamer> mStreamerMap = new HashMap<>();
    private int index = 0;

    private RtmpStreamerFactory() {
    }

    public static RtmpStreamerFactory getInstance() {
        if (instance == null) {
            instance = new RtmpStreamerFactory();
        }
        return instance;
    }

    public static void destroyInstance() {
        if (null != instance) {
            instance = null;
        }
        return;
    }

    /**
     * Returns null when the index is not registered.
     */
    public RecorderStreamer getStreamer(int streamerIndex) {
        RecorderStreamer recorderStreamer = null;
        if (mStreamerMap.containsKey(streamerIndex)) {
            recorderStreamer = mStreamerMap.get(streamerIndex);
        }

        return recorderStreamer;
    }

    /**
     * Asks each streamer to stop asynchronously and removes it through the iterator, which avoids
     * a ConcurrentModificationException; the map is empty afterwards.
     */
    public void flush() {
        for (Iterator<Integer> it = mStreamerMap.keySet().iterator(); it.hasNext(); ) {
            Integer key = it.next();
            RtmpStreamer rtmpStreamer = mStreamerMap.get(key);
            rtmpStreamer.stopAsync();
            it.remove();
        }
    }

    private int generateIndex() {
        return (int) (Math.random() * 10000 + 1);
    }

    public RtmpStreamer getStreamerInstance(Context context) {
        // Registered under the current counter value, then the counter advances, so instances get
        // 0, 1, 2 and so on.
        RtmpStreamer rtmpStreamer = new RtmpStreamer(context);

        rtmpStreamer.setStreamerIndex(index);
        mStreamerMap.put(index, rtmpStreamer);

        index++;
        return rtmpStreamer;
    }

    /**
     * Only a streamer reporting hasStopped() is removed; a running one stays registered and false
     * is returned.
     */
    public boolean returnStreamerByIndex(int streamerIndex) {
        boolean isReturned = false;
        if (mStreamerMap.containsKey(streamerIndex)) {
            RtmpStreamer rtmpStreamer = mStreamerMap.get(streamerIndex);
            if (rtmpStreamer.hasStopped()) {
                mStreamerMap.remove(streamerIndex);
                isReturned = true;
            }
        }
        return isReturned;
    }

    /**
     * Removes the entry whatever the streamer's state, without stopping it.
     */
    public boolean returnStreamIfNotStart(int streamerIndex) {
        boolean isReturned = false;
        if (mStreamerMap.containsKey(streamerIndex)) {
            mStreamerMap.remove(streamerIndex);
            isReturned = true;
        }
        return isReturned;
    }
}
