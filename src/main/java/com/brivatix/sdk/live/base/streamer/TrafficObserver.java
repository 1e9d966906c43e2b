/*
 * Adapts the RTMP encoder bitrate to how much video is queued in the native FFmpeg layer.
 * startMonitoring arms a Timer whose task first runs after 5 s and then every 2 s. Each run calls
 * updateBitrate, which reads the buffered video duration, maps it to one of four bitrate bands and
 * calls streamer.setBitrate only when the sample moves into a band under the rules below. Each run
 * then forwards the native connection status to the streamer. lastBufferDuration carries the
 * previous sample between runs, and cancelMonitoring stops the timer.
 */
package com.brivatix.sdk.live.base.streamer;

import com.brivatix.sdk.core.util.Logger;
import com.brivatix.sdk.live.base.util.Constants;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class TrafficObserver {
	private static final String TAG = TrafficObserver.class.getSimpleName();
	/**
	 * More than this many consecutive samples above RTMP_VIDEO_BUFFER_PERCENT make getPacketStatus
	 * report a full buffer instead of the connection status.
	 */
	private static final int RTMP_VIDEO_BUFFER_FULL_THRESHOLD = 30;
	private static final int RTMP_VIDEO_BUFFER_PERCENT = 90;
	/**
	 * Timer period and initial delay, in milliseconds, for the updateBitrate task.
	 */
	private static final int SAMPLING_RATE = 2000;
	private static final int CHECK_BUFF_INTERVAL = 5000;
    private Timer timer;
    private AtomicInteger threshold;
    private int offset;
    private int increasingCounter = 0;
    private int decreasingCounter = 0;
    private AtomicBoolean hasBeenStarted = new AtomicBoolean(false);
    private RtmpStreamer streamer = null;
    /**
     * Buffer-use percentage from the previous getPacketStatus call, compared with the new one so
     * the bitrate is set only on a band change.
     */
    private int bufferUse = 0;
    private int bufferFullCount = 0;
    private int baseBitrate = 0;
    /**
     * Duration from the previous run, or -1 before the first run; -1 is below every threshold, so
     * the first sample always sets a bitrate.
     */
    private int lastBufferDuration = -1;

    public TrafficObserver(RtmpStreamer streamer, int baseBitrate) {
        this.streamer = streamer;
        this.baseBitrate = baseBitrate;
    }

    public void startMonitoring() {
        // Each start resets the state and creates a new Timer, because a cancelled Timer cannot be
        // scheduled again.
        threshold = new AtomicInteger(1);
        offset = 0;
        increasingCounter = 0;
        decreasingCounter = 0;
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                updateBitrate();
            }
        }, CHECK_BUFF_INTERVAL, SAMPLING_RATE);
        hasBeenStarted.set(true);
    }

    public void cancelMonitoring() {
        if (hasBeenStarted.get()) {
            // The flag keeps this from touching the timer when startMonitoring was never called
            // and the field is still null.
            timer.cancel();
        }
    }
	
	private void updateBitrate() {
		int videoBuffDuration = (int)FfmpegNdk.getVideoFrameDuration();
		if(null == streamer) {
			return;
		}
		// Top band: drop to the minimum bitrate whenever the previous sample was below this band.
		if(videoBuffDuration >= Constants.VIDEO_FRAME_DURATION_HIGH) {
			if(lastBufferDuration < Constants.VIDEO_FRAME_DURATION_HIGH
					|| lastBufferDuration == -1) {
				Logger.w(TAG, "update encoder bitrate to " + Constants.VIDEO_BIT_RATE_MIN + ", because video buffer duration was " + videoBuffDuration);
				streamer.setBitrate(Constants.VIDEO_BIT_RATE_MIN);
			}
		} else if(videoBuffDuration >= Constants.VIDEO_FRAME_DURATION_MID) {
			// The combined test reduces to lastBufferDuration < VIDEO_FRAME_DURATION_MID. Falling
			// back from the top band into this one therefore keeps the minimum bitrate, and only a
			// rise from below, or the first sample, sets VIDEO_BIT_RATE_BAD.
			if((lastBufferDuration < Constants.VIDEO_FRAME_DURATION_HIGH || videoBuffDuration < Constants.VIDEO_FRAME_DURATION_MID)
					&& (lastBufferDuration < Constants.VIDEO_FRAME_DURATION_MID || lastBufferDuration >= Constants.VIDEO_FRAME_DURATION_HIGH || lastBufferDuration == -1)) {
				Logger.w(TAG, "update encoder bitrate to " + Constants.VIDEO_BIT_RATE_BAD + ", because video buffer duration was " + videoBuffDuration);
				streamer.setBitrate(Constants.VIDEO_BIT_RATE_BAD);
			}
		} else if(videoBuffDuration >= Constants.VIDEO_FRAME_DURATION_LOW) {
			// A rise from below VIDEO_FRAME_DURATION_LOW, or the first sample, sets the default
			// bitrate, and staying in this band does nothing. A fall from 2000 or above sets it
			// only if the new duration is under VIDEO_FRAME_DURATION_TO_UP_2: last 2500 and now
			// 800 sets it, while last 2500 and now 1500 does not.
			if((lastBufferDuration < Constants.VIDEO_FRAME_DURATION_MID || videoBuffDuration < Constants.VIDEO_FRAME_DURATION_TO_UP_2)
					&& (lastBufferDuration < Constants.VIDEO_FRAME_DURATION_LOW || lastBufferDuration >= Constants.VIDEO_FRAME_DURATION_MID || lastBufferDuration == -1)) {
				Logger.w(TAG, "update encoder bitrate to " + Constants.VIDEO_BIT_RATE_DEFAULT + ", because video buffer duration was " + videoBuffDuration);
				streamer.setBitrate(Constants.VIDEO_BIT_RATE_DEFAULT);
			}
		} else {
			// Sets the maximum bitrate on the first sample, or when the previous sample was at or
			// above VIDEO_FRAME_DURATION_LOW and this one is under VIDEO_FRAME_DURATION_TO_UP_3. A
			// previous sample already below VIDEO_FRAME_DURATION_LOW never triggers it.
			if((lastBufferDuration < Constants.VIDEO_FRAME_DURATION_LOW || videoBuffDuration < Constants.VIDEO_FRAME_DURATION_TO_UP_3)
					&& (lastBufferDuration >= Constants.VIDEO_FRAME_DURATION_LOW || lastBufferDuration == -1)) {
				Logger.w(TAG, "update encoder bitrate to " + Constants.VIDEO_BIT_RATE_MAX + ", because video buffer duration was " + videoBuffDuration);
				streamer.setBitrate(Constants.VIDEO_BIT_RATE_MAX);
			}
		}
		// Stored after the band decision so that the next run compares against this sample.
		lastBufferDuration = videoBuffDuration;
		streamer.notifyConnectionStatus(FfmpegNdk.getConnectStatus());
	}

	private void getPacketStatus() {
		int[] videoBufUse = FfmpegNdk.getVideoBufferUse();
		// Percentage of the native video buffer in use, element 0 over element 1 with integer
		// division; for example {45, 50} gives 90, which lands in the above-50 band rather than
		// the above-90 one.
		int vBufUsePercent = videoBufUse[0]*100 / videoBufUse[1];
		if(null == streamer) {
			return;
		}
		if(vBufUsePercent > RTMP_VIDEO_BUFFER_PERCENT) {
			// As in updateBitrate, setBitrate runs only when the previous percentage lay outside
			// the current band.
			if (bufferUse <= RTMP_VIDEO_BUFFER_PERCENT) {
				Logger.d(TAG, "set encoder bitrate 300. "+bufferUse+" -> "+vBufUsePercent);
				streamer.setBitrate(300);
			}
			// Counts consecutive samples above the threshold; every lower band resets it to zero.
			bufferFullCount ++;
		}
        else if(vBufUsePercent > 50) {
			if (bufferUse <= 50 || bufferUse > 70) {
				Logger.d(TAG, "set encoder bitrate 400. "+bufferUse+" -> "+vBufUsePercent);
				streamer.setBitrate(300);
			}
	    	bufferFullCount = 0;
        }
		else if(vBufUsePercent > 30) {
			if (bufferUse <= 30 || bufferUse > 50) {
				Logger.d(TAG, "set encoder bitrate 500. "+bufferUse+" -> "+vBufUsePercent);
				streamer.setBitrate(400);
			}
	    	bufferFullCount = 0;
        }
		else if(vBufUsePercent > 10) {
			if (bufferUse <= 10 || bufferUse > 30) {
				Logger.d(TAG, "set encoder bitrate 600. "+bufferUse+" -> "+vBufUsePercent);
				streamer.setBitrate(500);
			}
	    	bufferFullCount = 0;
        }
        else {
			if (bufferUse > 10) {
				Logger.d(TAG, "set encoder bitrate 700. "+bufferUse+" -> "+vBufUsePercent);
				streamer.setBitrate(700);
			}
	    	bufferFullCount = 0;
        }
        bufferUse = vBufUsePercent;
        // After more than 30 consecutive full samples, the streamer is told the buffer is full in
        // place of the usual status update.
        if (bufferFullCount > RTMP_VIDEO_BUFFER_FULL_THRESHOLD) {
        	streamer.notifyBufferFulled();
        } else {
        	streamer.notifyConnectionStatus(FfmpegNdk.getConnectStatus());
        }
    }
    
    public void increaseThreshHold() {
        if (!hasBeenStarted.get()) {
            return;
        }

     }

    public int getThreshold() {
        return threshold.get();
    }

}
