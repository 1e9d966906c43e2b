/*
 * Holds the settings for a live stream session, gathered through a chained Builder and then read
 * back through getters. The Builder starts from fixed defaults. Each setter overwrites one value
 * without checks and returns the same Builder. build copies the current values into a new
 * parameter object. Because every field is a primitive copied at build time, later changes to the
 * Builder do not alter objects already built.
 */
package com.brivatix.sdk.live.base;

public class EVStreamerParameter {
    private int maxVideoBitrate;
    private int initVideoBitrate;
    private int videoResolution;
    private int audioCodec;
    private int audioBitrate;
    private boolean audioMute;
    private int displayRotation;
    private boolean useFrontCamera;
    private boolean isBeautyOn;

    /**
     * Copies each builder value once; the parameter object exposes only getters, so its values
     * stay fixed after construction.
     */
    public EVStreamerParameter(Builder builder) {
        maxVideoBitrate = builder.maxVideoBitrate;
        initVideoBitrate = builder.initVideoBitrate;
        videoResolution = builder.videoResolution;
        displayRotation = builder.displayRotation;
        audioMute = builder.audioMute;
        audioCodec = builder.audioCodec;
        audioBitrate = builder.audioBitrate;
        useFrontCamera = builder.useFrontCamera;
        isBeautyOn = builder.isBeautyOn;
    }

    /**
     * Setters accept any int without range checks, so out-of-range levels are left to the
     * consumer's fallback tables.
     */
    public static class Builder {
        private int maxVideoBitrate = 800;
        private int initVideoBitrate = 500;
        /**
         * Level, not a size. EVStreamer maps levels 0 to 2 to frame sizes, and any other
         * value falls back to level 0.
         */
        private int videoResolution = 0;
        /**
         * Default of 90, passed through as given; nothing limits it to multiples of 90.
         */
        private int displayRotation = 90;
        private boolean audioMute = false;
        private int audioCodec = 0;
        /**
         * EVStreamer treats this as a level 0 to 4. The default 32 is outside that range
         * and maps to 32 through the fallback.
         */
        private int audioBitrate = 32;
        private boolean useFrontCamera = true;  // default open front camera
        private boolean isBeautyOn = true;

        /**
         * Each call returns a new object holding a snapshot, so repeated calls give independent
         * parameter sets.
         */
        public EVStreamerParameter build() {
            return new EVStreamerParameter(this);
        }

        public Builder setMaxVideoBitrate(int bitratePerSec) {
            this.maxVideoBitrate = bitratePerSec;
            return this;
        }

        public Builder setInitVideoBitrate(int bitratePerSec) {
            this.initVideoBitrate = bitratePerSec;
            return this;
        }

        /**
         * Takes a level rather than pixel dimensions; in the controller's tables, level 1 becomes
         * 960 by 540.
         */
        public Builder setVideoResolution(int resolution) {
            this.videoResolution = resolution;
            return this;
        }

        public Builder setAudioMute(boolean enable) {
            this.audioMute = enable;
            return this;
        }

        public Builder setDisplayRotation(int mode) {
            this.displayRotation = mode;
            return this;
        }

        public Builder setAudioCodec(int codec) {
            this.audioCodec = codec;
            return this;
        }

        /**
         * Also a level for the controller rather than a rate: level 3 becomes 64 through its
         * table.
         */
        public Builder setAudioBitrate(int bitratePerSec) {
            this.audioBitrate = bitratePerSec;
            return this;
        }

        public Builder setUseFrontCamera(boolean useFront) {
            this.useFrontCamera = useFront;
            return this;
        }

        /**
         * Seeds the controller's beauty flag in prepare; later changes go through the controller's
         * setBeautyOn instead.
         */
        public Builder setIsBeautyOn(boolean on) {
            this.isBeautyOn = on;
            return this;
        }
    }

    public int getMaxVideoBitrate() {
        return maxVideoBitrate;
    }

    public int getInitVideoBitrate() {
        return initVideoBitrate;
    }

    public int getVideoResolution() {
        return videoResolution;
    }

    public boolean isAudioMute() {
        return audioMute;
    }

    public int getDisplayRotation() {
        return displayRotation;
    }

    public int getAudioCodec() {
        return audioCodec;
    }

    public int getAudioBitrate() {
        return audioBitrate;
    }

    public boolean isUseFrontCamera() {
        return useFrontCamera;
    }

    public boolean isBeautyOn() {
        return isBeautyOn;
    }
}
