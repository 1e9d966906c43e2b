/*
 * Wraps a websocket message channel. connectMsgSrv opens the socket through the shared
 * MessageHelper, and the private WebSocketCallback drives the session from there: it sends the
 * handshake on connect, reports onConnected after the handshake, and rejoins the last topic after
 * a reconnect. Outgoing commands are built as small JSONObjects and sent with a numeric opcode,
 * and incoming messages are dispatched on the same opcodes to the MessageCallback. mCloseByUser,
 * mReconnecting and mReconnectCount are shared between close(), the socket callbacks and the
 * reconnect loop, which waits longer with each attempt. Like counts are batched under a lock and
 * flushed by a one-second timer.
 */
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
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class EVMessageBase {
	static final String TAG = EVMessageBase.class.getSimpleName();

	/**
	 * Delay and period of the like-count timer, in seconds; startAddLikeTimer multiplies them by
	 * 1000.
	 */
	private static final int TASK_DELAY = 1;
	private static final int TASK_PERIOD = 1;

	/**
	 * Type codes for handleSpecUsers, choosing between onManagers, onShutups and onKickUsers.
	 */
	private static final int USER_MANAGER = 1;
	private static final int USER_SHUTUP = 2;
	private static final int USER_KICKED = 3;
	/**
	 * Static, so every instance's like counter serializes on this one lock; it guards mLikeCount
	 * between addLikeCount on the caller's thread and sendLikeCount on the timer thread.
	 */
	private static final Object mLock = new Object();
	private Context mContext;
	private Preferences mPref;

	MessageCallback mMessageCallback;

	/**
	 * Set by close(). While true, onClose reports the close instead of reconnecting, and
	 * startReconnect does nothing. connectMsgSrv() clears it.
	 */
	boolean mCloseByUser = false;
	/**
	 * True from the first reconnect() until a handshake succeeds or a close() ends the wait;
	 * onHandshaked uses it to report onReconnected and to rejoin mTopic.
	 */
	boolean mReconnecting = false;
	/**
	 * Last topic passed to joinTopic or addLikeCount; it is rejoined after a reconnect and is the
	 * target of like-count sends.
	 */
	String mTopic;

	/**
	 * Attempts since the last successful handshake; each attempt sleeps this many seconds, and
	 * above 10 startReconnect stops retrying.
	 */
	int mReconnectCount = 0;

	private String mUrl = "";
	private String mCode = "";
	/**
	 * Created by connectMsgSrv, cancelled and nulled by close().
	 */
	private Timer mAddLikeTimer;
	/**
	 * Likes not yet sent, guarded by mLock and zeroed each time the timer takes them.
	 */
	private int mLikeCount = 0;

	public EVMessageBase(Context context, MessageCallback callback) {
		this.mContext = context;
		this.mMessageCallback = callback;
		// mWSCallback is set by a field initializer, which runs before this constructor body, so
		// it is already assigned when it is registered here.
		MessageHelper.getInstance(context).setMessageCallback(mWSCallback);
		mPref = Preferences.getInstance(context);
	}

	/**
	 * 设置连接上服务器需要的信息.
	 *
	 * @param messageParams 连接信息
	 */
	public void setParameter(MessageParams messageParams) {
		// Only stores the values; they take effect at the next connectMsgSrv and the handshake
		// that follows it.
		this.mUrl = messageParams.getUrl();
		this.mCode = messageParams.getCode();
	}

	/**
	 * 连接服务器.
	 */
	public void connectMsgSrv() {
		// A trace id stored in preferences marks a finished SDK init; without it no socket is
		// opened and the error goes to both the callback and QualityMonitor.
		String sdkTraceId = mPref.getString("key_sdk_trace_id", "");
		if (sdkTraceId == null || TextUtils.isEmpty(sdkTraceId)) {
			Logger.e(TAG, "sdk was not init or init failed");
			if (mMessageCallback != null) {
				mMessageCallback.onError(ErrorCode.ERROR_NOT_INITIALIZED);
			}

			reportMsgError(ErrorCode.ERROR_NOT_INITIALIZED);
			return;
		}

		Logger.d(TAG, "Connect to websocket server: " + mUrl);
		// A connect after close() reconnects again when the connection drops.
		this.mCloseByUser = false;
		MessageHelper.getInstance(mContext).MsgSrvInit(mUrl);
		// Starts the like timer only if none is running, so repeated connects reuse the same
		// timer.
		startAddLikeTimer();
	}

	/**
	 * 发送握手信息.
	 */
	final void sendHandshake() {
		JSONObject jo = createHandshake(mCode);
		if (jo == null) return;
		// Sent from onConnected before any other command; the topic argument is the string "null",
		// not a null reference.
		MessageHelper.getInstance(mContext).sendAsString("null", jo.toString(), 0, 0);
	}

	public void sendPing() {
		MessageHelper.getInstance(mContext).sendPing();
	}

	/**
	 * 创建topic(长连接).
	 *
	 * @param topic     TOPIC名称
	 * @param triefilter 是否要过滤消息.
	 * @param save      是否保存数据.
	 * @param repeatlogin 是否限制
	 */
	public void createTopic(String topic, boolean triefilter, boolean save, boolean repeatlogin) {
		// The last sendAsString argument is the command opcode, 1 here; the other commands use 3
		// to 14, and 5 and 7 to 12 are also the codes onNewMessage dispatches on.
		JSONObject jo = createTopicObject(topic, triefilter, save, repeatlogin);
		if (jo == null) return;
		MessageHelper.getInstance(mContext).sendAsString(topic, jo.toString(), 0, 1);
	}

	/**
	 * 加入TOPIC(长连接).
	 *
	 * @param topic TOPIC名称
	 */
	public void joinTopic(String topic) {
		// Recorded before the send so onHandshaked can rejoin this topic after a reconnect, even
		// if building the JSON fails.
		this.mTopic = topic;
		JSONObject jo = createJoinObject(topic);
		if (jo == null) return;
		MessageHelper.getInstance(mContext).sendAsString("null", jo.toString(), 0, 3);
	}

	/**
	 * 离开TOPIC(长连接).
	 *
	 * @param topic TOPIC名称
	 */
	public void leaveTopic(String topic) {
		// Leaving sends the same {topic} body as joining; only opcode 4 tells the two apart.
		JSONObject jo = createJoinObject(topic);
		if (jo == null) return;
		MessageHelper.getInstance(mContext).sendAsString("null", jo.toString(), 0, 4);
	}

	/**
	 * 发送消息到topic(长连接).
	 *
	 * @param topic    TOPIC名称
	 * @param msg      消息内容
	 * @param userdata 用户自定义数据
	 */
	public void sendTopic(String topic, String msg, String userdata) {
		// Body fields are context and userdata, the same ones onNewMessage reads back through
		// MsgBodyEntity for opcode 5.
		JSONObject jo = new JSONObject();
		try {
			jo.put("context", msg);
			jo.put("userdata", userdata);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		MessageHelper.getInstance(mContext).sendAsString(topic, jo.toString(), 0, 5);
	}

	/**
	 * 发送消息给指定用户(长连接).
	 *
	 * @param topic    topic名称
	 * @param users    要发送的用户ID
	 * @param userdata 用户自定义数据
	 */
	public void sendMsgToUsers(String topic, List<String> users, String userdata) {
		JSONObject jo = createSendUser(users, userdata);
		if (jo == null) return;
		MessageHelper.getInstance(mContext).sendAsString(topic, jo.toString(), 0, 6);
	}

	/**
	 * 设置管理员(长连接).
	 *
	 * @param topic   TOPIC名称
	 * @param uid     要设置的用户ID
	 * @param seconds 超时时间
	 */
	public void setManager(String topic, String uid, int seconds) {
		// setManager, setShutup and setKickUser send the same {uid, time} body and differ only in
		// opcodes 7, 9 and 11; the matching deletes use 8, 10 and 12.
		JSONObject jo = createManagerObject(uid, seconds, true);
		if (jo == null) return;
		MessageHelper.getInstance(mContext).sendAsString(topic, jo.toString(), 0, 7);
	}

	/**
	 * 删除管理员.
	 *
	 * @param topic TOPIC名称
	 * @param uid   要删除的用户ID
	 */
	public void delManager(String topic, String uid) {
		// Passing false leaves out time, so delete bodies carry only uid.
		JSONObject jo = createManagerObject(uid, 0, false);
		if (jo == null) return;
		MessageHelper.getInstance(mContext).sendAsString(topic, jo.toString(), 0, 8);
	}

	/**
	 * 禁言用户(长连接).
	 *
	 * @param topic   TOPIC名称
	 * @param uid     要禁言的用户ID
	 * @param seconds 超时时间
	 */
	public void setShutup(String topic, String uid, int seconds) {
		JSONObject jo = createManagerObject(uid, seconds, true);
		if (jo == null) return;
		MessageHelper.getInstance(mContext).sendAsString(topic, jo.toString(), 0, 9);
	}

	/**
	 * 删除禁言(长连接).
	 *
	 * @param topic TOPIC名称
	 * @param uid   要删除禁言的用户ID
	 */
	public void delShutup(String topic, String uid) {
		JSONObject jo = createManagerObject(uid, 0, false);
		if (jo == null) return;
		MessageHelper.getInstance(mContext).sendAsString(topic, jo.toString(), 0, 10);
	}

	/**
	 * 踢用户(长连接).
	 *
	 * @param topic   TOPIC名称
	 * @param uid     要踢出的用户ID
	 * @param seconds 超时时间
	 */
	public void setKickUser(String topic, String uid, int seconds) {
		JSONObject jo = createManagerObject(uid, seconds, true);
		if (jo == null) return;
		MessageHelper.getInstance(mContext).sendAsString(topic, jo.toString(), 0, 11);
	}

	/**
	 * 删除踢用户(长连接).
	 *
	 * @param topic TOPIC名称
	 * @param uid   要删除踢用户的用户ID
	 */
	public void delKickUser(String topic, String uid) {
		JSONObject jo = createManagerObject(uid, 0, false);
		if (jo == null) return;
		MessageHelper.getInstance(mContext).sendAsString(topic, jo.toString(), 0, 12);
	}

	/**
	 * 用户加入时返回的属性.
	 *
	 * @param topic TOPIC名称
	 * @param key   自定义key(长连接)
	 * @param value 自定义value
	 */
	public void setPrivateInfo(String topic, String key, String value, int action) {
		// action is a PrivateOpCode value; opcode 14 is also what sendLikeCount uses for
		// like_count.
		JSONObject jo = createPrivateObject(key, value, action);
		if (jo == null) return;
		MessageHelper.getInstance(mContext).sendAsString(topic, jo.toString(), 0, 14);
	}

	/**
	 * 增加点赞数量
	 */
	public void addLikeCount(String topic, int count) {
		// Only accumulates; the timer started by connectMsgSrv sends the sum to this topic within
		// about a second, so without a connect the counts build up unsent.
		mTopic = topic;
		synchronized (mLock) {
			mLikeCount = mLikeCount + count;
		}
	}

	public void close() {
		// Set before the socket is closed so the onClose that follows reports the close rather
		// than reconnecting.
		this.mCloseByUser = true;
		MessageHelper.getInstance(mContext).closeSocket();
		if (mAddLikeTimer != null) {
			// Nulled after cancel so the next connectMsgSrv creates a fresh timer, since a
			// cancelled java.util.Timer cannot schedule again.
			mAddLikeTimer.cancel();
			mAddLikeTimer = null;
		}
	}

	final void reportMsgError(int code) {
		QualityMonitor.reportMsgError(mUrl, code);
	}

	private void reconnect() {
		// The wait grows by one second per attempt: attempts 1, 2, 3 sleep 1, 2, 3 seconds, up to
		// 11 seconds on the eleventh. The sleep blocks the thread that called startReconnect.
		mReconnecting = true;
		mReconnectCount++;
		try {
			Thread.sleep(mReconnectCount * 1000);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A close() during the wait ends the reconnect.
		if (mCloseByUser) {
			mReconnecting = false;
			return;
		}

		// A new connection leads back to onConnected; a failure reported through onConnectError
		// (other than refused) or onClose calls startReconnect again.
		MessageHelper.getInstance(mContext).MsgSrvInit(mUrl);
	}

	final void startReconnect() {
		if (mCloseByUser) {
			return;
		}

		// Counts 0 to 10 still retry, so 11 attempts are made; after the eleventh the count is 11
		// and the next call reports failure. Only a successful handshake resets it.
		if (mReconnectCount > 10) {
			Logger.e(TAG, "reconnect failed");
			if (mMessageCallback != null) {
				mMessageCallback.onReconnectFailed();
			}
		} else {
			Logger.w(TAG, "closed by internal, reconnecting...");
			// onReconnecting fires once per outage, on the first attempt only.
			if (mMessageCallback != null && mReconnectCount == 0) {
				mMessageCallback.onReconnecting();
			}

			reconnect();
		}
	}

	/**
	 * 定时上报点赞信息
	 */
	private void startAddLikeTimer() {
		// Repeats every second after a one-second delay, on the Timer's own thread.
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

	/**
	 * 定时发送点赞信息
	 */
	final void sendLikeCount() {
		int tempCount = 0;
		// Takes and zeroes the count in one locked step, so likes added during a send go into the
		// next batch. For example, three addLikeCount(topic, 2) calls within one tick send "6"
		// with action add.
		synchronized (mLock) {
			tempCount = mLikeCount;
			mLikeCount = 0;
		}
		// Ticks with no new likes send nothing.
		if (tempCount > 0) {
			JSONObject jo = createPrivateObject("like_count", String.valueOf(tempCount), PrivateOpCode.OP_ADD);
			if (jo == null) return;
			MessageHelper.getInstance(mContext).sendAsString(mTopic, jo.toString(), 0, 14);
		}
	}

	private JSONObject createHandshake(final String code) {
		JSONObject jo = new JSONObject();
		try {
			jo.put("code", code);
			return jo;
		} catch (JSONException e) {
			Logger.e(TAG, "handshake json failed !", e);
			return null;
		}
	}

	private JSONObject createTopicObject(String topic, boolean filter, boolean save, boolean limit) {
		JSONObject jo = new JSONObject();
		try {
			jo.put("topic", topic);
			jo.put("triefilter", filter);
			jo.put("save", save);
			jo.put("limit", limit);
			// owner is the user id saved in preferences, or empty if none is saved.
			jo.put("owner", mPref.getString("key_sdk_user_id", ""));
			return jo;
		} catch (JSONException e) {
			Logger.e(TAG, "createtopic json failed !", e);
			return null;
		}
	}

	private JSONObject createJoinObject(String topic) {
		JSONObject jo = new JSONObject();
		try {
			jo.put("topic", topic);
			return jo;
		} catch (JSONException e) {
			Logger.e(TAG, "create jointopic json failed !", e);
			return null;
		}
	}

	private JSONObject createSendUser(List<String> users, String data) {
		// Joins ids with commas and no trailing comma: [a, b, c] gives "a,b,c", and an empty list
		// gives an empty string.
		String str = "";
		int size = users.size();
		JSONObject jo = new JSONObject();
		for (int i = 0; i < size; ++i) {
			str += users.get(i);
			if (i != size - 1) {
				str += ",";
			}
		}

		try {
			jo.put("users", str);
			jo.put("data", data);
			return jo;
		} catch (JSONException e) {
			Logger.e(TAG, "create senduser json failed !", e);
			return null;
		}
	}

	private JSONObject createManagerObject(String uid, int time, boolean timeout) {
		JSONObject jo = new JSONObject();
		try {
			jo.put("uid", uid);
			// Only set operations send time; deletes pass false and send uid alone.
			if (timeout) {
				jo.put("time", time);
			}
			return jo;
		} catch (JSONException e) {
			Logger.e(TAG, "createmanager json failed !", e);
			return null;
		}
	}

	private JSONObject createPrivateObject(String key, String value, int action) {
		JSONObject jo = new JSONObject();
		String strAction = "";
		// Unknown action values fall back to "update"; for example, 5 is sent as update.
		switch (action) {
			case PrivateOpCode.OP_UPDATE:
				strAction = "update";
				break;
			case PrivateOpCode.OP_ADD:
				strAction = "add";
				break;
			case PrivateOpCode.OP_SUB:
				strAction = "sub";
				break;
			default:
				strAction = "update";
				break;
		}
		try {
			jo.put("name", key);
			jo.put("private", value);
			jo.put("action", strAction);
			return jo;
		} catch (JSONException e) {
			Logger.e(TAG, "create setprivateinfo json failed !", e);
			return null;
		}
	}

	/**
	 * Reached from onNewMessage for opcode 13, which has already checked mMessageCallback.
	 */
	final void handleTopicInfoUpdate(String body) {
		Gson gson = new Gson();
		TopicUpdateEntity topicUpdateEntity;
		try {
			topicUpdateEntity = gson.fromJson(body, TopicUpdateEntity.class);
			// Join and leave lists each become one batched callback of uids; missing or empty
			// lists are skipped.
			if (topicUpdateEntity.getJoin() != null && topicUpdateEntity.getJoin().size() > 0) {
				List<String> joinUids = new ArrayList<String>();
				for (int i = 0; i < topicUpdateEntity.getJoin().size(); i++) {
					joinUids.add(topicUpdateEntity.getJoin().get(i).getUid());
				}
				mMessageCallback.onUserJoin(joinUids);
			}

			if (topicUpdateEntity.getLeave() != null && topicUpdateEntity.getLeave().size() > 0) {
				List<String> leaveUids = new ArrayList<String>();
				for (int i = 0; i < topicUpdateEntity.getLeave().size(); i++) {
					leaveUids.add(topicUpdateEntity.getLeave().get(i).getUid());
				}
				mMessageCallback.onUserLeave(leaveUids);
			}

			if (topicUpdateEntity.getAttribute() != null) {
				// -1 marks an absent count, so only real values are reported.
				if (topicUpdateEntity.getAttribute().getWatching_count() != -1) {
					mMessageCallback.onWatchingCount(topicUpdateEntity.getAttribute().getWatching_count());
				}

				if (topicUpdateEntity.getAttribute().getWatched_count() != -1) {
					mMessageCallback.onWatchedCount(topicUpdateEntity.getAttribute().getWatched_count());
				}
			}

            List<Map<String, String>> privateInfo = topicUpdateEntity.getPrivateinfo();
			if (privateInfo != null) {
				List<String> values = new ArrayList<String>();
				for (int i = 0; i < privateInfo.size(); i++) {
					Map<String, String> map = privateInfo.get(i);
					for (Map.Entry<String, String> entry : map.entrySet()) {
						// like_count and riceroll go to their own callbacks as ints, and a value
						// that is not an int is logged and skipped. Every other key becomes a
						// string such as {'title':'x'} for key title and value x.
						if ("like_count".equals(entry.getKey())) {
							try {
								mMessageCallback.onLikeCount(Integer.parseInt(entry.getValue()));
							} catch (Exception e) {
								Logger.w(TAG, "invalid like count");
							}
						} else if ("riceroll".equals(entry.getKey())) {
							try {
								mMessageCallback.onRiceRoll(Integer.parseInt(entry.getValue()));
							} catch (Exception e) {
								Logger.w(TAG, "invalid rice roll");
							}
						} else {
							values.add("{'" + entry.getKey() + "':" + "'" + entry.getValue() + "'}");
						}
					}
				}

				if (values.size() > 0) {
					mMessageCallback.onPrivateInfo(values);
				}
			}
		} catch (Exception e) {
			// Any parse or callback exception ends handling here with a log, so a bad body drops
			// the rest of the update.
			Logger.e(TAG, "parse class: " + TopicUpdateEntity.class + ", error: ", e);
		}
	}

	final void handleSetOrDelUsers(String body, int optCode, String from, String topic) {
		Gson gson = new Gson();
		List<String> users = new ArrayList<String>();
		if (mMessageCallback == null) {
			return;
		}

		// Opcodes 7, 9 and 11 are sets reported with 0, and 8, 10 and 12 are deletes reported with
		// 1, each as a one-element uid list; other opcodes do nothing.
		switch (optCode) {
			case 7:
				try {
					SetUserEntity setManagerEntity = gson.fromJson(body, SetUserEntity.class);
					users.add(setManagerEntity.getUid());
					mMessageCallback.onManagers(users, 0);
				} catch (Exception e) {
					// A body that fails to parse is passed on raw through onNewMessage with an
					// empty first argument.
					mMessageCallback.onNewMessage("", body, from, topic);
				}
				break;
			case 8:
				try {
					DelUserEntity delManagerEntity = gson.fromJson(body, DelUserEntity.class);
					users.add(delManagerEntity.getUid());
					mMessageCallback.onManagers(users, 1);
				} catch (Exception e) {
					mMessageCallback.onNewMessage("", body, from, topic);
				}
				break;
			case 9:
				try {
					SetUserEntity setShutupEntity = gson.fromJson(body, SetUserEntity.class);
					users.add(setShutupEntity.getUid());
					mMessageCallback.onShutups(users, 0);
				} catch (Exception e) {
					mMessageCallback.onNewMessage("", body, from, topic);
				}
				break;
			case 10:
				try {
					DelUserEntity delShutupEntity = gson.fromJson(body, DelUserEntity.class);
					users.add(delShutupEntity.getUid());
					mMessageCallback.onShutups(users, 1);
				} catch (Exception e) {
					mMessageCallback.onNewMessage("", body, from, topic);
				}
				break;
			case 11:
				try {
					SetUserEntity setKickUserEntity = gson.fromJson(body, SetUserEntity.class);
					users.add(setKickUserEntity.getUid());
					mMessageCallback.onKickUsers(users, 0);
				} catch (Exception e) {
					mMessageCallback.onNewMessage("", body, from, topic);
				}
				break;
			case 12:
				try {
					DelUserEntity delKickUserEntity = gson.fromJson(body, DelUserEntity.class);
					users.add(delKickUserEntity.getUid());
					mMessageCallback.onKickUsers(users, 1);
				} catch (Exception e) {
					mMessageCallback.onNewMessage("", body, from, topic);
				}
				break;
		}
	}

	final void handleSpecUsers(List<UserInfoEntity> lst, int type) {
		// A null list is ignored, an empty one sends no callback, and unknown types are dropped.
		if (lst != null) {
			List<String> users = new ArrayList<String>();
			for (int i = 0; i < lst.size(); i++) {
				users.add(lst.get(i).getUid());
			}

			if (users.size() > 0 && mMessageCallback != null) {
				switch (type) {
					case USER_MANAGER:
						mMessageCallback.onManagers(users, 0);
						break;
					case USER_SHUTUP:
						mMessageCallback.onShutups(users, 0);
						break;
					case USER_KICKED:
						mMessageCallback.onKickUsers(users, 0);
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Receives every socket event from MessageHelper and moves the session through connect,
	 * handshake, join, message dispatch, error and close.
	 */
	private WebSocketCallback mWSCallback = new WebSocketCallback() {
		@Override
		public void onConnectError(int errorCode) {
			Logger.e(TAG, "Connect error: " + errorCode);

			// With no callback, errors are neither reported to QualityMonitor nor followed by a
			// reconnect.
			if (mMessageCallback == null) {
				return;
			}

			switch (errorCode) {
				case ErrorCode.ERROR_CONNECT_LOST:
					mMessageCallback.onError(ErrorCode.ERROR_CONNECT_LOST);
					reportMsgError(ErrorCode.ERROR_CONNECT_LOST);
					startReconnect();
					break;
				// Refused is the only matched case that does not reconnect.
				case ErrorCode.ERROR_CONNECT_REFUSED:
					mMessageCallback.onError(ErrorCode.ERROR_CONNECT_REFUSED);
					reportMsgError(ErrorCode.ERROR_CONNECT_REFUSED);
					break;
				case ErrorCode.ERROR_CONNECT_RETRY:
					mMessageCallback.onError(ErrorCode.ERROR_CONNECT_RETRY);
					reportMsgError(ErrorCode.ERROR_CONNECT_RETRY);
					startReconnect();
					break;
				// Any other code is reported as unknown and still reconnects.
				default:
					mMessageCallback.onError(ErrorCode.ERROR_CONNECT_UNKNOWN);
					reportMsgError(ErrorCode.ERROR_CONNECT_UNKNOWN);
					startReconnect();
					break;
			}
		}

		@Override
		public void onConnected() {
			Logger.d(TAG, "websocket connected");

			// A close() that came while this connect was under way ends the new connection, whose
			// close then reports onClose.
			if (mCloseByUser) {
				mReconnecting = false;
				MessageHelper.getInstance(mContext).closeSocket();
				return;
			}

			// The handshake comes first; onHandshaked then completes the connect for the caller.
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

			// A successful handshake is what resets the backoff and the 10-attempt limit.
			mReconnectCount = 0;
			if (mReconnecting) {
				if (mMessageCallback != null) {
					mMessageCallback.onReconnected();
				}

				// Rejoins the last topic so a reconnect restores membership without the caller
				// acting.
				if (mTopic != null && !TextUtils.isEmpty(mTopic)) {
					joinTopic(mTopic);
				}

				mReconnecting = false;
			}
		}

		@Override
		public void onJoinOK(String body) {
			Logger.d(TAG, "join topic ok, content: " + body);

			Gson gson = new Gson();
			TopicInfoEntity topicInfoEntity = gson.fromJson(body, TopicInfoEntity.class);
			if (mMessageCallback != null) {
				// Join reports users and topic first, then counts, private info, and the manager,
				// shutup and kicked lists, each through its own callback.
				mMessageCallback.onJoinOK(topicInfoEntity.getUsers(), topicInfoEntity.getTopic());

				if (topicInfoEntity.getAttribute() != null) {
					if (topicInfoEntity.getAttribute().getWatching_count() != -1) {
						mMessageCallback.onWatchingCount(topicInfoEntity.getAttribute().getWatching_count());
					}

					if (topicInfoEntity.getAttribute().getWatched_count() != -1) {
						mMessageCallback.onWatchedCount(topicInfoEntity.getAttribute().getWatched_count());
					}
				}

                // Private info is split as in handleTopicInfoUpdate: like_count and riceroll go to
                // their callbacks, and the rest become {'key':'value'} strings.
                List<Map<String, String>> privateInfo = topicInfoEntity.getPrivateinfo();
                if (privateInfo != null) {
					List<String> values = new ArrayList<String>();
					for (int i = 0; i < privateInfo.size(); i++) {
						Map<String, String> map = privateInfo.get(i);
						for (Map.Entry<String, String> entry : map.entrySet()) {
							if ("like_count".equals(entry.getKey())) {
								try {
									mMessageCallback.onLikeCount(Integer.parseInt(entry.getValue()));
								} catch (Exception e) {
									Logger.w(TAG, "invalid like count");
								}
							} else if ("riceroll".equals(entry.getKey())) {
								try {
									mMessageCallback.onRiceRoll(Integer.parseInt(entry.getValue()));
								} catch (Exception e) {
									Logger.w(TAG, "invalid rice roll");
								}
							} else {
								values.add("{'" + entry.getKey() + "':" + "'" + entry.getValue() + "'}");
							}
						}
					}

					if (values.size() > 0) {
						mMessageCallback.onPrivateInfo(values);
					}
				}

				handleSpecUsers(topicInfoEntity.getManagers(), USER_MANAGER);
				handleSpecUsers(topicInfoEntity.getShutups(), USER_SHUTUP);
				handleSpecUsers(topicInfoEntity.getKickusers(), USER_KICKED);
			}

		}

		@Override
		public void onNewMessage(String body, String from, String topic, int optcode) {
			Logger.d(TAG, "receive new message: " + body + ", from user: " + from + ", topic: " + topic);
			if (mMessageCallback != null) {
				// Dispatches on opcode: 13 is a topic update, -1 is unknown, 5 is a chat body, 7
				// to 12 are user management, and anything else is passed on raw with an empty
				// first argument.
				if (optcode == 13) {
					handleTopicInfoUpdate(body);
				} else if (optcode == -1) {
					Logger.e(TAG, "unknown cmd");
				} else if (optcode == 5) {
					try {
						Gson gson = new Gson();
						MsgBodyEntity mbe = gson.fromJson(body, MsgBodyEntity.class);
						// Both fields must be present to unwrap the body; otherwise the whole raw
						// body is passed where userdata would be.
						if (mbe.getContext() != null && mbe.getUserdata() != null) {
							mMessageCallback.onNewMessage(mbe.getContext(), mbe.getUserdata(), from, topic);
						} else {
							mMessageCallback.onNewMessage("", body, from, topic);
						}
					} catch (Exception e) {
						mMessageCallback.onNewMessage("", body, from, topic);
					}
				} else if (optcode == 7 ||
						optcode == 8 ||
						optcode == 9 ||
						optcode == 10 ||
						optcode == 11 ||
						optcode == 12) {
					handleSetOrDelUsers(body, optcode, from, topic);
				} else {
					mMessageCallback.onNewMessage("", body, from, topic);
				}
			}
		}

		@Override
		public void onError(int cmdcode, int errorcode) {
			Logger.d(TAG, "error, cmd: " + cmdcode + ", error code: " + errorcode);
			if (mMessageCallback != null) {
				mMessageCallback.onError(errorcode);
			}

			// Reported to QualityMonitor even when there is no callback.
			reportMsgError(errorcode);
		}

		@Override
		public void onClose() {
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
