package com.brivatix.sdk.core.net;

/**
 * These are the events of a live-room WebSocket session. onConnectError and onError also pass an
 * int error code.
 */
public interface WebSocketCallback {
    /**
     * 连接建立
     */
    public void onConnected();

    /**
     * 直播房间topic建立成功
     */
    public void onTopicCreate();

    /**
     * 握手完成
     */
    public void onHandshaked();

    /**
     * 加入成功，返回房间数据
     */
    public void onJoinOK(String roomData);

    /**
     * 连接失败
     */
    public void onConnectError(int errorCode);

    /**
     * 实时文字信息
     */
    public void onNewMessage(String body, String from, String topic, int cmd);

    /**
     * 连接出错
     */
    public void onError(int cmd, int code);

    /**
     * 连接关闭
     */
    public void onClose();

}
