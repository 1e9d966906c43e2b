/*
 * Callbacks for integer state events, captured picture bytes and StreamerStatistics reports.
 */
package com.brivatix.sdk.live.base.streamer;

import com.brivatix.sdk.core.bean.StreamerStatistics;

public abstract interface StreamerCallback {
	public abstract void event(int state);
	public abstract void pictureTaken(byte[] data);
	public abstract void reportStreamerStatistics(StreamerStatistics stats) ;

}
