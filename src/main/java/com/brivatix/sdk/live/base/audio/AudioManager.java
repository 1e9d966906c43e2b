/*
 * Probes the device's audio support for AAC live encoding and stores the chosen AAC profile.
 * obtainAudioRecordParameters picks a recording sample rate, and initMediaCodecs later reads that
 * rate to configure a trial encoder, so it should run first. initAudioProfile tries a trial
 * encoder with the HE profile, falls back to LC, and writes the result under "aac_encode_profile"
 * in Preferences. getAACEncodeProfile reads that key back. A single lazily created instance holds
 * the rate between calls.
 */
package com.brivatix.sdk.live.base.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.brivatix.sdk.core.util.Logger;
import com.brivatix.sdk.live.base.util.Preferences;

public class AudioManager {
	private final static String TAG = AudioManager.class.getSimpleName();

	private static final String MIME_TYPE = "audio/mp4a-latm"; // AAC audio

	private static AudioManager instance = null;

	/**
	 * Stays 0 until obtainAudioRecordParameters finds a usable combination; initMediaCodecs passes
	 * it straight to the encoder format.
	 */
	private int sampleAudioRateInHz;

	private AudioManager() {
	}

	public static AudioManager getInstance() {
		if (instance == null) {
			instance = new AudioManager();
		}
		return instance;
	}


	/**
	 * Walks rates from high to low, 16-bit before 8-bit and mono before stereo, and returns true
	 * at the first combination getMinBufferSize accepts. Only the rate is kept. For example, if
	 * 44100 Hz, 16-bit mono is accepted, the rate becomes 44100 after a single probe. An exception
	 * ends the whole search with false instead of moving on to the next combination.
	 */
	public boolean obtainAudioRecordParameters() {
		// 各种支持的音频采样率
		int[] mSampleRate = new int[]{44100, 22050, 16000, 11025, 8000};
		for (int s : mSampleRate) {
			// 各种支持的音频采样精度
			short[] mAudioFormat = new short[]{AudioFormat.ENCODING_PCM_16BIT, AudioFormat.ENCODING_PCM_8BIT};
			for (short format : mAudioFormat) {
				// 各种支持的通道精度
				short[] mChannelConfig = new short[]{AudioFormat.CHANNEL_IN_MONO, AudioFormat.CHANNEL_IN_STEREO};
				for (short channel : mChannelConfig) {
					try {
						// The first combination with a valid minimum buffer size is taken
						int bufferSize = AudioRecord.getMinBufferSize(s, channel, format);

						// getMinBufferSize reports an unsupported combination, or a failed
						// hardware query, with these negative codes rather than by throwing.
						if (bufferSize != AudioRecord.ERROR_BAD_VALUE && bufferSize != AudioRecord.ERROR) {
							sampleAudioRateInHz = s;
							return true;
						}
					} catch (Exception e) {
						Logger.e(TAG, "AudioRecord exception, rate=" + s + "err: " + e.getMessage());
						return false;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Errors from stop and release are logged and swallowed, so callers (the finally block in
	 * initMediaCodecs) never see an exception from cleanup.
	 */
	private void releaseMediaCodecs(MediaCodec audioEncoder){
		try{
			if (null != audioEncoder) {
				// stop() throws on a codec that never started; it is released all the same.
				try {
					audioEncoder.stop();
				} catch (IllegalStateException e) {
					Logger.e(TAG, "stop audio media codec error: " + e.getMessage());
				}
				audioEncoder.release();
				audioEncoder = null;
				Logger.d(TAG, "media codec objects released");
			}
		}catch (Exception e){
			Logger.e(TAG, "release audio media codec error: " + e.getMessage());
		}
	}


	/**
	 * Trial run only: it builds a mono 32 kbps AAC encoder at the probed rate with the given
	 * profile, starts it, waits 100 ms and polls output once. It returns true when no step throws.
	 * The finally block releases the codec on both paths, so no encoder outlives the call.
	 */
	public boolean initMediaCodecs(int profile){
		int audioBitRate = 32000;
		int channelCount = 1;

		MediaCodec audioEncoder = null;
		MediaCodec.BufferInfo audioBufferInfo = new MediaCodec.BufferInfo();

		try {
			int aac_profile = profile;
			int aac_sampleRate = sampleAudioRateInHz;

			audioEncoder = MediaCodec.createEncoderByType(MIME_TYPE);

			MediaFormat audioFormat = MediaFormat.createAudioFormat(MIME_TYPE, aac_sampleRate, channelCount);
			audioFormat.setInteger(MediaFormat.KEY_BIT_RATE , audioBitRate);
			audioFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channelCount);
			audioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, aac_profile);

			// Configuring throws when the device encoder rejects the profile or rate, which sends
			// control to the catch and a false result.
			audioEncoder.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

			audioEncoder.start();

			audioEncoder.getInputBuffers();
			audioEncoder.getOutputBuffers();

			Thread.sleep(100);
			// A timeout of 0 makes this a non-blocking poll, so the probe never waits on encoder
			// output.
			audioEncoder.dequeueOutputBuffer(audioBufferInfo, 0);
		}catch (Exception e){
			Logger.e(TAG, "Failed to init aac encoder, profile: " + aacProfileToString(profile));
			return false;
		}finally {
			releaseMediaCodecs(audioEncoder);
		}
		return true;
	}

	/**
	 * Used only for log messages; any value outside the listed profiles prints as "not found(n)",
	 * for example "not found(99)".
	 */
	private static String aacProfileToString(int profile) {
		String ret = "not found(" + profile + ")";
		switch (profile) {
			case MediaCodecInfo.CodecProfileLevel.AACObjectMain:
				ret = "AACObjectMain";
				break;
			case MediaCodecInfo.CodecProfileLevel.AACObjectLC:
				ret = "AACObjectLC";
				break;
			case MediaCodecInfo.CodecProfileLevel.AACObjectSSR:
				ret = "AACObjectSSR";
				break;
			case MediaCodecInfo.CodecProfileLevel.AACObjectLTP:
				ret = "AACObjectLTP";
				break;
			case MediaCodecInfo.CodecProfileLevel.AACObjectLD:
				ret = "AACObjectLD";
				break;
			case MediaCodecInfo.CodecProfileLevel.AACObjectHE:
				ret = "AACObjectHE";
				break;
			case MediaCodecInfo.CodecProfileLevel.AACObjectScalable:
				ret = "AACObjectScalable";
				break;
			case MediaCodecInfo.CodecProfileLevel.AACObjectERLC:
				ret = "AACObjectERLC";
				break;
			case MediaCodecInfo.CodecProfileLevel.AACObjectELD:
				ret = "AACObjectELD";
				break;
			case MediaCodecInfo.CodecProfileLevel.AACObjectHE_PS:
				ret = "AACObjectHE_PS";
				break;
		}
		return ret;
	}

	public boolean initAudioProfile(Context context) {
		boolean ret = true;
		// 0 marks "nothing stored"; any stored nonzero profile skips probing entirely, so the
		// trial encoders run at most once until that key changes.
		int level = Preferences.getInstance(context).getInt("aac_encode_profile", 0);
		if (level != 0) {
			return true; // 本地已有配置，不在继续判断
		}

		int aac_profile = MediaCodecInfo.CodecProfileLevel.AACObjectHE;
		Logger.i(TAG, "try to init aac encoder, use profile: " + aacProfileToString(aac_profile));
		// On HE failure LC is tried, and ret takes LC's result.
		if (!initMediaCodecs(aac_profile)) {
			Logger.w(TAG, "Failed to init aac encoder for profile: AACObjectHE, change to AACObjectLC");
			aac_profile = MediaCodecInfo.CodecProfileLevel.AACObjectLC;
			ret = initMediaCodecs(aac_profile);
		}

		Logger.w(TAG, "init aac encoder success, use profile: " + aacProfileToString(aac_profile));

		// The profile stored is whichever was tried last, HE or LC.
		Preferences.getInstance(context).putInt("aac_encode_profile", aac_profile);
		return ret;
	}

	/**
	 * Falls back to LC when initAudioProfile has not stored a value.
	 */
	public int getAACEncodeProfile(Context context){
		int profile = Preferences.getInstance(context).getInt("aac_encode_profile", 0);
		if(profile == 0){
			profile = MediaCodecInfo.CodecProfileLevel.AACObjectLC;
		}
		return profile;
	}
}
