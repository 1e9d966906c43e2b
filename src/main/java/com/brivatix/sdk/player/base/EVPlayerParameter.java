package com.brivatix.sdk.player.base;

/**
 * Player settings taken from a Builder; fixed once built.
 */
public class EVPlayerParameter {
    private boolean isLive;

    public EVPlayerParameter(Builder builder) {
        isLive = builder.isLive;
    }

    /**
     * Whether the stream is live (true) or recorded.
     */
    public boolean isLive() {
        return isLive;
    }

    public static class Builder {
        private boolean isLive = true;

        public EVPlayerParameter build() {
            return new EVPlayerParameter(this);
        }

        public Builder setLive(boolean live) {
            this.isLive = live;
            return this;
        }
    }
}
