/*
 * Wraps a message connection for app code, delivering every connection event to one app listener
 * on the main thread. connect() first runs an HTTP login through ApiHelper and times it for
 * QualityMonitor. On success, it passes the returned proxy and key to an EVMessageBase and starts
 * that connection. Topic, send, like and close calls go straight to the same EVMessageBase. Events
 * from it go through the private relay mMessageCallback, which posts each one to a main-looper
 * Handler and then calls the listener set through setMessageCallback, translating error codes on
 * the way.
 */
package com.brivatix.sdk.message.wrapper;

import android.content.Context;
import android.os.Handler;

import com.brivatix.sdk.core.bean.MessageSrvEntity;
import com.brivatix.sdk.core.net.ApiHelper;
import com.brivatix.sdk.core.net.MyRequestCallBack;
import com.brivatix.sdk.core.stats.QualityMonitor;
import com.brivatix.sdk.message.base.EVMessageBase;
import com.brivatix.sdk.message.base.ErrorCode;
import com.brivatix.sdk.message.base.MessageParamsBuilder;

import java.util.List;

public class EVMessage {

    private static final String TAG = EVMessage.class.getSimpleName();

    private Context mContext = null;

    /**
     * Holds the underlying connection; every public operation from connect() onward is delegated
     * to this one instance.
     */
    EVMessageBase mEVMessage = null;

    /**
     * App listener, possibly null; each relay checks it only inside the posted Runnable, not when
     * posting.
     */
    MessageCallback mCallback = null;

    /**
     * Bound to the main looper, so every relayed event reaches the listener on the main thread,
     * whichever thread EVMessageBase reports from.
     */
    Handler mHandler = null;

    public EVMessage(Context context) {
        mContext = context;
        // mMessageCallback is a field initializer, and those run before the constructor body, so
        // the relay passed here is already non-null even though it is declared further down.
        mEVMessage = new EVMessageBase(mContext, mMessageCallback);
        mHandler = new Handler(mContext.getMainLooper());
    }

    /**
     * May be called before or after connect(); an event already posted but not yet run goes to
     * whichever listener is set when its Runnable executes.
     */
    public void setMessageCallback(MessageCallback callback) {
        mCallback = callback;
    }

    public void connect() {
        // Taken before the request so each outcome below can report the round-trip time of the
        // login call.
        final long start = System.currentTimeMillis();
        ApiHelper.getInstance(mContext).loginMessage(new MyRequestCallBack<MessageSrvEntity>() {
            @Override
            public void onSuccess(String url, MessageSrvEntity entity) {
                // Elapsed milliseconds, narrowed to int; e.g. start 1000 and callback at 1250
                // reports 250.
                long end = System.currentTimeMillis() - start;
                reportLogin(url, (int) end, 0, "", true);
                // The login response supplies the proxy, used as the URL, and the key, used as the
                // code; the parameters are set before connectMsgSrv is called.
                MessageParamsBuilder builder = new MessageParamsBuilder();
                builder.setUrl(entity.getProxy()).setCode(entity.getKey());
                mEVMessage.setParameter(builder.build());
                mEVMessage.connectMsgSrv();
            }

            @Override
            public void onError(String url, int code, String msg) {
                // Called directly on the request callback's thread, not through mHandler, and
                // before the login is reported; onFailure uses the same -2002.
                if (mCallback != null) {
                    mCallback.onError(-2002);
                }
                long end = System.currentTimeMillis() - start;
                reportLogin(url, (int) end, code, msg, false);
                // Delegates to the base callback after reporting, so its default error handling
                // still runs.
                super.onError(url, code, msg);
            }

            // A failure carries no status code, so -1 is reported as the error code; unlike
            // onError, the base implementation is not called here.
            public void onFailure(String url, String msg) {
                if (mCallback != null) {
                    mCallback.onError(-2002);
                }
                long end = System.currentTimeMillis() - start;
                reportLogin(url, (int) end, -1, msg, false);
            }
        });
    }

    public void joinTopic(String topic) {
        mEVMessage.joinTopic(topic);
    }

    public void leaveTopic(String topic) {
        mEVMessage.leaveTopic(topic);
    }

    /**
     * The public argument order (userdata, message, topic) is reversed when handed to sendTopic
     * (topic, message, userdata).
     */
    public void send(String userdata, String message, String topic) {
        mEVMessage.sendTopic(topic, message, userdata);
    }

    /**
     * Topic and increment are passed unchanged.
     */
    public void addLikeCount(String topic, int inc) {
        mEVMessage.addLikeCount(topic, inc);
    }

    public void close() {
        mEVMessage.close();
    }

    /**
     * Records one login request with QualityMonitor, passing "msgloggin" as both of its last two
     * labels; timeCost is the int elapsed time computed in connect().
     */
    final void reportLogin(String url, int timeCost, int errCode, String errMsg, boolean success) {
        QualityMonitor.addInterfaceRequest(url, timeCost, errCode, errMsg, success, "msgloggin", "msgloggin");
    }

    /**
     * Every method here has the same shape: its parameters are final so the anonymous Runnable can
     * capture them, it posts to mHandler, and inside the Runnable it forwards to mCallback if one
     * is set.
     */
    private MessageCallback mMessageCallback = new MessageCallback() {

        @Override
        public void onConnected() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mCallback != null) {
                        mCallback.onConnected();
                    }
                }
            });
        }

        @Override
        public void onJoinOK(final List<String> users, final String topic) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mCallback != null) {
                        mCallback.onJoinOK(users, topic);
                    }
                }
            });
        }

        @Override
        public void onNewMessage(final String message, final String userdata, final String userid, final String topic) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mCallback != null) {
                        mCallback.onNewMessage(message, userdata, userid, topic);
                    }
                }
            });
        }

        @Override
        public void onUserJoin(final List<String> users) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mCallback != null) {
                        mCallback.onUserJoin(users);
                    }
                }
            });
        }

        @Override
        public void onUserLeave(final List<String> users) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mCallback != null) {
                        mCallback.onUserLeave(users);
                    }
                }
            });
        }

        @Override
        public void onLikeCount(final int likeCount) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mCallback != null) {
                        mCallback.onLikeCount(likeCount);
                    }
                }
            });
        }

        @Override
        public void onWatchingCount(final int watchingCount) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mCallback != null) {
                        mCallback.onWatchingCount(watchingCount);
                    }
                }
            });
        }

        @Override
        public void onWatchedCount(final int watchedCount) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mCallback != null) {
                        mCallback.onWatchedCount(watchedCount);
                    }
                }
            });
        }

        @Override
        public void onRiceRoll(final int riceCount) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mCallback != null) {
                        mCallback.onRiceRoll(riceCount);
                    }
                }
            });
        }

        // The type argument is forwarded untouched alongside the list; onShutups and onKickUsers
        // below follow the same pattern.
        @Override
        public void onManagers(final List<String> managers, final int type) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mCallback != null) {
                        mCallback.onManagers(managers, type);
                    }
                }
            });
        }

        @Override
        public void onShutups(final List<String> shutups, final int type) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mCallback != null) {
                        mCallback.onShutups(shutups, type);
                    }
                }
            });
        }

        @Override
        public void onKickUsers(final List<String> kickUsers, final int type) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mCallback != null) {
                        mCallback.onKickUsers(kickUsers, type);
                    }
                }
            });
        }

        @Override
        public void onPrivateInfo(final List<String> privateInfo) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mCallback != null) {
                        mCallback.onPrivateInfo(privateInfo);
                    }
                }
            });
        }

        // Unlike the other relays, the code is translated here inside the posted Runnable, so the
        // mapping and the null check happen together on the main thread.
        @Override
        public void onError(final int errCode) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mCallback != null) {
                        // Server error codes are grouped into SDK error codes; unknown codes are dropped
                        switch (errCode) {
                            // The five ErrorCode constants are passed through unchanged, each to
                            // its own case.
                            case ErrorCode.ERROR_CONNECT_RETRY:
                                mCallback.onError(ErrorCode.ERROR_CONNECT_RETRY);
                                break;
                            case ErrorCode.ERROR_CONNECT_REFUSED:
                                mCallback.onError(ErrorCode.ERROR_CONNECT_REFUSED);
                                break;
                            case ErrorCode.ERROR_CONNECT_LOST:
                                mCallback.onError(ErrorCode.ERROR_CONNECT_LOST);
                                break;
                            case ErrorCode.ERROR_CONNECT_UNKNOWN:
                                mCallback.onError(ErrorCode.ERROR_CONNECT_UNKNOWN);
                                break;
                            case ErrorCode.ERROR_NOT_INITIALIZED:
                                mCallback.onError(ErrorCode.ERROR_NOT_INITIALIZED);
                                break;

                            // Seven server codes collapse to -3001; e.g. a 605 from the base
                            // reaches the listener as -3001.
                            case 601:
                            case 501:
                            case 603:
                            case 602:
                            case 605:
                            case 606:
                            case 607:
                                mCallback.onError(-3001);
                                break;
                            // 608 is the only code mapped to -3002.
                            case 608:
                                mCallback.onError(-3002);
                                break;
                            // The range 620 to 626, all seven values, collapses to -3003.
                            case 624:
                            case 623:
                            case 622:
                            case 621:
                            case 620:
                            case 625:
                            case 626:
                                mCallback.onError(-3003);
                                break;
                            // 630 to 632, 700 to 703 and 1000 all collapse to -3004, eight codes
                            // in total.
                            case 631:
                            case 630:
                            case 632:
                            case 1000:
                            case 703:
                            case 702:
                            case 701:
                            case 700:
                                mCallback.onError(-3004);
                                break;
                            // 633 alone maps to -3005.
                            case 633:
                                mCallback.onError(-3005);
                                break;
                        }
                    }
                }
            });
        }

        // The reconnection events onReconnecting, onReconnected and onReconnectFailed are relayed
        // with no translation, in the order the base posts them.
        @Override
        public void onReconnecting() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mCallback != null) {
                        mCallback.onReconnecting();
                    }
                }
            });
        }

        @Override
        public void onReconnected() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mCallback != null) {
                        mCallback.onReconnected();
                    }
                }
            });
        }

        @Override
        public void onReconnectFailed() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mCallback != null) {
                        mCallback.onReconnectFailed();
                    }
                }
            });
        }

        // The close notification is also only posted, so listener code sees it after earlier
        // queued events on the main looper.
        @Override
        public void onClose() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mCallback != null) {
                        mCallback.onClose();
                    }
                }
            });
        }
    };
}
