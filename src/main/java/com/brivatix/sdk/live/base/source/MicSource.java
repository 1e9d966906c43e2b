/*
 * Captures microphone PCM on a dedicated thread and hands every read to an optional BGM mixer, an
 * optional raw-data listener and the AudioEncoder, stamped with elapsed wall-clock microseconds.
 * Callers must call start() first, which picks a working AudioRecord and builds the thread, then
 * startRecordThread() to run it, and stop() to end it. The worker owns the AudioRecord from then
 * on and stops and releases it itself, so one start covers one capture. getEncodeSignature probes
 * the device separately with its own temporary record.
 */
package com.brivatix.sdk.live.base.source;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.brivatix.sdk.core.util.Logger;
import com.brivatix.sdk.live.base.OnAudioDataListener;
import com.brivatix.sdk.live.base.audio.OnBgmMixerListener;
import com.brivatix.sdk.live.base.encoder.AudioEncoder;

import java.nio.ShortBuffer;
import java.util.concurrent.atomic.AtomicLong;

public class MicSource {
    private static final String TAG = MicSource.class.getSimpleName();
    private Thread audioThread = null;
    /**
     * Cleared by stop() from another thread and polled by the worker loop, hence volatile.
     */
    private volatile boolean runAudioThread = false;
    private AudioRecord audioRecord;
    private AudioEncoder audioEncoder;
    private int blockSize;
    /**
     * Wall-clock milliseconds of the latest successful read; the same value feeds the frame
     * timestamp.
     */
    private AtomicLong lastAudioUpdate = new AtomicLong(0);
    private boolean isAudioMuted = false;
    private long startRecordPTS = 0;
    private volatile boolean audioIsRunning = false;
    /**
     * Overwritten during each device search, before the record's state is checked, so it can hold
     * a rate whose record then failed to initialize.
     */
    private int sampleAudioRateInHz = 44100;
    private OnAudioDataListener audioDataListener;
    private OnBgmMixerListener bgmMixerListener;
    /**
     * Serializes concurrent stop() callers around the join.
     */
    private final Object syncThread = new Object();
    private AudioRunningListener listener;

    public MicSource(AudioRunningListener listener) {
        this.listener = listener;
    }

    private class AudioWorker implements Runnable {
        @Override
        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            // Recording starts on the worker thread, not in start(), so no samples are taken
            // before startRecordThread().
            audioRecord.startRecording();
            // read fills from index 0 with up to blockSize samples, so blockSize must not exceed
            // these 8000 samples.
            short[] audioDataShort = new short[8000];
            // Wraps the same array, so the encoder receives the samples after mixing and muting
            // without a copy.
            ShortBuffer audioBuffer = ShortBuffer.wrap(audioDataShort);
            long totalAudioData = 0;
            try {
                while (runAudioThread) {
                    int bufferReadResult = audioRecord.read(audioDataShort, 0, blockSize);
                    // Zero or negative results (error codes) skip all callbacks and the loop
                    // simply reads again.
                    if (bufferReadResult > 0) {
                        totalAudioData += bufferReadResult;
                        lastAudioUpdate.set(System.currentTimeMillis());
                        // The mixer runs before the mute step, so it is always handed the array
                        // before any zeroing.
                        if (bgmMixerListener != null) {
                            bgmMixerListener.onBgmMixer(audioDataShort, bufferReadResult);
                        }
                        if (isAudioMuted) {
                            // Clear the samples while muted
                            for (int i = 0; i < bufferReadResult; i++) {
                                audioDataShort[i] = 0;
                            }
                        }
                        // The listener gets the whole array; only the first bufferReadResult
                        // samples are from this read, and it is told how many.
                        if (audioDataListener != null) {
                            audioDataListener.onAudioData(audioDataShort, bufferReadResult);
                        }

                        // timestamp in microseconds
                        audioEncoder.addAudioData(audioBuffer, bufferReadResult, (lastAudioUpdate.get() - startRecordPTS) * 1000L);
                        // The listener hears true once, on the first successful read, and false
                        // once after the loop ends normally.
                        if (!audioIsRunning) {
                            audioIsRunning = true;
                            if (listener != null) {
                                listener.IsRunning(audioIsRunning);
                            }
                        }
                    }
                }
                Logger.d(TAG, " AUDIO WORKER before releasing recorder");
                audioIsRunning = false;
                if (listener != null) {
                    listener.IsRunning(audioIsRunning);
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            // Outside the try, so the record is stopped and released on both normal exit and
            // exception.
            audioRecord.stop();
            audioRecord.release();
            Logger.v(TAG, "audioRecord released");
            Logger.v(TAG, "AudioThread Finished");
        }
    }

    /**
     * Tries rates from 44100 down to 8000, 16-bit before 8-bit, mono before stereo, and returns
     * the first record that initializes, with a buffer of five times the reported minimum; for
     * example, if 44100 16-bit mono works it is chosen at once. Returns null when no combination
     * works.
     */
    private AudioRecord findValidAudioRecord() {
        int[] mSampleRates = new int[]{44100, 22050, 16000, 11025, 8000};
        short[] mAudioEncodingFormat = new short[]{AudioFormat.ENCODING_PCM_16BIT, AudioFormat.ENCODING_PCM_8BIT};
        short[] mNumberOfChannels = new short[]{AudioFormat.CHANNEL_IN_MONO, AudioFormat.CHANNEL_IN_STEREO};
        for (int rate : mSampleRates) {
            for (short audioEncodingFormat : mAudioEncodingFormat) {
                for (short nOC : mNumberOfChannels) {
                    try {
                        int bufferSize = AudioRecord.getMinBufferSize(rate, nOC, audioEncodingFormat);
                        if (bufferSize != AudioRecord.ERROR && bufferSize != AudioRecord.ERROR_BAD_VALUE) {
                            setAudioRate(rate);
                            AudioRecord audiorecord = new AudioRecord(MediaRecorder.AudioSource.MIC, rate, nOC, audioEncodingFormat, bufferSize * 5);
                            if (audiorecord.getState() != AudioRecord.STATE_INITIALIZED) {
                                // A record that failed to initialize is released before the next
                                // combination is tried.
                                audiorecord.release();
                                continue;
                            }
                            return audiorecord;
                        }
                    } catch (Exception e) {
                        Logger.e(TAG, "AudioRecord exception, rate=" + rate, e);
                    }
                }
            }
        }
        return null;
    }

    private void setAudioRate(int audioRate) {
        sampleAudioRateInHz = audioRate;
    }

    public void setBgmMixerListener(OnBgmMixerListener mixerListener) {
        bgmMixerListener = mixerListener;
    }

    /**
     * Prepares but does not run capture; on failure to get the encoder's block size the new record
     * is released and false returned.
     */
    public boolean start(AudioEncoder audioEncoder) {
        audioRecord = findValidAudioRecord();
        if (audioRecord == null) {
            Logger.e(TAG, "failed to create AudioRecord");
            return false;
        }
        // the buffer size needs to be at least this size
        try {
            // Number of samples requested per read in the worker loop.
            blockSize = audioEncoder.findBufferSize();
        } catch (Exception e) {
            Logger.e(TAG, "failed to start audio record or get the buffer size", e);
            audioRecord.release();
            return false;
        }
        runAudioThread = true;
        audioThread = new Thread(new AudioWorker(), "RA: audio");
        this.audioEncoder = audioEncoder;
        // Timestamps are measured from here, so any delay before startRecordThread() shows up in
        // the first timestamp.
        startRecordPTS = System.currentTimeMillis();
        return true;
    }

    /**
     * Thread.start() throws if called a second time on the same thread object.
     */
    public void startRecordThread() {
        if (audioThread != null) {
            audioThread.start();
        }
    }

    public void setAudioDataListener(OnAudioDataListener audioDataListener) {
        this.audioDataListener = audioDataListener;
    }

    /**
     * Clears the flag, then waits for the worker, so once this returns the worker has released the
     * record.
     */
    public void stop() {
        runAudioThread = false;
        synchronized (syncThread) {
            if (audioThread != null) {
                if (audioThread.isAlive()) {
                    Logger.d(TAG, "stopRecording: joining audioThread");
                    try {
                        audioThread.join();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    audioThread = null;
                    Logger.d(TAG, "stopRecording:  audioThread has joined");
                }
            }
        }
    }

    public void switchAudioMute() {
        isAudioMuted = !isAudioMuted;
    }

    public int getSampleAudioRateInHz() {
        return sampleAudioRateInHz;
    }

    /**
     * Builds a throwaway record with the same search, so the result reflects the first working
     * configuration, and releases it; returns an empty string when none works. This also updates
     * sampleAudioRateInHz. Example: video mode with a mono 44100 record yields
     * "V0_P1_S0_E1_R1_B0_A0_C0_M0".
     */
    public String getEncodeSignature(boolean isOnlyAudio) {
        AudioRecord audioRecord = findValidAudioRecord();
        if (audioRecord == null) {
            Logger.w(TAG, "AudioRecord is null !");
            return "";
        }

        String signature = "";
        if (isOnlyAudio) {
            signature += "A0";
        } else {
            signature += "V0_P1_S0_E1_R1_B0_A0";
        }

        switch (audioRecord.getChannelConfiguration()) {
            case AudioFormat.CHANNEL_IN_STEREO:
                signature += "_C1";
                break;
            case AudioFormat.CHANNEL_IN_MONO:
                signature += "_C0";
                break;
            case AudioFormat.CHANNEL_CONFIGURATION_INVALID:
            default:
                signature += "_CN";
                break;
        }

        switch (audioRecord.getSampleRate()) {
            case 44100:
                signature += "_M0";
                break;
            case 22050:
                signature += "_M1";
                break;
            case 11025:
                signature += "_M2";
                break;
            case 8000:
                signature += "_M3";
                break;
            case 48000:
                signature += "_M4";
                break;
            // 16000 gets the same "_MN" code as unlisted rates.
            case 16000:
            default:
                signature += "_MN";
                break;
        }
        audioRecord.release();
        Logger.d(TAG, "Encode signature : " + signature);
        return signature;
    }

    public boolean isAudioMuted() {
        return isAudioMuted;
    }
}
