/*
 * Receives the events EVMessageBase raises as it parses server frames and tracks the connection.
 */
package com.brivatix.sdk.message.wrapper;

import java.util.List;

/**
 * The events of a messaging session. EVMessage delivers them on the main thread.
 */
public interface MessageCallback {
    void onConnected();

    void onJoinOK(List<String> users, String topic);

    /**
     * message is empty when the body could not be split into content and user data, and userdata
     * then holds the raw body.
     */
    void onNewMessage(String message, String userdata, String userid, String topic);

    void onUserJoin(List<String> users);

    void onUserLeave(List<String> users);

    void onLikeCount(int likeCount);

    void onWatchingCount(int watchingCount);

    void onWatchedCount(int watchedCount);

    void onRiceRoll(int riceCount);

    /** type 0: added, 1: removed. */
    void onManagers(List<String> managers, int type);

    void onShutups(List<String> shutups, int type);

    void onKickUsers(List<String> kickUsers, int type);

    void onPrivateInfo(List<String> privateInfo);

    void onError(int errCode);

    /**
     * Called once per series of attempts, not once per attempt.
     */
    void onReconnecting();

    void onReconnected();

    void onReconnectFailed();

    void onClose();
}
