/*
 * Declares the operations a live streamer exposes to callers: starting, stopping, pausing and
 * resuming the push; camera switching, flash, zoom, focus and mirroring; audio enabling, echo
 * cancellation and volume; bitrate, frame rate, resolution and video size; the push URL; status,
 * error, video and audio listeners; background music; and preview surface setup. Implementations
 * carry all state and call ordering.
 */
package com.brivatix.sdk.live.base.streamer;

import android.graphics.SurfaceTexture;

import com.brivatix.sdk.live.base.AudioDataListener;
import com.brivatix.sdk.live.base.VideoDataListener;
import com.brivatix.sdk.live.base.audio.EVBgmPlayer;
import com.brivatix.sdk.live.base.camera.CameraControl;

/**
 * 推流器接口
 */
public interface Streamer {

    /**
     * 开始推流
     */
    void start();

    void stop();

    /**
     * 切换前后置摄像头
     */
    void switchCamera();

    /**
     * 关闭/开启声音
     */
    void setAudioEnabled(boolean enable);

    /**
     * 开关闪光灯
     */
    void toggleFlash();

    void resetEncoder();

    void clearCache();

    /**
     * 获取推流地址
     */
    String getStreamUrl(boolean original);

    long getElapsedTime();

    /**
     * 设置 CameraControl
     */
    void setCallback(CameraControl callback);

    /**
     * 设置视频镜像
     */
    void setMirror(boolean mirror);

    /**
     * 设置推流地址
     */
    void setStreamUrl(String streamUrl);

    void setZoom(int zoom);

    void setBitrate(int bitrate);

    /**
     * Pairs a duration with width and height, while setResolution pairs a resolution value with
     * fps.
     */
    void setVideoSize(int width, int height, int duration);

    void setFrameRate(int fps);

    /**
     * 设置分辨率和帧率
     */
    void setResolution(int resolution,int fps);

    /**
     * Separate from setBitrate, though both take one int bitrate.
     */
    void updateBitrate(int bitrate);

    /**
     * 设置状态回调监听
     */
    void setStatusListener(StreamListener streamListener);

    /**
     * 设置错误回调监听
     */
    void setErrorListener(StreamerCallback streamerCallback);

    void setEventListener(VideoDataListener listener);

    void setPacketListener(AudioDataListener listener);

    /**
     * 设置自动对焦
     */
    void setAutoFocus(boolean auto);

    /**
     * 设置水印
     */
    void setWatermark(int resId, String content);

    void setBgmPlayer(EVBgmPlayer player);

    /**
     * Takes the file path and a loop flag, and returns a boolean result.
     */
    boolean playBgm(String path, boolean loop);

    /**
     * 正在推流时
     */
    boolean isStreaming();

    void stopPreview();

    void destroy();

    void setRecording(boolean recording);

    void setEchoCancel(boolean echo);

    void setVolume(int volume);

    void setPreviewTexture(SurfaceTexture surfaceTexture, int previewWidth, int previewHeight);

    void setPreviewSize(int previewWidth, int previewHeight);

    void reset();

    void setFlashEnabled(boolean enabled);

    void pause();

    void resume();
}
