/*
 * Buffers background-music PCM as a FIFO of frames and hands out fixed-size sample blocks for
 * mixing. put trims the oldest frames while the buffered total exceeds about 300 ms at the
 * constructor's rate, then appends. get copies from the head across frame boundaries, advancing
 * each frame's offset and length so a partly read frame resumes where it stopped. flush empties
 * the buffer.
 */
package com.brivatix.sdk.live.base.audio;

import com.brivatix.sdk.core.util.Logger;

import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;

public class BgmMixerSync {
	public final static String TAG = BgmMixerSync.class.getSimpleName();

	private int mMaxBufSamples = 0;
	private LinkedBlockingQueue queue;

	private class AFrame {
		public short[] data;
		public int offset;
		public int length;

		public AFrame(short[] data) {
			this.data = data;
			this.offset = 0;
			this.length = data.length;
		}
	}

	public BgmMixerSync(int sampleRate) {
		queue = new LinkedBlockingQueue();
		// For example, 44100 * 300 / 1000 = 13230 samples.
		mMaxBufSamples = sampleRate * 300 / 1000;
	}

	public void put(short[] pcm_left) {
		if (pcm_left == null) {
			return;
		}

		AFrame input = new AFrame(pcm_left);

		int cur = getSamplesCurrent();
		// The cap is checked before appending, so the total can exceed it by up to one frame.
		while (cur > mMaxBufSamples) {
			queue.poll();
			cur = getSamplesCurrent();
		}

		while (!queue.offer(input)) {
			queue.poll();
		}
	}

	/**
	 * Returns null only when the queue is empty. If the frames run out before count samples are
	 * copied, the rest of out stays zero, as a new Java array is.
	 */
	public short[] get(int count) {
		AFrame frame = (AFrame) queue.peek();
		if (frame == null) {
			Logger.w(TAG, "get a frame failed");
			return null;
		}

		int offset = 0;
		short[] out = new short[count];
		int cp = count;
		while (cp > 0 && frame != null) {
			int n = Math.min(cp, frame.length);
			System.arraycopy(frame.data, frame.offset, out, offset, n);
			offset += n;
			cp -= n;

			frame.offset += n;
			frame.length -= n;
			if (frame.length == 0) {
				queue.poll();

				if (cp > 0) {
					frame = (AFrame) queue.peek();
					if (frame != null) {
						if(frame.data.length == 0) {
							queue.poll();
							frame = (AFrame) queue.peek();
						}
					}
				}
			}
		}

		return out;
	}

	public void flush() {
		queue.clear();
	}

	private int getSamplesCurrent() {
		int cur = 0;
		Iterator iter = queue.iterator();
		while (iter.hasNext()) {
			AFrame frame = (AFrame) iter.next();
			if (frame.data != null) {
				// Counts the unread samples left in each frame, not the size of its whole array.
				cur += frame.length * 2 / 2;
			}
		}

		return cur;
	}
}
