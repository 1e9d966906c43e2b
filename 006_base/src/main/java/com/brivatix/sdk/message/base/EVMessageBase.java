package com.brivatix.sdk.message.base;

import android.content.Context;
import android.text.TextUtils;

import com.brivatix.sdk.core.net.MessageHelper;
import com.brivatix.sdk.core.net.WebSocketCallback;
import com.brivatix.sdk.core.stats.QualityMonitor;
import com.brivatix.sdk.core.util.Logger;
import com.brivatix.sdk.core.util.Preferences;
import com.brivatix.sdk.message.base.bean.DelUserEntity;
import com.brivatix.sdk.message.base.bean.MsgBodyEntity;
import com.brivatix.sdk.message.base.bean.SetUserEntity;
import com.brivatix.sdk.message.base.bean.TopicInfoEntity;
import com.brivatix.sdk.message.base.bean.TopicUpdateEntity;
import com.brivatix.sdk.message.base.bean.UserInfoEntity;
import com.brivatix.sdk.message.wrapper.MessageCallback;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class EVMessageBase {
    private static final String TAG = EVMessageBase.class.getSimpleName();

    private Context mContext;
    private MessageCallback mMessageCallback;
    private Preferences mPref;
    private boolean mCloseByUser = false;
    private boolean mReconnecting = false;
    private String mTopic;
    private int mReconnectCount = 0;
    private String mUrl = "";
    private String mCode = "";
    private Timer mAddLikeTimer;
    private int mLikeCount = 0;

    private static final int TASK_DELAY = 1;
    private static final int TASK_PERIOD = 1;

    private static final int USER_MANAGER = 1;
    private static final int USER_SHUTUP = 2;
    private static final int USER_KICKED = 3;

    /**
     * The lock is static, so every instance shares it; it guards mLikeCount between the caller's
     * thread and the like timer's thread.
     */
    private static final Object mLock = new Object();

    public EVMessageBase(Context context, MessageCallback callback) {
        mContext = context;
        mMessageCallback = callback;
        // Socket events reach this object only through mWSCallback, which is registered here
        // before any connect.
        MessageHelper.getInstance(mContext).setMessageCallback(mWSCallback);
        mPref = Preferences.getInstance(context);
    }

    public void setParameter(EVMessageParameter param) {
        mUrl = param.getUrl();
        mCode = param.getCode();
    }

    public void connectMsgSrv() {
        // An empty trace id means SDK init has not completed, so this fails with -2001 without
        // opening the socket or starting the like timer.
        String traceId = mPref.getString("key_sdk_trace_id", "");
        if ((traceId == null) || TextUtils.isEmpty(traceId)) {
            Logger.e(TAG, "sdk was not init or init failed");
            if (mMessageCallback != null) {
                mMessageCallback.onError(-2001);
            }
            reportMsgError(-2001);
            return;
        }
        Logger.d(TAG, "Connect to websocket server: " + mUrl);
        MessageHelper.getInstance(mContext).MsgSrvInit(mUrl);
        startAddLikeTimer();
    }

    private void sendHandshake() {
        JSONObject dataObj = createHandshake(mCode);
        if (dataObj == null) return;

        // The last argument is the command number; incoming messages use the same numbers in
        // onNewMessage (5 for topic messages, 7 to 12 for user lists, 13 for topic updates).
        MessageHelper.getInstance(mContext).sendAsString("null", dataObj.toString(), 0, 0);
    }

    public void sendPing() {
        MessageHelper.getInstance(mContext).sendPing();
    }

    public void createTopic(String topic, boolean triefilter, boolean save, boolean limit) {
        JSONObject dataObj = createTopicObject(topic, triefilter, save, limit);
        if (dataObj == null) return;

        MessageHelper.getInstance(mContext).sendAsString(topic, dataObj.toString(), 0, 1);
    }

    public void joinTopic(String topic) {
        mTopic = topic;
        JSONObject dataObj = createJoinObject(topic);
        if (dataObj == null) return;

        MessageHelper.getInstance(mContext).sendAsString("null", dataObj.toString(), 0, 3);
    }

    public void leaveTopic(String topic) {
        // The payload is the same as for joining; only command 4 differs, and mTopic is left
        // unchanged, so a later reconnect still rejoins it.
        JSONObject dataObj = createJoinObject(topic);
        if (dataObj == null) return;

        MessageHelper.getInstance(mContext).sendAsString("null", dataObj.toString(), 0, 4);
    }

    /**
     * The "context" and "userdata" keys match what cmd 5 parsing expects; when both come back
     * non-null, receivers get them unwrapped.
     */
    public void sendTopic(String topic, String context, String userdata) {
        JSONObject dataObj = new JSONObject();
        try {
            dataObj.put("context", context);
            dataObj.put("userdata", userdata);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        MessageHelper.getInstance(mContext).sendAsString(topic, dataObj.toString(), 0, 5);
    }

    public void sendMsgToUsers(String topic, List<String> users, String msg) {
        JSONObject dataObj = createSendUser(users, msg);
        if (dataObj == null) return;

        MessageHelper.getInstance(mContext).sendAsString(topic, dataObj.toString(), 0, 6);
    }

    public void setManager(String topic, String user, int days) {
        JSONObject dataObj = createManagerObject(user, days, true);
        if (dataObj == null) return;

        MessageHelper.getInstance(mContext).sendAsString(topic, dataObj.toString(), 0, 7);
    }

    public void delManager(String topic, String user) {
        // Removal variants send only "uid"; "time" is written only when set is true.
        JSONObject dataObj = createManagerObject(user, 0, false);
        if (dataObj == null) return;

        MessageHelper.getInstance(mContext).sendAsString(topic, dataObj.toString(), 0, 8);
    }

    /**
     * createManagerObject is shared, so its "days" argument carries hours here and goes into
     * "time" unchanged.
     */
    public void setShutup(String topic, String user, int hours) {
        JSONObject dataObj = createManagerObject(user, hours, true);
        if (dataObj == null) return;

        MessageHelper.getInstance(mContext).sendAsString(topic, dataObj.toString(), 0, 9);
    }

    public void delShutup(String topic, String user) {
        JSONObject dataObj = createManagerObject(user, 0, false);
        if (dataObj == null) return;

        MessageHelper.getInstance(mContext).sendAsString(topic, dataObj.toString(), 0, 10);
    }

    public void setKickUser(String topic, String user, int hours) {
        JSONObject dataObj = createManagerObject(user, hours, true);
        if (dataObj == null) return;

        MessageHelper.getInstance(mContext).sendAsString(topic, dataObj.toString(), 0, 11);
    }

    public void delKickUser(String topic, String user) {
        JSONObject dataObj = createManagerObject(user, 0, false);
        if (dataObj == null) return;

        MessageHelper.getInstance(mContext).sendAsString(topic, dataObj.toString(), 0, 12);
    }

    public void setPrivateInfo(String topic, String key, String value, int action) {
        JSONObject dataObj = createPrivateObject(key, value, action);
        if (dataObj == null) return;

        MessageHelper.getInstance(mContext).sendAsString(topic, dataObj.toString(), 0, 14);
    }

    /**
     * Likes are only buffered here; the like timer sends them, so likes added before connectMsgSrv
     * wait until the timer starts. This also changes the topic the timer sends to.
     */
    public void addLikeCount(String topic, int count) {
        mTopic = topic;
        synchronized (mLock) {
            mLikeCount += count;
        }
    }

    /**
     * mCloseByUser must be set before closing the socket so that onClose and startReconnect see it
     * and do not reconnect; nothing resets it, so this instance never reconnects again.
     */
    public void close() {
        mCloseByUser = true;
        MessageHelper.getInstance(mContext).closeSocket();
        if (mAddLikeTimer != null) {
            mAddLikeTimer.cancel();
            mAddLikeTimer = null;
        }
    }

    private void reportMsgError(int error) {
        QualityMonitor.reportMsgError(mUrl, error);
    }

    private void reconnect() {
        // This stays true until the next successful handshake, which then rejoins mTopic.
        mReconnecting = true;
        mReconnectCount ++;
        try {
            // The wait grows linearly: the first retry sleeps 1 s and the fifth sleeps 5 s. It
            // blocks whichever thread delivered the close or error.
            Thread.sleep(mReconnectCount * 1000);
        } catch(Exception e) {
            e.printStackTrace();
        }
        MessageHelper.getInstance(mContext).MsgSrvInit(mUrl);
    }

    private void startReconnect() {
        if (mCloseByUser) {
            return;
        }
        // The count is reset only by a successful handshake. Attempts run with counts 1 to 11,
        // about 66 s of sleeping in total, before onReconnectFailed fires.
        if (mReconnectCount > 10) {
            Logger.e(TAG, "reconnect failed");
            if (mMessageCallback != null) {
                mMessageCallback.onReconnectFailed();
            }
        } else {
            Logger.w(TAG, "closed by internal, reconnecting...");
            // The count is 0 only before the first retry of a series, so onReconnecting fires once
            // per outage, not on every attempt.
            if ((mMessageCallback != null) && (mReconnectCount == 0)) {
                mMessageCallback.onReconnecting();
            }
            reconnect();
        }
    }

    /**
     * send like count
     */
    private void startAddLikeTimer() {
        // Only one timer is created, so calling connectMsgSrv again does not add another. It first
        // fires after 1 s, then every 1 s, until close() cancels it.
        if (mAddLikeTimer == null) {
            mAddLikeTimer = new Timer();
            mAddLikeTimer.schedule(new TimerTask() {

                @Override
                public void run() {
                    sendLikeCount();
                }
            }, TASK_DELAY * 1000, TASK_PERIOD * 1000);
        }
    }

    private void sendLikeCount() {
        int lc = 0;
        // The read and the reset happen under one lock, so likes added in between are not lost or
        // sent twice.
        synchronized (mLock) {
            lc = mLikeCount;
            mLikeCount = 0;
        }

        // Nothing is sent for a second with no likes; action 1 maps to "add", so the amount is
        // sent as an increment.
        if (lc > 0) {
            JSONObject dataObj = createPrivateObject("like_count", lc+"", 1);
            if (dataObj == null) return;

            // mTopic is the last topic given to joinTopic or addLikeCount.
            MessageHelper.getInstance(mContext).sendAsString(mTopic, dataObj.toString(), 0, 14);
        }
    }

    private JSONObject createHandshake(String code) {
        JSONObject dataObj = new JSONObject();
        try {
            dataObj.put("code", code);
        } catch (JSONException e) {
            Logger.e(TAG, "handshake json failed !", e);
            return null;
        }

        return dataObj;
    }

    private JSONObject createTopicObject(String topic, boolean triefilter, boolean save, boolean limit) {
        JSONObject dataObj = new JSONObject();
        try {
            dataObj.put("topic", topic);
            dataObj.put("triefilter", triefilter);
            dataObj.put("save", save);
            dataObj.put("limit", limit);
            dataObj.put("owner", mPref.getString("key_sdk_user_id", ""));
        } catch (JSONException e) {
            Logger.e(TAG, "createtopic json failed !", e);
            return null;
        }

        return dataObj;
    }

    private JSONObject createJoinObject(String topic) {
        JSONObject dataObj = new JSONObject();
        try {
            dataObj.put("topic", topic);
        } catch (JSONException e) {
            Logger.e(TAG, "create jointopic json failed !", e);
            return null;
        }

        return dataObj;
    }

    private JSONObject createSendUser(List<String> users, String msg) {
        // Users are joined with commas, for example ["a","b","c"] becomes "a,b,c"; an empty list
        // sends "", and the list must not be null.
        int len = users.size();
        JSONObject dataObj = new JSONObject();
        String usolist = "";
        for (int i=0; i<len; i++) {
            usolist += users.get(i);
            if (i != (len - 1)) {
                usolist += ",";
            }
        }

        try {
            dataObj.put("users", usolist);
            dataObj.put("data", msg);
        } catch (JSONException e) {
            Logger.e(TAG, "create senduser json failed !", e);
            return null;
        }

        return dataObj;
    }

    private JSONObject createManagerObject(String user, int days, boolean set) {
        JSONObject dataObj = new JSONObject();
        try {
            dataObj.put("uid", user);
            if (set) {
                dataObj.put("time", days);
            }
        } catch (JSONException e) {
            Logger.e(TAG, "createmanager json failed !", e);
            return null;
        }

        return dataObj;
    }

    private JSONObject createPrivateObject(String key, String value, int action) {
        JSONObject dataObj = new JSONObject();
        String act = "";
        // Actions map as 0 to update, 1 to add, and 2 to sub; any other value falls back to
        // update.
        switch (action) {
            case 0:
                act = "update";
                break;
            case 1:
                act = "add";
                break;
            case 2:
                act = "sub";
                break;
            default:
                act = "update";
                break;
        }

        try {
            dataObj.put("name", key);
            dataObj.put("private", value);
            dataObj.put("action", act);
        } catch (JSONException e) {
            Logger.e(TAG, "create setprivateinfo json failed !", e);
            return null;
        }

        return dataObj;
    }

    private void handleTopicInfoUpdate(String data) {
        TopicUpdateEntity entity = null;
        try {
            entity = new Gson().fromJson(data, TopicUpdateEntity.class);
            // mMessageCallback is used here without a null check; the only caller checks it first.
            // Any exception, from parsing or from a callback, is logged and skips the rest of the
            // update.
            if ((entity.getJoin() != null) && (entity.getJoin().size() > 0)) {
                List<String> users = new ArrayList<String>();
                for (int i=0; i<entity.getJoin().size(); i++) {
                    users.add(entity.getJoin().get(i).getUid());
                }
                mMessageCallback.onUserJoin(users);
            }

            if ((entity.getLeave() != null) && (entity.getLeave().size() > 0)) {
                List<String> users = new ArrayList<String>();
                for (int i=0; i<entity.getLeave().size(); i++) {
                    users.add(entity.getLeave().get(i).getUid());
                }
                mMessageCallback.onUserLeave(users);
            }

            if (entity.getAttribute() != null) {
                // A count of -1 is never forwarded; every other value is.
                if (entity.getAttribute().getWatching_count() != -1) {
                    mMessageCallback.onWatchingCount(entity.getAttribute().getWatching_count());
                }
                if (entity.getAttribute().getWatched_count() != -1) {
                    mMessageCallback.onWatchedCount(entity.getAttribute().getWatched_count());
                }
            }

            List<Map<String, String>> infos = entity.getPrivateinfo();
            if (infos != null) {
                List<String> privateInfo = new ArrayList<String>();
                for (int i=0; i<infos.size(); i++) {
                    Map<String, String> element = infos.get(i);
                    Iterator<Map.Entry<String, String>> it = element.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry<String, String> item = it.next();
                        // like_count and riceroll get their own callbacks as ints; a value that
                        // does not parse is logged and dropped, not passed on as private info.
                        // Other entries are wrapped as text, for example key level with value 3
                        // becomes {'level':'3'}.
                        if ("like_count".equals(item.getKey())) {
                            try {
                                mMessageCallback.onLikeCount(Integer.parseInt(item.getValue()));
                            } catch (Exception e) {
                                Logger.w(TAG, "invalid like count");
                            }
                        } else if ("riceroll".equals(item.getKey())) {
                            try {
                                mMessageCallback.onRiceRoll(Integer.parseInt(item.getValue()));
                            } catch (Exception e) {
                                Logger.w(TAG, "invalid rice roll");
                            }
                        } else {
                            privateInfo.add("{'"+item.getKey()+"':'"+item.getValue()+"'}");
                        }
                    }
                }
                // onPrivateInfo fires only when at least one entry was not like_count or riceroll.
                if (privateInfo.size() > 0) {
                    mMessageCallback.onPrivateInfo(privateInfo);
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, "parse class: " + TopicUpdateEntity.class + ", error: ", e);
        }
    }

    /**
     * parse set/del manager, shutup, kick users
     */
    private void handleSetOrDelUsers(String data, int cmd, String userdata, String user) {
        SetUserEntity setUser = null;
        DelUserEntity delUser = null;
        List<String> users = new ArrayList<String>();
        // The second callback argument is 0 for set and 1 for removal. If the body does not parse
        // into the entity, the raw data is delivered as a plain message with an empty context.
        if (mMessageCallback == null) return;
        switch (cmd)  {
            case 7:
                try {
                    setUser = new Gson().fromJson(data, SetUserEntity.class);
                    users.add(setUser.getUid());
                    mMessageCallback.onManagers(users, 0);
                } catch (Exception e) {
                    mMessageCallback.onNewMessage("", data, userdata, user);
                }
                break;
            case 8:
                try {
                    delUser = new Gson().fromJson(data, DelUserEntity.class);
                    users.add(delUser.getUid());
                    mMessageCallback.onManagers(users, 1);
                } catch (Exception e) {
                    mMessageCallback.onNewMessage("", data, userdata, user);
                }
                break;
            case 9:
                try {
                    setUser = new Gson().fromJson(data, SetUserEntity.class);
                    users.add(setUser.getUid());
                    mMessageCallback.onShutups(users, 0);
                } catch (Exception e) {
                    mMessageCallback.onNewMessage("", data, userdata, user);
                }
                break;
            case 10:
                try {
                    delUser = new Gson().fromJson(data, DelUserEntity.class);
                    users.add(delUser.getUid());
                    mMessageCallback.onShutups(users, 1);
                } catch (Exception e) {
                    mMessageCallback.onNewMessage("", data, userdata, user);
                }
                break;
            case 11:
                try {
                    setUser = new Gson().fromJson(data, SetUserEntity.class);
                    users.add(setUser.getUid());
                    mMessageCallback.onKickUsers(users, 0);
                } catch (Exception e) {
                    mMessageCallback.onNewMessage("", data, userdata, user);
                }
                break;
            case 12:
                try {
                    delUser = new Gson().fromJson(data, DelUserEntity.class);
                    users.add(delUser.getUid());
                    mMessageCallback.onKickUsers(users, 1);
                } catch (Exception e) {
                    mMessageCallback.onNewMessage("", data, userdata, user);
                }
                break;
            default:
                break;
        }
    }

    private void handleSpecUsers(List<UserInfoEntity> users, int type) {
        // A null or empty list produces no callback; entries are always reported as additions (0).
        if (users != null) {
            List<String> list = new ArrayList<String>();
            for (int i=0; i<users.size(); i++) {
                list.add(users.get(i).getUid());
            }

            if ((list.size() > 0) && (mMessageCallback != null)) {
                switch (type) {
                    case USER_MANAGER:
                        mMessageCallback.onManagers(list, 0);
                        break;
                    case USER_SHUTUP:
                        mMessageCallback.onShutups(list, 0);
                        break;
                    case USER_KICKED:
                        mMessageCallback.onKickUsers(list, 0);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private WebSocketCallback mWSCallback = new WebSocketCallback() {

        @Override
        public void onConnectError(int error) {
            Logger.e(TAG, "Connect error: " + error);
            if (mMessageCallback != null) {
                // -1002 is the only error that does not reconnect; unknown codes are reported as
                // -1101 and do reconnect. All of this, including the reconnect, runs only when a
                // callback is set.
                switch (error) {
                    case -1003:
                        mMessageCallback.onError(-1003);
                        reportMsgError(-1003);
                        startReconnect();
                        break;
                    case -1002:
                        mMessageCallback.onError(-1002);
                        reportMsgError(-1002);
                        break;
                    case -1001:
                        mMessageCallback.onError(-1001);
                        reportMsgError(-1001);
                        startReconnect();
                        break;
                    default:
                        mMessageCallback.onError(-1101);
                        reportMsgError(-1101);
                        startReconnect();
                        break;
                }
            }
        }

        @Override
        public void onConnected() {
            Logger.d(TAG, "websocket connected");
            // The handshake must go out first; receivers are told they are connected only after
            // the server answers and onHandshaked runs.
            sendHandshake();
        }

        @Override
        public void onTopicCreate() {
            Logger.d(TAG, "create topic success");
        }

        @Override
        public void onHandshaked() {
            Logger.d(TAG, "handshake success");
            if (mMessageCallback != null) {
                mMessageCallback.onConnected();
            }
            // The count is reset so the next outage starts again at a 1 s wait and gets the full
            // number of attempts.
            mReconnectCount = 0;
            if (mReconnecting) {
                if (mMessageCallback != null) {
                    mMessageCallback.onReconnected();
                }
                // Only a reconnect rejoins the topic; a first connect leaves joining to the
                // caller.
                if ((mTopic != null) && (!TextUtils.isEmpty(mTopic))) {
                    joinTopic(mTopic);
                }
                mReconnecting = false;
            }
        }

        @Override
        public void onJoinOK(String data) {
            Logger.d(TAG, "join topic ok, content: " + data);
            TopicInfoEntity topicInfo = new Gson().fromJson(data, TopicInfoEntity.class);
            if (mMessageCallback != null) {
                mMessageCallback.onJoinOK(topicInfo.getUsers(), topicInfo.getTopic());
                if (topicInfo.getAttribute() != null) {
                    if (topicInfo.getAttribute().getWatching_count() != -1) {
                        mMessageCallback.onWatchingCount(topicInfo.getAttribute().getWatching_count());
                    }
                    if (topicInfo.getAttribute().getWatched_count() != -1) {
                        mMessageCallback.onWatchedCount(topicInfo.getAttribute().getWatched_count());
                    }
                }
                List<Map<String, String>> infos = topicInfo.getPrivateinfo();
                if (infos != null) {
                    List<String> privateInfo = new ArrayList<String>();
                    for (int i=0; i<infos.size(); i++) {
                        Map<String, String> element = infos.get(i);
                        Iterator<Map.Entry<String, String>> it = element.entrySet().iterator();
                        while (it.hasNext()) {
                            Map.Entry<String, String> item = it.next();
                            if ("like_count".equals(item.getKey())) {
                                try {
                                    mMessageCallback.onLikeCount(Integer.parseInt(item.getValue()));
                                } catch (Exception e) {
                                    Logger.w(TAG, "invalid like count");
                                }
                            } else if ("riceroll".equals(item.getKey())) {
                                try {
                                    mMessageCallback.onRiceRoll(Integer.parseInt(item.getValue()));
                                } catch (Exception e) {
                                    Logger.w(TAG, "invalid rice roll");
                                }
                            } else {
                                privateInfo.add("{'"+item.getKey()+"':'"+item.getValue()+"'}");
                            }
                        }
                    }
                    if (privateInfo.size() > 0) {
                        mMessageCallback.onPrivateInfo(privateInfo);
                    }
                }

                // The lists in the join reply are reported after the counts and private info, each
                // as additions.
                handleSpecUsers(topicInfo.getManagers(), USER_MANAGER);
                handleSpecUsers(topicInfo.getShutups(), USER_SHUTUP);
                handleSpecUsers(topicInfo.getKickusers(), USER_KICKED);
            }
        }

        @Override
        public void onNewMessage(String data, String userdata, String user, int cmd) {
            Logger.d(TAG, "receive new message: " + data + ", from user: " + userdata + ", topic: " + user);
            if (mMessageCallback != null) {
                // 13 is a topic update, -1 is logged and dropped, 5 is a user message, and 7 to 12
                // are user-list changes; any other command is forwarded raw with an empty context.
                if (cmd == 13) {
                    handleTopicInfoUpdate(data);
                } else if (cmd == -1) {
                    Logger.e(TAG, "unknown cmd");
                } else if (cmd == 5) {
                    // preprocess msg-body, try parse as json
                    MsgBodyEntity body = null;
                    try {
                        body = new Gson().fromJson(data, MsgBodyEntity.class);
                        // Both fields must be present to unwrap; otherwise, or when the body is
                        // not JSON, the whole raw data is delivered as userdata with an empty
                        // context.
                        if ((body.getContext() != null) && (body.getUserdata() != null)) {
                            mMessageCallback.onNewMessage(body.getContext(), body.getUserdata(), userdata, user);
                        } else {
                            mMessageCallback.onNewMessage("", data, userdata, user);
                        }
                    } catch (Exception e) {
                        mMessageCallback.onNewMessage("", data, userdata, user);
                    }
                } else if (cmd == 7 ||
                            cmd == 8 ||
                            cmd == 9 ||
                            cmd == 10 ||
                            cmd == 11 ||
                            cmd == 12) {
                    handleSetOrDelUsers(data, cmd, userdata, user);
                } else {
                    mMessageCallback.onNewMessage("", data, userdata, user);
                }
            }
        }

        @Override
        public void onError(int cmd, int errcode) {
            Logger.d(TAG, "error, cmd: " + cmd + ", error code: " + errcode);
            if (mMessageCallback != null) {
                mMessageCallback.onError(errcode);
            }
            reportMsgError(errcode);
        }

        @Override
        public void onClose() {
            // Only a close requested through close() is reported to the receiver; any other close
            // goes to reconnect, which itself stops after the attempt limit.
            if (mCloseByUser) {
                if (mMessageCallback != null) {
                    mMessageCallback.onClose();
                }
            } else {
                startReconnect();
            }
        }
    };
}
