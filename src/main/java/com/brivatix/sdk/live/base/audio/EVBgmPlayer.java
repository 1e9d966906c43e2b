/*
 * Plays an audio file as background music and hands its decoded PCM to a listener. start opens the
 * file through FfmpegNdk, posts creation of an AudioTrack to a private HandlerThread and launches
 * two threads. The reader decodes fixed-size chunks into a bounded queue of 100. The writer takes
 * them, scales them by the volume, writes them (or silence when muted) to the track and passes
 * them on. A zero-length chunk marks the end of the file, flags shared by the threads drive pause
 * and shutdown, and stop joins both threads before the track is torn down on the handler thread.
 */
package com.brivatix.sdk.live.base.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.brivatix.sdk.core.util.Logger;
import com.brivatix.sdk.live.base.streamer.FfmpegNdk;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

public class EVBgmPlayer {
    private static final String TAG = EVBgmPlayer.class.getSimpleName();
    /**
     * Guards creation of the singleton and its teardown in release.
     */
    private static final Object mLock = new Object();
    private static EVBgmPlayer mInstance;

    /**
     * volume value is clamped to range [0.0, 1.0]
     */
    private float mVolume = 0.6f;

    /**
     * Replaced by the decoder's rate on each open; the track is built with it.
     */
    private int mSampleRate = 44100;
    private int mChannel = AudioFormat.CHANNEL_OUT_MONO;
    private int mSampleBits = AudioFormat.ENCODING_PCM_16BIT;

    private boolean mMute = false;
    private boolean mLoop = false;
    private String mPath;

    /**
     * checked by the read and write threads
     */
    private boolean mPaused = false;
    private boolean mStopped = false;

    private HandlerThread mThread;
    private Handler mHandler;
    private AudioTrack mAudioTrack;

    private long mDuration = 0;

    private OnBgmPcmListener mPcmListener;
    private OnBgmPlayerListener mPlayerListener;

    /**
     * Result of getMinBufferSize for the current track; the reader also uses it as the sample
     * count per chunk, so a value of 4096 gives 4096-sample chunks.
     */
    private int mAudioMinBufSize;
    private Thread mReadThread;
    private Thread mWriteThread;

    private boolean mReadFlag = false;
    private boolean mWriteFlag = false;

    /**
     * Holds at most 100 PcmChunk objects between reader and writer; the reader's timed offer waits
     * while it is full, which paces decoding to playback.
     */
    private ArrayBlockingQueue queue;

    public class PcmChunk {
        public short[] samples;
        public int sampleCount;
        public long timestamp;
    }

    public interface OnBgmPlayerListener {
        void onError(int err);

        void onComplete();
    }

    public interface OnBgmPcmListener {
        /**
         * pass audio pcm data to outside
         */
        void onPcm(short[] pcmData, long timestamp);
    }

    /**
     * The two threads are only constructed here, not started, so the isAlive check in start sees
     * them as not running on first use.
     */
    private EVBgmPlayer() {
        mPaused = false;
        mStopped = false;

        queue = new ArrayBlockingQueue(100);

        mThread = new HandlerThread("bgm_thread");
        mThread.start();
        // The callback handles no messages; the handler only runs posted Runnables on bgm_thread,
        // where the track is created and released.
        mHandler = new Handler(mThread.getLooper(), new Handler.Callback() {
            @Override public boolean handleMessage(Message msg) {
                return false;
            }
        });

        mReadThread = new Thread(new PcmReader(), "audio file read");
        mWriteThread = new Thread(new PcmWriter(), "audiotrack write");
    }

    public static EVBgmPlayer getInstance() {
        synchronized (mLock) {
            if (mInstance == null) {
                mInstance = new EVBgmPlayer();
            }
            return mInstance;
        }
    }

    public void setVolume(float volume) {
        mVolume = volume < 0 ? 0 : (volume > 1 ? 1 : volume);
    }

    public void setMute(boolean mute) {
        mMute = mute;
    }

    public synchronized boolean start(String path, boolean loop) {
        // A start while a file plays, e.g. to switch to another file, stops that file first.
        if (mReadThread.isAlive() || mWriteThread.isAlive()) {
            stop();
        }
        mLoop = loop;
        mPath = path;
        // If the decoder cannot open the path, false is returned and no thread or track is
        // started.
        if (FfmpegNdk.initAudioPlayer(path, 0) == -1) {
            Logger.e(TAG, "Could not open file: " + path);
            return false;
        }

        mSampleRate = FfmpegNdk.getAudioSamplerate();
        mStopped = false;
        mPaused = false;
        mDuration = 0;

        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override public void run() {
                    // This runs after any teardown that stop posted earlier on the same looper, so
                    // the old track is gone by now. A new one is then built at the new file's rate
                    // with four times the minimum buffer.
                    if (mAudioTrack == null) {
                        mAudioMinBufSize = AudioTrack.getMinBufferSize(mSampleRate, mChannel, mSampleBits);
                        mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, mSampleRate, mChannel, mSampleBits,
                                mAudioMinBufSize * 4, AudioTrack.MODE_STREAM);
                        mAudioTrack.play();
                    }
                }
            });
        }

        mReadFlag = true;
        // A new Thread object is needed because a finished Thread cannot be started again.
        mReadThread = new Thread(new PcmReader(), "audio file read");
        mReadThread.start();

        mWriteFlag = true;
        mWriteThread = new Thread(new PcmWriter(), "audiotrack write");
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
     * stops playback and waits for the read & write threads to finish
     */
    private synchronized void stop() {
        // mStopped is set first so that a reader retrying its offer on a full queue gives up,
        // which lets the join below return.
        mStopped = true;

        mReadFlag = false;
        if (mReadThread != null && mReadThread.isAlive()) {
            try {
                mReadThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // The writer is told to end only after the reader is joined, so it keeps draining the
        // queue meanwhile.
        mWriteFlag = false;
        if (mWriteThread != null && mWriteThread.isAlive()) {
            try {
                mWriteThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // The track is torn down after the writer has ended, so no write reaches a released track.
        if (mHandler != null) {
            // Drops a track creation still pending from start before posting the teardown.
            mHandler.removeCallbacksAndMessages(null);
            mHandler.post(new Runnable() {
                @Override public void run() {
                    if (mAudioTrack != null &&
                            mAudioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED &&
                            mAudioTrack.getPlayState() != 0) {
                        mAudioTrack.pause();
                        mAudioTrack.flush();
                        try {
                            mAudioTrack.stop();
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                        mAudioTrack.release();
                        mAudioTrack = null;
                    }
                }
            });
        }

        // The decoder is closed only after the reader has been joined, so no getAudioBuf call runs
        // on a closed file.
        FfmpegNdk.closeAudioFile();

        // Leftover chunks are discarded so the next start does not play the tail of the previous
        // file.
        queue.clear();
        mPaused = false;
    }

    /**
     * Clearing the instance makes the next getInstance build a new player with its own handler
     * thread.
     */
    public void release() {
        synchronized (mLock) {
            stop();
            if (mThread != null) {
                mHandler.removeCallbacksAndMessages(null);
                mThread.quit();
                mThread = null;
                mHandler = null;
            }
            mInstance = null;
        }
    }

    public void setOnBgmPcmListener(OnBgmPcmListener listener) {
        mPcmListener = listener;
    }

    public void setOnBgmPlayerListener(OnBgmPlayerListener listener) {
        mPlayerListener = listener;
    }

    /**
     * writes queued pcm data to the audio track
     */
    private class PcmWriter implements Runnable {
        /**
         * Loops until mWriteFlag is cleared; while paused or when the queue is empty it sleeps 50
         * ms rather than blocking, so the flag is rechecked regularly.
         */
        @Override public void run() {
            PcmChunk pcmChunk;
            short[] emptySamples;
            while (mWriteFlag) {
                if (mPaused) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }
                pcmChunk = (PcmChunk) queue.poll();
                if (pcmChunk == null) {
                    Logger.w(TAG, "Empty input queue");
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }
                int sampleCount = pcmChunk.samples.length;
                if (sampleCount == 0) {
                    // empty chunk: restart the track when looping, else report completion
                    if (mPcmListener != null) {
                        mPcmListener.onPcm(pcmChunk.samples, pcmChunk.timestamp);
                    }
                    if (mLoop && mAudioTrack != null &&
                            mAudioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED &&
                            mAudioTrack.getPlayState() != 0) {
                        Logger.w(TAG, "loop play, stop first");
                        try {
                            mAudioTrack.stop();
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                        mAudioTrack.play();
                    }
                    if (!mLoop && mPlayerListener != null) {
                        mPlayerListener.onComplete();
                    }
                    continue;
                }

                // Volume is applied in place by compound assignment, which narrows back to short;
                // for example, a sample of 1000 at volume 0.6 becomes 600. The listener therefore
                // receives the scaled samples, even while muted.
                for (int i = 0; i < sampleCount; i++) {
                    pcmChunk.samples[i] *= mVolume;
                }

                // Writes happen only while the track exists and its play state is neither stopped
                // nor 0; otherwise the chunk skips playback but still reaches the listener.
                if (mAudioTrack != null &&
                        mAudioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED &&
                        mAudioTrack.getPlayState() != 0) {
                    // Muting writes zeros of the same length, so the track keeps consuming data at
                    // the normal rate.
                    if (mMute) {
                        emptySamples = new short[sampleCount];
                        for (int i = 0; i < sampleCount; i++) {
                            emptySamples[i] = 0;
                        }
                        try {
                            mAudioTrack.write(emptySamples, 0, sampleCount);
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            mAudioTrack.write(pcmChunk.samples, 0, sampleCount);
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Chunks taken after stop has set mStopped are not passed on.
                if (!mStopped) {
                    if (mPcmListener != null) {
                        mPcmListener.onPcm(pcmChunk.samples, pcmChunk.timestamp);
                    }
                }
            }
        }
    }

    /**
     * decodes the audio file into pcm chunks and queues them for the writer
     */
    private class PcmReader implements Runnable {
        /**
         * Reads while mReadFlag is set, waiting in 1 s steps until the handler thread has created
         * the track, and for as long as the track is paused.
         */
        @Override public void run() {
            // One large decode buffer is reused; each chunk copies out of it, so queued chunks
            // never share storage.
            short[] sampleBuffer = new short[1024 * 1024];
            PcmChunk pcmChunk;
            boolean offer;

            while (mReadFlag) {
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
                // A result of zero or less ends this pass over the file. With looping on, the file
                // is reopened from the start; otherwise the writer gets an empty chunk, which it
                // takes as the end, and reading stops.
                boolean end = FfmpegNdk.getAudioBuf(sampleBuffer, mAudioMinBufSize) <= 0;
                if (end && mLoop) {
                    Logger.w(TAG, "reach eof, loop play");
                    loopPlay();
                    continue;
                }
                pcmChunk = new PcmChunk();
                // A normal chunk is sized by mAudioMinBufSize, the same count requested from
                // getAudioBuf; the end marker has length 0.
                pcmChunk.samples = new short[end ? 0 : mAudioMinBufSize];
                System.arraycopy(sampleBuffer, 0, pcmChunk.samples, 0, pcmChunk.samples.length);
                pcmChunk.sampleCount = pcmChunk.samples.length;
                offer = true;
                // Offers in 20 ms attempts until the writer makes room or stop sets mStopped.
                do {
                    try {
                        offer = queue.offer(pcmChunk, 20, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                        Logger.w(TAG, "put data interrupt");
                        e.printStackTrace();
                    }
                } while (!offer && !mStopped);
                // Reading ends once the end marker is queued; the writer goes on draining what is
                // left.
                if (end) {
                    break;
                }
            }
        }
    }

    /**
     * Reopens the current path from the start and rereads its sample rate; if the open fails it
     * logs and returns with the file closed.
     */
    private void loopPlay() {
        FfmpegNdk.closeAudioFile();

        if (FfmpegNdk.initAudioPlayer(mPath, 0) == -1) {
            Logger.e(TAG, "Could not open file: " + mPath);
            return;
        }

        mSampleRate = FfmpegNdk.getAudioSamplerate();
    }
}
