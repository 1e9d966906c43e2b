package com.brivatix.sdk.live.base.audio;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.brivatix.sdk.core.util.Logger;
import com.brivatix.sdk.live.base.streamer.FfmpegNdk;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Singleton background-music player. A read thread queues decoded PCM, a write thread plays it
 * through an AudioTrack, and a handler thread creates and releases the track.
 */
public class EVBgmPlayer {
	private static final String TAG = EVBgmPlayer.class.getSimpleName();

	private HandlerThread mThread;
	private Handler mHandler;
	private Thread mReadThread;
	private Thread mWriteThread;

	private static EVBgmPlayer mInstance;
	private static final Object mLock = new Object();

	private AudioTrack mAudioTrack;
	private float mVolume = (float)0.6;
	private int mSampleRate = 44100;
	private int mChannel = AudioFormat.CHANNEL_OUT_MONO;
	private int mSampleBits = AudioFormat.ENCODING_PCM_16BIT;
	private boolean mMute = false;
	private boolean mLoop = false;
	private boolean mPaused = false;
	private boolean mStopped = false;
	private long mDuration = 0;
	private String mPath;

	private int mAudioMinBufSize;

	private boolean mReadFlag = false;
	private boolean mWriteFlag = false;

	private OnBgmPcmListener mPcmListener;
	private OnBgmPlayerListener mPlayerListener;

	private ArrayBlockingQueue queue;

	private EVBgmPlayer() {
		mPaused = false;
		mStopped = false;

		// Capacity of 100 frames bounds memory; when the queue is full, the reader retries its
		// offer in 20 ms steps.
		queue = new ArrayBlockingQueue(100);

		mThread = new HandlerThread("bgm_thread");
		mThread.start();

		mHandler = new Handler(mThread.getLooper(), new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {
				return false;
			}
		});

		mReadThread = new Thread(new ReadWorker(), "audio file read");
		mWriteThread = new Thread(new WriteWorker(), "audiotrack write");
	}

	public static EVBgmPlayer getInstance() {
		synchronized (mLock) {
			if (mInstance == null) {
				mInstance = new EVBgmPlayer();
			}

			return mInstance;
		}
	}

	public void setVolume(float fVolume) {
		// Clamps to [0, 1], e.g. 1.5 becomes 1 and -0.2 becomes 0.
		mVolume = fVolume < 0 ? 0 : fVolume > 1 ? 1 : fVolume;
	}

	public void setMute(boolean bMute) {
		mMute = bMute;
	}

	/**
	 * The track is created asynchronously and always as mono 16-bit. The file's sample rate only
	 * applies if no track exists yet. The reader sleeps until the track appears.
	 */
	public synchronized boolean start(final String path, boolean loop) {
		mLoop = loop;
		mPath = path;

		int ret = FfmpegNdk.initAudioPlayer(path, 0);
		if (ret == -1) {
			Logger.e(TAG, "Could not open file: " + path);
			return false;
		}

		mSampleRate = FfmpegNdk.getAudioSamplerate();

		mStopped = false;
		mPaused = false;
		mDuration = 0;

		if(mHandler != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (mAudioTrack == null) {
						mAudioMinBufSize = AudioTrack.getMinBufferSize(mSampleRate, mChannel, mSampleBits);
						// The buffer is four times the minimum size.
						mAudioTrack = new AudioTrack(android.media.AudioManager.STREAM_MUSIC, mSampleRate, mChannel, mSampleBits, mAudioMinBufSize * 4, AudioTrack.MODE_STREAM);
						mAudioTrack.play();
					}
				}
			});
		}

		mReadFlag = true;
		mReadThread.start();

		mWriteFlag = true;
		mWriteThread.start();
		return true;
	}

	public void pause() {
		mPaused = true;
	}

	public void resume() {
		mPaused = false;
	}

	/**
	 * mStopped is set first so a reader retrying on a full queue leaves its offer loop before the
	 * join. The native file is closed only after both threads have ended, because the reader uses
	 * it.
	 */
	private synchronized void stop() {
		mStopped = true;

		if(mHandler != null) {
			// Drops a pending track creation posted by start, so it cannot run after this release.
			mHandler.removeCallbacksAndMessages(null);
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (mAudioTrack != null) {
						mAudioTrack.pause();
						mAudioTrack.flush();
						mAudioTrack.stop();
						mAudioTrack.release();
						mAudioTrack = null;
					}
				}
			});
		}

		mReadFlag = false;
		if(mReadThread != null && mReadThread.isAlive()){
			try {
				mReadThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		mWriteFlag = false;
		if(mWriteThread != null && mWriteThread.isAlive()){
			try {
				mWriteThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		FfmpegNdk.closeAudioFile();

		queue.clear();
		mPaused = false;
	}

	/**
	 * Holding mLock keeps getInstance from handing out a player that is being torn down; the next
	 * call builds a new one.
	 */
	public void release() {
		synchronized (mLock) {
			stop();

			if(mThread != null){
				mHandler.removeCallbacksAndMessages(null);
				mThread.quit();
				mThread = null;
				mHandler = null;
			}

			mInstance = null;
		}
	}

	private class ReadWorker implements Runnable {
		@Override
		public void run() {
			short[] audioBuffer = new short[1024*1024];

			while (mReadFlag) {
				// Wait while the track is not created yet or is paused
				if (mAudioTrack == null || mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PAUSED) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					continue;
				}

				if (mPaused) {
					continue;
				}

				int ret = FfmpegNdk.getAudioBuf(audioBuffer, mAudioMinBufSize);
				// A result of 0 or less is treated as end of file.
				if (ret > 0) {
					BgmAudioFrame audioFrame = new BgmAudioFrame();
					audioFrame.data = new short[mAudioMinBufSize];
					System.arraycopy(audioBuffer, 0, audioFrame.data, 0, mAudioMinBufSize);
					audioFrame.count = mAudioMinBufSize;

					boolean bSuc = true;
					do {
						try {
							bSuc = queue.offer(audioFrame, 20, TimeUnit.MILLISECONDS);
						} catch (InterruptedException e) {
							Logger.w(TAG, "put data interrupt");
							e.printStackTrace();
						}
					} while (!bSuc && !mStopped);
				} else {
					if (mLoop) {
						Logger.w(TAG, "reach eof, loop play");
						loopPlay();
					}
				}
			}
		}
	}


	private class WriteWorker implements Runnable {
		@Override
		public void run() {
			while (mWriteFlag) {
				if (mPaused) {
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					continue;
				}

				BgmAudioFrame audioFrame = (BgmAudioFrame)queue.poll();
				if(audioFrame == null){
					Logger.w(TAG, "Empty input queue");
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					continue;
				}

				int len = audioFrame.data.length;
				// A zero-length frame marks end of stream. It is passed to the PCM listener, then
				// either restarts the track (loop) or reports onComplete.
				if(len == 0) {
					if(mPcmListener != null) {
						mPcmListener.onPcmData(audioFrame.data, audioFrame.pts);
					}

					if (mLoop && mAudioTrack!=null) {
						Logger.w(TAG, "loop play, stop first");
						mAudioTrack.stop();
						mAudioTrack.play();
					}

					if (!mLoop && mPlayerListener != null) {
						mPlayerListener.onComplete();
					}
					continue;
				}

				// Volume is applied in place before muting, so listeners get scaled samples even
				// when muted. For example, 1000 × 0.6 gives 600; the cast truncates toward zero.
				for (int i = 0; i < len; i++){
					float f = audioFrame.data[i] * mVolume;
					audioFrame.data[i] = (short)f;
				}

				if (mAudioTrack != null) {
					short[] playBuffer = audioFrame.data;

					if (mMute){
						playBuffer = new short[len];
						for (int i = 0; i < len; i++) {
							playBuffer[i] = 0;
						}
					}

					mAudioTrack.write(playBuffer, 0, len);
				}

				// Listeners receive nothing once stop has begun.
				if(!mStopped && mPcmListener != null) {
					mPcmListener.onPcmData(audioFrame.data, audioFrame.pts);
				}
			}
		}
	}

	/**
	 * Reopens the file from the start. The new sample rate is read, but an existing AudioTrack
	 * keeps its own rate. If the open fails, the reader keeps getting no data and calls this
	 * again.
	 */
	private void loopPlay() {
		FfmpegNdk.closeAudioFile();
		int ret = FfmpegNdk.initAudioPlayer(mPath, 0);
		if (ret == -1) {
			Logger.e(TAG, "Could not open file: " + mPath);
			return;
		}

		mSampleRate = FfmpegNdk.getAudioSamplerate();
	}

	public void setOnBgmPcmListener(OnBgmPcmListener l) {
		mPcmListener = l;
	}

	public void setOnBgmPlayerListener(OnBgmPlayerListener l) {
		mPlayerListener = l;
	}

	public class BgmAudioFrame {
		public short[] data;
		public long pts;
		public int count;
	}

	public interface OnBgmPcmListener {
		void onPcmData(short[] pcm_left, long pts);
	}

	public interface OnBgmPlayerListener {
		void onComplete();
		void onError(int errorCode);
	}
}
