/*
 * Holds one snapshot of stream push statistics in public mutable fields, all set at once by the
 * constructor. Any caller can read or change a field directly after construction.
 */
package com.brivatix.sdk.core.bean;

public class StreamerStatistics {
    // 码率
    public int bitrate;
    // 帧率
    public int fps;
    // encode buffer队列长度
    public int encodeQueueSize;
    // 音频buffer队列长度
    public int audioBufferUse;
    // 视频buffer队列长度
    public int videoBufferUse;
    // 推流总视频帧数
    public long totalVideoPackets;
    // 推流总音频帧数
    public long totalAudioPackets;
    // 推流速度
    public float speed;
    // 视频buffer合计时间
    public long videoBufferLength;
    // 当前视频帧的duration
    public long videoFrameDuration;
    // 视频帧的pts
    public long videopts;
    // 音频帧的pts
    public long audiopts;
    // 音频buffer队列最大长度
    public int audioBufferMax;
    // 视频buffer队列最大长度
    public int videoBufferMax;
    // 推流流量
    public int traffic;

    /**
     * Each argument is copied into the field of the same name. Several neighbouring parameters
     * share a type, such as fps, encodeQueueSize and the two buffer counts, so passing two of them
     * in swapped order still compiles and quietly fills the wrong fields.
     */
    public StreamerStatistics(int bitrate, int fps, int encodeQueueSize, int audioBufferUse,
            int videoBufferUse, long totalVideoPackets, long totalAudioPackets, float speed,
            long videoBufferLength, long videoFrameDuration, long videopts, long audiopts,
            int audioBufferMax, int videoBufferMax, int traffic) {
        this.bitrate = bitrate;
        this.fps = fps;
        this.encodeQueueSize = encodeQueueSize;
        this.audioBufferUse = audioBufferUse;
        this.videoBufferUse = videoBufferUse;
        this.totalVideoPackets = totalVideoPackets;
        this.totalAudioPackets = totalAudioPackets;
        this.speed = speed;
        this.videoBufferLength = videoBufferLength;
        this.videoFrameDuration = videoFrameDuration;
        this.videopts = videopts;
        this.audiopts = audiopts;
        this.audioBufferMax = audioBufferMax;
        this.videoBufferMax = videoBufferMax;
        this.traffic = traffic;
    }
}
