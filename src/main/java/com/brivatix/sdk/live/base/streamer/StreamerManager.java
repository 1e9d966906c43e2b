/*
 * Lazily created registry that maps integer indexes to LiveStreamer instances. createStreamer
 * hands out indexes counting up from 0 and stores each index in its streamer, and lookup returns
 * null for unknown indexes. Removal is either guarded, accepting only stopped or stopping
 * streamers, or unconditional. stopAll stops each streamer and empties the map, and release drops
 * the singleton, so the next getInstance starts a new empty registry with indexes from 0.
 */
package com.brivatix.sdk.live.base.streamer;

import android.content.Context;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class StreamerManager {
	private static StreamerManager instance = null;
	private Map streamers = new HashMap();
	private int nextIndex = 0;

	private StreamerManager() {

	}

	public static StreamerManager getInstance() {
		if (instance == null) {
			instance = new StreamerManager();
		}
		return instance;
	}

	public static void release() {
		if (instance != null) {
			instance = null;
		}
	}

	public Streamer getStreamer(int streamIndex) {
		Streamer streamer = null;
		if (streamers.containsKey(streamIndex)) {
			streamer = (LiveStreamer) streamers.get(streamIndex);
		}
		return streamer;
	}

	public void stopAll() {
		Iterator it = streamers.keySet().iterator();
		int streamIndex;
		while (it.hasNext()) {
			streamIndex = ((Integer) it.next()).intValue();
			((LiveStreamer) streamers.get(streamIndex)).stopStreamingAsync();
			it.remove();
		}
	}

	private int randomId() {
		return (int) (Math.random() * 10000 + 1);
	}

	public LiveStreamer createStreamer(Context context) {
		LiveStreamer streamer = new LiveStreamer(context);
		// The index is set before the streamer is stored, so its service actions carry the key
		// that the manager uses.
		streamer.setStreamIndex(nextIndex);
		streamers.put(nextIndex, streamer);
		nextIndex++;
		return streamer;
	}

	public boolean removeStoppedStreamer(int streamIndex) {
		if (streamers.containsKey(streamIndex)) {
			// A streamer that exists but is still active stays registered and the call returns
			// false.
			if (!((LiveStreamer) streamers.get(streamIndex))
					.isStoppedOrStopping()) {
				return false;
			}
			streamers.remove(Integer.valueOf(streamIndex));
			return true;
		}
		return false;
	}

	public boolean removeStreamer(int streamIndex) {
		if (streamers.containsKey(streamIndex)) {
			streamers.remove(Integer.valueOf(streamIndex));
			return true;
		}
		return false;
	}
}
