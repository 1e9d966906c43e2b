package com.brivatix.sdk.live.base.util;

import android.media.AudioFormat;
import android.media.AudioRecord;

import java.nio.ByteBuffer;

public class AudioUtil {
	private static final String TAG = AudioUtil.class.getSimpleName();
	private static final int DEFAULT_AUDIO_SAMPLE_RATE = 44100;
	
	/**
	 * Decodes little-endian 16-bit PCM. len counts samples, so data needs at least 2*len bytes.
	 * For example, bytes 0x34,0x12 give 0x1234.
	 */
	public static short[] byteToShortArray(byte[] data, int len)  {
		short[] shortBuffer = new short[len];
	    for (int i=0; i<shortBuffer.length; i++)
	      shortBuffer[i] = (short) ( (data[i*2]&0xff) | ((data[i*2+1]&0xff) << 8) );

	    return shortBuffer;
	}
	
	/**
	 * Absolute gets leave the buffer position unchanged.
	 */
	public static short[] byteToShortArray(ByteBuffer byteBuffer, int len)  {
		short[] shortBuffer = new short[len];
	    for (int i=0; i<shortBuffer.length; i++)
	      shortBuffer[i] = (short) ( (byteBuffer.get(i*2)&0xff) | ((byteBuffer.get(i*2+1)&0xff) << 8) );

	    return shortBuffer;
	}
	
	/**
	 * Mixes in place into micSrc, and halves the weighted sum and clamps it before narrowing it to
	 * short.
	 */
	public static void mixVoice(short[] micSrc, short[] bgmSrc, float micVolume, float bgmVolume, int len) {
		for (int i=0; i<len; i++) {
			float mix = (micSrc[i]*micVolume + bgmSrc[i]*bgmVolume) / 2;
			if (mix > 32767)
				micSrc[i] = 32767;
			else if (mix < -32768)
				micSrc[i] = -32768;
			else
				micSrc[i] = (short) mix;
		}
	}
	
	/** Default microphone sampling rate. */
	public static int getDefaultSampleRate(){
		return DEFAULT_AUDIO_SAMPLE_RATE;
	}
	/* If getMinBufferSize returns ERROR or ERROR_BAD_VALUE, the minimum buffer size could not be determined. 
	*/
	public static int getDefaultBufferMinSize() 
	{
		int channelConfig = AudioFormat.CHANNEL_IN_MONO;
		int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
		int bufferSize = AudioRecord.getMinBufferSize(DEFAULT_AUDIO_SAMPLE_RATE, channelConfig, audioFormat);
		// Converts bytes to 16-bit mono samples; for example, 3584 bytes give 1792 samples.
		return bufferSize / 2; // one sample size is 2, so divide by 2
	}
}
