/*
 * Callback taking a block of short PCM samples and a length.
 */
package com.brivatix.sdk.live.base.audio;

public interface OnBgmMixerListener {
    void onBgmMixer(short[] pcmData, int length);
}
