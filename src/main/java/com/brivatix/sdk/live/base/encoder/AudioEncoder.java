/*
 * Feeds 16-bit mono PCM into an Android AAC MediaCodec and forwards the encoded packets to
 * FfmpegNdk for RTMP streaming. The required call order is initMediaCodecs, then start, then
 * addAudioData from the capturing thread while the AudioWorker thread drains output, then stop and
 * joinWorkers. The audioEncoder instance, its buffer arrays and the volatile running flag are
 * shared by both threads. The first encoded buffer is handed over as probe data. Later packets are
 * enqueued only when the streamer allows it, and each carries a millisecond PTS.
 */
package com.brivatix.sdk.live.base.encoder;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.brivatix.sdk.core.util.Logger;
import com.brivatix.sdk.live.base.streamer.FfmpegNdk;
import com.brivatix.sdk.live.base.streamer.RtmpStreamer;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.util.concurrent.atomic.AtomicLong;

public class AudioEncoder {
    private static final String TAG = AudioEncoder.class.getSimpleName();

    private static final String MIME_TYPE = "audio/mp4a-latm";

    /**
     * Null until initMediaCodecs succeeds, and set back to null by releaseMediaCodecs;
     * findBufferSize returns 0 while it is null.
     */
    private MediaCodec audioEncoder;

    /**
     * Buffer arrays from the older getInputBuffers/getOutputBuffers API, indexed by the index that
     * dequeue returns; the worker replaces audioOutputs on INFO_OUTPUT_BUFFERS_CHANGED.
     */
    private ByteBuffer[] audioInputs;
    private ByteBuffer[] audioOutputs;

    /**
     * Millisecond PTS of the last enqueued packet, written by the worker thread and read by other
     * threads, hence atomic.
     */
    private AtomicLong lastAudioPTS = new AtomicLong(0);

    private RtmpStreamer streamer = null;

    /**
     * Index shared by findBufferSize and addAudioData; it holds whatever input buffer was dequeued
     * most recently.
     */
    private int inputBuffer;

    private int sampleAudioRateInHz;
    private int audioBitrate = 32; //default: 32k
    /**
     * Incremented only on the worker thread, and only for packets passed to
     * FfmpegNdk.enqueuePacket; start resets it.
     */
    private long audioPacketCount = 0;
    private int aacProfile;
    /**
     * Volatile so that the worker loop and the waits in addAudioData see stop() without locking.
     */
    private volatile boolean running;

    private Thread audioWorker;

    public AudioEncoder(RtmpStreamer streamer, int sampleAudioRateInHz, int aacProfile, int audioBitrate) {
        this.streamer = streamer;
        this.sampleAudioRateInHz = sampleAudioRateInHz;
        this.aacProfile = aacProfile;
        this.audioBitrate = audioBitrate;
    }

    public long getLastAudioPTS() {
        return lastAudioPTS.get();
    }

    public long getAudioPacketCount() {
        return audioPacketCount;
    }

    /**
     * Needs a successful initMediaCodecs first, because the worker dequeues from audioEncoder as
     * soon as it runs.
     */
    public void start() {
        audioPacketCount = 0;
        running = true;
        audioWorker = new Thread(new AudioWorker(), "MCS: audio");
        audioWorker.start();
    }

    /**
     * Only clears the flag, and the worker leaves at its next loop check; the codec stays alive
     * until joinWorkers.
     */
    public void stop() {
        running = false;
    }

    /**
     * Joining before releasing keeps the worker from touching a released codec; stop() must come
     * first, or join waits as long as running stays true.
     */
    public void joinWorkers() throws InterruptedException {
        if (null != audioWorker) {
            Logger.i(TAG, "---start method joinAudioWorker-----");
            if (audioWorker.isAlive()) {
                audioWorker.join();
            }
            Logger.i(TAG, "---end method joinAudioWorker-----");
        }
        releaseMediaCodecs();
    }

    /**
     * Configures mono AAC where the bitrate is given in units of 1024 bit/s, so the default 32
     * becomes 32768 bit/s. Any exception during setup yields false.
     */
    public boolean initMediaCodecs() {
        boolean ret = true;
        /*
         * prepare audio encoder
         */
        try {
            audioEncoder = MediaCodec.createEncoderByType(MIME_TYPE);
            MediaFormat audioFormat = MediaFormat.createAudioFormat(MIME_TYPE, sampleAudioRateInHz, 1);
            audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, audioBitrate * 1024);
            audioFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1);
            audioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, aacProfile);
            audioEncoder.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            audioEncoder.start();
            audioInputs = audioEncoder.getInputBuffers();
            audioOutputs = audioEncoder.getOutputBuffers();
        } catch (Exception e) {
            Logger.e(TAG, "Failed to init aac encoder");
            ret = false;
        }
        return ret;
    }

    private void releaseMediaCodecs() {
        if (null != audioEncoder) {
            try {
                // stop() throws on a codec in error; it is released all the same.
                try {
                    audioEncoder.stop();
                } catch (IllegalStateException e) {
                    Logger.e(TAG, "stop audio media codec error: " + e.getMessage());
                }
                audioEncoder.release();

                audioEncoder = null;

                Logger.d(TAG, "media codec objects released");
            } catch (Exception e) {
                Logger.e(TAG, "release audio media codec error: " + e.getMessage());
            }
        }
    }

    /**
     * Polls with a 1 ms dequeue timeout plus a 10 ms sleep until an input buffer frees up. It
     * reports the buffer's capacity in 16-bit samples, so a 4096-byte buffer gives 2048. It then
     * queues the buffer back empty so that it is not held.
     */
    public int findBufferSize() throws Exception {
        if (null == audioEncoder) return 0;

        while ((inputBuffer = audioEncoder.dequeueInputBuffer(1000)) < 0) {
            Logger.d(TAG, String.format("MCS: addAudioData: sleeping 100ms (ib = %d)", inputBuffer));
            Thread.sleep(10);
        }

        audioInputs[inputBuffer].clear();
        int size = audioInputs[inputBuffer].remaining() / 2;
        audioEncoder.queueInputBuffer(inputBuffer, 0, 0, 0, 0);//not copy the data
        return size;
    }

    /**
     * this method will block until the data has been queued to the encoder.
     * Can be 0!
     *
     * @param data
     * @param count
     * @param pts
     * @throws InterruptedException
     */
    public void addAudioData(ShortBuffer data, int count, long pts) throws InterruptedException {
        // Waits at most about 600 ms (six 100 ms sleeps) for start(); after that the samples are
        // dropped without error.
        int i = 0;
        while (!running) {
            Thread.sleep(100);
            if (++i > 5) return;
        }

        int ofs = 0;
        // Converts samples to bytes, so 1024 samples become 2048 bytes.
        count *= 2; /* shorts -> bytes */
        while (running && count > 0) {
            // When stop() clears running while no buffer is free, the rest of the data is dropped.
            while ((inputBuffer = audioEncoder.dequeueInputBuffer(1000)) < 0) {
                if (!running) return;
                Thread.sleep(100);
            }

            audioInputs[inputBuffer].clear();

            int pos = audioInputs[inputBuffer].position();
            int rem = audioInputs[inputBuffer].remaining(); // = lim - pos
            // Splits the data across input buffers. For example, 3000 bytes with 2048-byte buffers
            // queue 2048 and then 952 bytes, both with the same pts.
            int chunk = Math.min(rem, count);
            // ofs and chunk count bytes, so they are halved to index shorts in data.
            data.position(ofs / 2);
            data.limit((ofs + chunk) / 2);
            // The short view writes from the buffer's current position without moving the byte
            // buffer itself, which is why pos (0 after clear) is passed as the offset.
            audioInputs[inputBuffer].asShortBuffer().put(data);
            audioEncoder.queueInputBuffer(inputBuffer, pos, chunk, pts, 0);
            ofs += chunk;
            count -= chunk;
        }
    }

    /**
     * Runs on its own thread and drains encoded AAC until running turns false or a codec or buffer
     * exception ends it.
     */
    private class AudioWorker implements Runnable {
        private MediaCodec.BufferInfo audioBufferInfo;
        private boolean hadFirstPacket;

        public AudioWorker() {
            audioBufferInfo = new MediaCodec.BufferInfo();
            hadFirstPacket = false;
        }

        @Override
        public void run() {
            try {
                Logger.d(TAG, "AudioWorker: started");
                int encoderStatus;
                while (running) {
                    boolean encoded = false;
                    int av = 1;

                    // A timeout of 0 never blocks; empty polls are spaced out by the 10 ms sleep
                    // further down.
                    encoderStatus = audioEncoder.dequeueOutputBuffer(audioBufferInfo, 0);
                    if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                        // no output available yet
                        av = 0;
                    } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                        audioOutputs = audioEncoder.getOutputBuffers();
                    } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        Logger.d(TAG, "output format changed for audio");
                    } else if (encoderStatus < 0) {
                        Logger.d(TAG, String.format("unexpected result for audio: %d", encoderStatus));
                    } else {
                        // Narrows the buffer to the valid bytes so that remaining() equals the
                        // packet size given to enqueuePacket.
                        audioOutputs[encoderStatus].position(audioBufferInfo.offset);
                        audioOutputs[encoderStatus].limit(audioBufferInfo.offset + audioBufferInfo.size);
                        // The first output buffer only goes to setAudioProbeData and is never
                        // enqueued as a packet.
                        if (!hadFirstPacket) {
                            hadFirstPacket = true;
                            FfmpegNdk.setAudioProbeData(audioOutputs[encoderStatus], audioBufferInfo.offset, audioBufferInfo.size, 128000);
                            if (streamer != null) {
                                streamer.hadFirstAudioPacket();
                            }
                        } else if (streamer == null || !streamer.isAllowStreaming() || (!streamer.getAudioOnlyMode() && !streamer.hasVideoFrame())) {
                            Logger.d(TAG, "video frame was not ready, skip it: " + audioBufferInfo.presentationTimeUs/1000);
                        } else {
                            // Converts microseconds to milliseconds, so 1500000 becomes 1500.
                            lastAudioPTS.set(audioBufferInfo.presentationTimeUs / 1000);
                            FfmpegNdk.enqueuePacket(audioOutputs[encoderStatus], audioOutputs[encoderStatus].remaining(), 1, 0, lastAudioPTS.get());
                            ++audioPacketCount;
                        }

                        // Every non-negative index is released, including probe and dropped
                        // packets, so the codec gets all its output buffers back.
                        audioEncoder.releaseOutputBuffer(encoderStatus, false);
                        encoded = true;
                    }
                    // Sleeps only on INFO_TRY_AGAIN_LATER; the other status codes loop again at
                    // once.
                    if (av == 0 && !encoded) {
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            Logger.e(TAG, "mediaCodecWorker interrupted ! ", e);
                            break;
                        }
                    }
                }
            } catch (IllegalStateException ex) {
                Logger.e(TAG, "failure during buffer reading !", ex);
            } catch (BufferUnderflowException bue) {
                Logger.e(TAG, "buffer underflow while reading !", bue);
            } finally {
                Logger.d(TAG, "AudioWorker: stopped");
            }
            Logger.i(TAG, "AudioWorker has finished");
        }
    }
}
