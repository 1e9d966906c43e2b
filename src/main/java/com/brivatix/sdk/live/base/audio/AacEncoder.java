/*
 * Probes the device for a capture sample rate and an AAC profile that the platform encoder
 * accepts. detectSampleRate must run before initEncoder, because the test encoder is configured at
 * the rate it stores. selectProfile uses initEncoder as a throwaway probe, trying HE first and LC
 * as the fallback. It saves the choice in preferences, so later calls and getSavedProfile skip the
 * probe. Each probe codec is released before initEncoder returns.
 */
package com.brivatix.sdk.live.base.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.brivatix.sdk.core.util.Logger;
import com.brivatix.sdk.live.base.preference.Preferences;

public class AacEncoder {

    private static final String TAG = AacEncoder.class.getSimpleName();

    private static AacEncoder instance = null;

    private static final String MIME_TYPE = MediaFormat.MIMETYPE_AUDIO_AAC; // AAC Low Overhead Audio Transport Multiplex

    /**
     * Stays 0 until detectSampleRate succeeds; initEncoder passes it straight into the test
     * format.
     */
    private int sampleRate;

    private AacEncoder() {

    }

    public static AacEncoder getInstance() {
        if (instance == null) {
            instance = new AacEncoder();
        }

        return instance;
    }

    /**
     * Walks the rates from high to low, each with both sample widths and both channel layouts, and
     * keeps the first rate whose getMinBufferSize result is not an error code. For example, an
     * accepted 44100 stores 44100 and returns true at once. Only the rate is kept, not the width
     * or layout. An exception from the query ends the whole search with false instead of trying
     * the next combination.
     */
    public boolean detectSampleRate() {
        int[] tryRates = {44100, 22050, 16000, 11025, 8000};
        short[] tryFormats = {AudioFormat.ENCODING_PCM_16BIT, AudioFormat.ENCODING_PCM_8BIT};
        short[] tryChannels = {AudioFormat.CHANNEL_IN_MONO, AudioFormat.CHANNEL_IN_STEREO};
        int minBufSize;

        for (int r : tryRates) {
            for (short f : tryFormats) {
                for (short c : tryChannels) {
                    try {
                        minBufSize = AudioRecord.getMinBufferSize(r, c, f);
                        if (minBufSize == AudioRecord.ERROR || minBufSize == AudioRecord.ERROR_BAD_VALUE) {
                            continue;
                        }

                        sampleRate = r;
                        return true;
                    } catch (Exception e) {
                        Logger.e(TAG, "AudioRecord exception, rate=" + r + "err: " + e.getMessage());
                        return false;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Any exception here is logged, not thrown, so it cannot replace initEncoder's result from
     * inside its finally block.
     */
    private void releaseCodec(MediaCodec codec) {
        if (null != codec) {
            try {
                // stop() throws on a codec that never started; it is released all the same.
                try {
                    codec.stop();
                } catch (IllegalStateException e) {
                    Logger.e(TAG, "stop audio media codec error: " + e.getMessage());
                }
                codec.release();
                codec = null;
                Logger.d(TAG, "media codec objects released");
            } catch (Exception e) {
                Logger.e(TAG, "release audio media codec error: " + e.getMessage());
            }
        }
    }

    /**
     * Builds a mono encoder at sampleRate, 32000 bit/s and the given profile, starts it, waits 100
     * ms and polls once for output without blocking. Any exception counts as the profile being
     * unsupported. The finally block releases the codec on success too, so true means only that
     * every setup step completed.
     */
    public boolean initEncoder(int profile) {
        MediaCodec codec = null;
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

        try {
            codec = MediaCodec.createEncoderByType(MIME_TYPE);
            MediaFormat mediaFormat = MediaFormat.createAudioFormat(MIME_TYPE, sampleRate, 1);
            mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, 32000);
            mediaFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1);
            mediaFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, profile);
            codec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();

            // The results are discarded; only an exception from these calls changes the outcome.
            codec.getInputBuffers();
            codec.getOutputBuffers();

            Thread.sleep(100);

            codec.dequeueOutputBuffer(bufferInfo, 0);
        } catch (Exception e) {
            Logger.e(TAG, "Failed to init aac encoder, profile: " + profileName(profile));
            return false;
        } finally {
            releaseCodec(codec);
        }

        return true;
    }

    /**
     * Names an AAC profile constant for logs; an unmatched value gives, for example, "not
     * found(99)".
     */
    private static String profileName(int profile) {
        String name = "not found(" + profile + ")";
        switch (profile) {
        case MediaCodecInfo.CodecProfileLevel.AACObjectMain:
            name = "AACObjectMain";
            break;
        case MediaCodecInfo.CodecProfileLevel.AACObjectLC:
            name = "AACObjectLC";
            break;
        case MediaCodecInfo.CodecProfileLevel.AACObjectSSR:
            name = "AACObjectSSR";
            break;
        case MediaCodecInfo.CodecProfileLevel.AACObjectLTP:
            name = "AACObjectLTP";
            break;
        case MediaCodecInfo.CodecProfileLevel.AACObjectHE:
            name = "AACObjectHE";
            break;
        case MediaCodecInfo.CodecProfileLevel.AACObjectScalable:
            name = "AACObjectScalable";
            break;
        case MediaCodecInfo.CodecProfileLevel.AACObjectERLC:
            name = "AACObjectERLC";
            break;
        case MediaCodecInfo.CodecProfileLevel.AACObjectELD:
            name = "AACObjectELD";
            break;
        case MediaCodecInfo.CodecProfileLevel.AACObjectLD:
            name = "AACObjectLD";
            break;
        case MediaCodecInfo.CodecProfileLevel.AACObjectHE_PS:
            name = "AACObjectHE_PS";
            break;
        default:
            break;
        }
        return name;
    }

    /**
     * A stored nonzero profile returns true without probing. With 0 stored, HE is probed; if that
     * fails, LC is probed and the LC probe's result is returned. HE or LC is saved either way, so
     * the next call takes the early return.
     */
    public boolean selectProfile(Context context) {
        int aacProfile = Preferences.getInstance(context).getInt("aac_encode_profile", 0);
        boolean success = true;
        if (aacProfile == 0) {
            Logger.i(TAG, "try to init aac encoder, use profile: " + profileName(MediaCodecInfo.CodecProfileLevel.AACObjectHE));
            if (initEncoder(MediaCodecInfo.CodecProfileLevel.AACObjectHE)) {
                aacProfile = MediaCodecInfo.CodecProfileLevel.AACObjectHE;
            } else {
                Logger.w(TAG, "Failed to init aac encoder for profile: AACObjectHE, change to AACObjectLC");
                aacProfile = MediaCodecInfo.CodecProfileLevel.AACObjectLC;
                success = initEncoder(MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            }
            Logger.w(TAG, "init aac encoder success, use profile: " + profileName(aacProfile));
            Preferences.getInstance(context).putInt("aac_encode_profile", aacProfile);
        } else {
            return true;
        }

        return success;
    }

    /**
     * 0 means selectProfile has not saved a choice yet; it is answered with LC, so callers never
     * get 0.
     */
    public int getSavedProfile(Context context) {
        int aacProfile = Preferences.getInstance(context).getInt("aac_encode_profile", 0);
        if (0 == aacProfile) {
            return MediaCodecInfo.CodecProfileLevel.AACObjectLC;
        }
        return aacProfile;
    }
}
