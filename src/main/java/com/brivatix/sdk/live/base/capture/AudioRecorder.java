/*
 * Captures microphone PCM on its own thread and passes each chunk to listeners and an encoder.
 * prepare probes for a working AudioRecord, asks the encoder how many samples to read per pass,
 * and builds the worker thread. start launches that thread, and stop clears the recording flag and
 * joins it. Each chunk goes to the raw listener unmuted, is zeroed if muted, then goes to the PCM
 * listener and to the encoder with a microsecond timestamp measured from prepare. getSignature
 * builds a short code string from a throwaway recorder's channel layout and rate.
 */
package com.brivatix.sdk.live.base.capture;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.brivatix.sdk.core.util.Logger;
import com.brivatix.sdk.live.base.AudioDataListener;
import com.brivatix.sdk.live.base.audio.PcmDataListener;
import com.brivatix.sdk.live.base.encoder.AudioEncoder;

import java.nio.ShortBuffer;
import java.util.concurrent.atomic.AtomicLong;

/**
 * {@link AudioRecorder} 录制音频.
 */
public class AudioRecorder {
    private static final String TAG = AudioRecorder.class.getSimpleName();

    /**
     * createAudioRecord overwrites this with each candidate rate that passes getMinBufferSize, and
     * it does so before the state check. getSignature runs the same probe, so it updates this too.
     */
    private int sampleRate = 44100; // default, 44100 Hz
    /**
     * Guards only the join-and-clear section in stop.
     */
    private final Object lock = new Object();
    private AudioStateListener stateListener;

    public void setRawListener(PcmDataListener rawListener) {
        this.rawListener = rawListener;
    }

    private PcmDataListener rawListener;
    private AudioEncoder encoder;

    private AudioDataListener pcmListener;

    // audio
    private AudioRecord audioRecord;
    private int bufferSize;
    private Thread audioThread = null;
    /**
     * Volatile because stop writes it on the caller's thread and the worker loop reads it.
     */
    private volatile boolean recording = false;

    // Timing
    private AtomicLong lastReadTime = new AtomicLong(0);
    /**
     * When true, the worker zeroes each chunk after the raw listener has seen it, so only the PCM
     * listener and the encoder get silence.
     */
    private boolean muted = false;
    /**
     * Set in prepare, so encoder timestamps count from preparation rather than from thread start.
     */
    private long startTime = 0;
    /**
     * Lets the worker send onAudioDataStateChanged(true) once, on the first non-empty read. It is
     * reset to false when the loop ends.
     */
    private volatile boolean dataStarted = false;

    public AudioRecorder(AudioStateListener stateListener) {
        this.stateListener = stateListener;
    }

    /**
     * 初始化Audio信息
     *
     * @param encoder 音频编码器
     * @return false--初始化失败.
     */
    public boolean prepare(AudioEncoder encoder) {

        audioRecord = createAudioRecord();
        if (audioRecord == null) {
            Logger.e(TAG, "failed to create AudioRecord");
            return false;
        }

        try {
            // The returned value is used as the sample count for each read into the worker's
            // 8000-short array.
            bufferSize = encoder.dequeueInputSamples();
        } catch (Exception e) {
            Logger.e(TAG, "failed to start audio record or get the buffer size", e);
            return false;
        }

        // Set before the thread exists so the loop condition holds when start runs it.
        recording = true;
        audioThread = new Thread(new AudioWorker(), "RA: audio");

        this.encoder = encoder;
        startTime = System.currentTimeMillis();
        return true;
    }

    /**
     * 开启子线程, 并一直录制音频.
     */
    public void start() {
        // Does nothing if prepare failed or never ran, or after stop has cleared the thread.
        if (audioThread != null) {
            audioThread.start();
        }
    }

    public void setPcmListener(AudioDataListener pcmListener) {
        this.pcmListener = pcmListener;
    }

    /**
     * 停止录制音频, 并等待录制线程结束.
     */
    public void stop() {
        // The flag is cleared before joining so the worker leaves its loop once its current read
        // returns. The join then waits until the recorder is stopped and released.
        recording = false;
        synchronized (lock) {
            if (audioThread != null && audioThread.isAlive()) {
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

    /**
     * Toggles muting audio
     */
    public void toggleMute() {
        muted = !muted;
    }

    /**
     * Gets the sampling rate of the audio
     *
     * @return sampling rate, in Hz
     */
    public int getSampleRate() {
        return this.sampleRate;
    }

    /**
     * 音频录制线程.
     */
    private class AudioWorker implements Runnable {
        @Override
        public void run() {
            // raise audio recording priority
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            // Recording begins on the worker thread, not in prepare.
            audioRecord.startRecording();
            short[] readBuffer = new short[8000];
            // The ShortBuffer wraps the same array, so the encoder sees the zeroed samples when
            // muted.
            ShortBuffer readBufferShort = ShortBuffer.wrap(readBuffer);

            int bufferReadResult;
            long totalReadSize = 0;
            try {
                while (recording) {
                    bufferReadResult = audioRecord.read(readBuffer, 0, bufferSize);
                    if (bufferReadResult > 0) {
                        totalReadSize += bufferReadResult;
                        long ts = System.currentTimeMillis();
                        lastReadTime.set(ts);
                        if (rawListener != null) {
                            // Only the first bufferReadResult entries are new; the rest of the
                            // array holds older data.
                            rawListener.onPcmData(readBuffer, bufferReadResult);
                        }

                        if (muted) {
                            // Set the buffer data to 0 if muted
                            for (int i = 0; i < bufferReadResult; i++) {
                                readBuffer[i] = 0;
                            }
                        }

                        if (pcmListener != null) {
                            // bufferReadResult tells the listener how many leading samples are fresh.
                            pcmListener.onAudioData(readBuffer, bufferReadResult);
                        }

                        // Converts ms to µs. For example, a read 1500 ms after prepare gives
                        // 1,500,000.
                        encoder.encodeSamples(readBufferShort, bufferReadResult,
                                (lastReadTime.get() - startTime) * 1000);

                        if (!dataStarted) {
                            dataStarted = true;
                            // audio data started
                            if (stateListener != null) {
                                stateListener.onAudioDataStateChanged(dataStarted);
                            }
                        }
                    }
                }
                // Runs only when the loop ends normally. An exception skips the false notification
                // but still reaches the release below.
                Logger.d(TAG, " AUDIO WORKER before releasing recorder");
                dataStarted = false;
                if (stateListener != null) {
                    stateListener.onAudioDataStateChanged(dataStarted);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Placed outside the try so the recorder is stopped and released on both the normal
            // and the exception path.
            audioRecord.stop();
            audioRecord.release();
            Logger.v(TAG, "audioRecord released");
            Logger.v(TAG, "AudioThread Finished");
        }
    }

    private AudioRecord createAudioRecord() {
        final int source = MediaRecorder.AudioSource.MIC;
        // Combinations are tried with rates from high to low, 16-bit before 8-bit and mono before
        // stereo. The first recorder that initializes is returned. For example, if every 44100
        // combination fails, 22050 with 16-bit mono is tried next.
        int[] sampleRates = {
                44100,
                22050,
                16000,
                11025,
                8000
        };
        short[] audioFormats = {AudioFormat.ENCODING_PCM_16BIT, AudioFormat.ENCODING_PCM_8BIT};
        short[] channelConfigs = {AudioFormat.CHANNEL_IN_MONO, AudioFormat.CHANNEL_IN_STEREO};
        int rate, audioFormat, channelConfig, tryRate, tryAudioFormat, tryChannelConfig;

        for (tryRate = 0; tryRate < sampleRates.length; tryRate++) {
            rate = sampleRates[tryRate];

            for (tryAudioFormat = 0; tryAudioFormat < audioFormats.length; tryAudioFormat++) {
                audioFormat = audioFormats[tryAudioFormat];

                for (tryChannelConfig = 0; tryChannelConfig < channelConfigs.length; tryChannelConfig++) {
                    channelConfig = channelConfigs[tryChannelConfig];
                    try {
                        int bufferSize = AudioRecord.getMinBufferSize(rate, channelConfig, audioFormat);
                        // These two error codes mean the combination is rejected, so no recorder
                        // is built for it.
                        if (bufferSize != AudioRecord.ERROR_BAD_VALUE &&
                                bufferSize != AudioRecord.ERROR) {
                            setSampleRate(rate);
                            // The buffer is made five times the reported minimum.
                            AudioRecord recorder = new AudioRecord(source, rate, channelConfig,
                                    audioFormat, bufferSize * 5);
                            // A recorder that did not initialize is released before the next
                            // combination is tried.
                            if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                                recorder.release();
                                continue;
                            }
                            return recorder;
                        }

                    } catch (Exception e) {
                        Logger.e(TAG, "AudioRecord exception, rate=" + rate, e);
                    }
                }
            }
        }
        // Null when no combination initialized. prepare treats this as failure.
        return null;
    }

    /**
     * 获取当前音频信号签名
     *
     * @param audioOnly 是否只有音频
     * @return 签名字符串, 无法创建AudioRecord时为空字符串
     */
    public String getSignature(boolean audioOnly) {
        // Builds a separate recorder only to read its settings, and releases it before returning.
        AudioRecord ar = createAudioRecord();
        if (ar == null) {
            Logger.w(TAG, "AudioRecord is null !");
            return "";
        }

        final String SEP = "_";
        String signature = "";
        // Audio-only gives just A0. Otherwise a fixed prefix that ends in A0 is used, and both
        // forms then get the channel and rate codes.
        if (audioOnly) {
            signature += "A0";
        } else {
            signature += "V0" + SEP + "P1" + SEP + "S0" + SEP + "E1" + SEP + "R1" + SEP + "B0" + SEP + "A0";
        }
        //Channel
        switch (ar.getChannelConfiguration()) {
            case AudioFormat.CHANNEL_IN_MONO:
                signature += SEP + "C0";
                break;
            case AudioFormat.CHANNEL_IN_STEREO:
                signature += SEP + "C1";
                break;
            default:
                signature += SEP + "CN";
        }
        //Sample rate
        switch (ar.getSampleRate()) {
            case 44100:
                signature += SEP + "M0";
                break;
            case 22050:
                signature += SEP + "M1";
                break;
            case 11025:
                signature += SEP + "M2";
                break;
            case 8000:
                signature += SEP + "M3";
                break;
            case 48000:
                signature += SEP + "M4";
                break;
            default:
                signature += SEP + "MN";
        }
        // Released before returning, so the probe recorder does not outlive this call.
        ar.release();
        Logger.d(TAG, "Encode signature : " + signature);
        return signature;
    }

    public boolean isMuted() {
        return muted;
    }

    /**
     * Called only from createAudioRecord during probing.
     */
    private void setSampleRate(int rate) {
        this.sampleRate = rate;
    }
}
