package com.brivatix.sdk.core.net;

import android.content.Context;

import com.brivatix.sdk.core.bean.ResponseElement;
import com.brivatix.sdk.core.util.Logger;
import com.brivatix.sdk.core.util.Preferences;
import com.brivatix.sdk.core.util.Utils;
import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.callback.DataCallback;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.koushikdutta.async.http.WebSocket;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MessageHelper {

    private static final String TAG = MessageHelper.class.getSimpleName();

    private static final int TASK_DELAY = 30;
    private static final int TASK_PERIOD = 30;

    private static MessageHelper mInstance = null;

    private WebSocket mWebSocket;
    private Preferences mPref;
    private Timer mPingTimer;

    private Context mContext;
    private WebSocketCallback mCallback;
    private String mUrl;
    private int mTimeOut;
    private int mCmdCount = 0;

    private boolean mCmdComplete = true;
    private String mCmdString;

    private MessageHelper(Context context) {
        mContext = context;
        mTimeOut = 10 * 1000;
        mPref = Preferences.getInstance(mContext);
    }

    public static MessageHelper getInstance(Context context) {
        if (mInstance == null && context != null) {
            mInstance = new MessageHelper(context);
        }
        return mInstance;
    }

    public void setMessageCallback(WebSocketCallback cb) {
        this.mCallback = cb;
    }

    public void MsgSrvInit(String url) {
        String https_url = url.replace("ws://", "http://").replace("wss://", "https://");
        AsyncHttpGet get = new AsyncHttpGet(https_url);
        get.setTimeout(mTimeOut);
        AsyncHttpClient.getDefaultInstance().websocket(get, "websocket", new AsyncHttpClient.WebSocketConnectCallback() {
            @Override
            public void onCompleted(Exception ex, WebSocket webSocket) {
                if (ex != null) {
                    ex.printStackTrace();
                    int errCode = 0;
                    if (ex instanceof TimeoutException) {
                        errCode = -1001;
                    } else if (ex instanceof IllegalArgumentException) {
                        errCode = -1002;
                    } else {
                        errCode = -1101;
                    }
                    mCallback.onConnectError(errCode);
                    return;
                }

                initWebSocket(webSocket);
                startPingTimer();
                Logger.d(TAG, "success to connect message server");
                mCallback.onConnected();
            }
        });
    }

    public void sendAsString(String topic, String content, int priority, int type) {
        if (mWebSocket != null) {
            mCmdCount++;
            String cmd = getCmdName(type);
            String cmdType = getCmdType(type);
            String appid = mPref.getString("key_sdk_app_id", "");
            String uid = mPref.getString("key_sdk_user_id", "");
            int contentLen;
            try {
                contentLen = content.getBytes("utf-8").length;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return;
            }
            String userData = contentLen + " " + priority + " " + "chat" + " " + ">" + " " + cmd + " " + appid + " " + uid + " " +
                    topic + " " + cmdType + " " + mCmdCount + "\r\n" + content;
            Logger.d(TAG, "SENT: " + userData);
            mWebSocket.send(userData);
        }
    }

    public void sendPing() {
        if (mWebSocket != null) {
            mWebSocket.ping("ping");
            Logger.d(TAG, "SENT: " + "ping");
        }
    }

    public void closeSocket() {
        if (mPingTimer != null) {
            mPingTimer.cancel();
            mPingTimer = null;
        }
        if (mWebSocket != null) {
            mWebSocket.close();
            mWebSocket = null;
        }
    }

    private void initWebSocket(WebSocket webSocket) {
        mWebSocket = webSocket;
        mWebSocket.setStringCallback(stringCallback);
        mWebSocket.setDataCallback(dataCallback);
        mWebSocket.setClosedCallback(completedCallback);
    }

    private void startPingTimer() {
        if (mPingTimer == null) {
            mPingTimer = new Timer();
            mPingTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    sendPing();
                }
            }, TASK_DELAY * 1000L, TASK_PERIOD * 1000L);
        }
    }

    private String getCmdName(int cmd) {
        String cmdName = "unknown";
        switch (cmd) {
            case 0:
                cmdName = "handshake";
                break;
            case 1:
                cmdName = "createtopic";
                break;
            case 2:
                cmdName = "deletetopic";
                break;
            case 3:
                cmdName = "jointopic";
                break;
            case 4:
                cmdName = "leavetopic";
                break;
            case 5:
                cmdName = "sendtopic";
                break;
            case 6:
                cmdName = "senduser";
                break;
            case 7:
                cmdName = "setmanager";
                break;
            case 8:
                cmdName = "delmanager";
                break;
            case 9:
                cmdName = "setshutup";
                break;
            case 10:
                cmdName = "delshutup";
                break;
            case 11:
                cmdName = "setkickuser";
                break;
            case 12:
                cmdName = "delkickuser";
                break;
            case 13:
                cmdName = "updatetopicinfo";
                break;
            case 14:
                cmdName = "settopicprivate";
                break;
        }

        return cmdName;
    }

    private int getCmdNum(String cdmName) {
        int cmd = -1;
        switch (cdmName) {
            case "handshake":
                cmd = 0;
                break;
            case "createtopic":
                cmd = 1;
                break;
            case "deletetopic":
                cmd = 2;
                break;
            case "jointopic":
                cmd = 3;
                break;
            case "leavetopic":
                cmd = 4;
                break;
            case "sendtopic":
                cmd = 5;
                break;
            case "senduser":
                cmd = 6;
                break;
            case "setmanager":
                cmd = 7;
                break;
            case "delmanager":
                cmd = 8;
                break;
            case "setshutup":
                cmd = 9;
                break;
            case "delshutup":
                cmd = 10;
                break;
            case "setkickuser":
                cmd = 11;
                break;
            case "delkickuser":
                cmd = 12;
                break;
            case "updatetopicinfo":
                cmd = 13;
                break;
            case "settopicprivate":
                cmd = 14;
                break;
        }

        return cmd;
    }

    private String getCmdType(int cmd) {
        String cmdType = "null";
        switch (cmd) {
            case 5:
            case 6:
                cmdType = "msg";
                break;
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
                cmdType = "sys";
                break;
        }

        return cmdType;
    }

    private WebSocket.StringCallback stringCallback = new WebSocket.StringCallback() {
        public void onStringAvailable(String s) {
            Logger.d(TAG, "RECV: " + s);
            handleResponse(s);
        }
    };

    /**
     * 按照websocket协议格式将返回字节流批量解析成单条信息列表
     *
     * @param payload 传进的某个cmd的起始字节
     * @return List 批量解析出来的单条消息列表
     */
    private List<ResponseElement> splitPayload(String payload) {
        List<ResponseElement> messages = new ArrayList<>();
        try {
            byte[] bytes = payload.getBytes("utf-8"); // websocket是byte流, 按照utf-8拆分(字符拆分, byte和字符转换要对称)
            int payloadLen = bytes.length;
            int start = 0; // 某个cmd的起始byte位置
            int bodyLen;
            int lenLinePos;
            int bodyPos;
            loop:
            do {
                // 行头
                lenLinePos = 0;
                bodyLen = 0;
                bodyPos = 0;
                boolean firstSpaceFound = true;
                for (int i = start; i < payloadLen; i++) {
                    if (bytes[i] == ' ' && firstSpaceFound) { // 长度行(第一行)
                        lenLinePos = i - start;
                        firstSpaceFound = false;
                        byte[] length = new byte[lenLinePos];
                        System.arraycopy(bytes, start, length, 0, lenLinePos);
                        bodyLen = Utils.toInt(length);
                    }
                    if (bytes[i] == '\r' && i + 1 < payloadLen && bytes[i + 1] == '\n') { // 数据部分起始及长度行断点(数据体断点用长度)

                        bodyPos = i + 2;
                        break;
                    }
                }
                if (bodyLen < 0) {
                    // 长度行无效, 丢弃剩余数据
                    mCmdComplete = true;
                    mCmdString = "";
                    break loop;
                }
                if (bodyPos == 0 || bodyLen > payloadLen - bodyPos) {
                    //说明截到半条消息
                    mCmdComplete = false;
                    mCmdString = payload;
                    break loop;
                } else {
                    mCmdComplete = true;
                    mCmdString = "";
                }

                byte[] line = new byte[bodyPos - start];
                byte[] data = new byte[bodyLen];
                System.arraycopy(bytes, start, line, 0, bodyPos - start);
                System.arraycopy(bytes, bodyPos, data, 0, bodyLen);

                ResponseElement elementElement = new ResponseElement();
                elementElement.setBodyLen(bodyLen);
                elementElement.setCmdLine(new String(line, "UTF-8"));
                elementElement.setCmdBody(new String(data, "UTF-8"));
                messages.add(elementElement);

                start = bodyPos + bodyLen;

                //有多条数据，按照上面已解析过的缓存剩余数据
                if (start < payloadLen) {
                    byte[] tmp = new byte[payloadLen - start];
                    System.arraycopy(bytes, start, tmp, 0, payloadLen - start);
                    payload = new String(tmp, "UTF-8");
                }
            } while (start < payloadLen);

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return messages;
    }

    private void handleResponse(String s) {
        if (!mCmdComplete) { // 如果只截到半条消息, 就和剩下消息组成一条完整
            s = mCmdString + s;
        }
        List<ResponseElement> list = splitPayload(s);
        for (int i = 0; i < list.size(); i++) {
            MessageResponse res = buildRes(list.get(i));
            if (mCallback == null) {
                return;
            }
            if (res == null) {
                return;
            }
            if (res.isSuccessful()) {
                int cmd = res.getCmd();
                if (res.getMethod().equals(">")) {
                    mCallback.onNewMessage(res.getBody(), res.getUserid(), res.getTopic(), cmd);
                } else {
                    if (cmd == 0) {
                        mCallback.onHandshaked();
                    } else if (cmd == 1) {
                        mCallback.onTopicCreate();
                    } else if (cmd == 3) {
                        mCallback.onJoinOK(res.getBody());
                    }
                }
            } else {  // 失败消息
                mCallback.onError(res.getCmd(), res.getCode());
            }
        }
    }

    /**
     * 中文的Unicode:[4E00-9FA5]
     */
    private String handleChinese(String payload) {
        String newPayload = "";
        for (int i = 0; i < payload.length(); i++) {
            newPayload += payload.charAt(i);
            int cp = Character.codePointAt(payload, i);
            if (cp < 0 || cp > 255) {
                if (cp >= 0x4E00 && cp < 0x9FA6) {
                    newPayload += "&#";
                } else
                    newPayload += "`";
            }
        }
        return newPayload;
    }

    private List<String> parsePayload(String payload) {
        List<String> cmds = new ArrayList<>();
        payload = handleChinese(payload);

        int count = 0;
        String regex = "\r\n";
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(payload);
        while (m.find()) {
            count++;
        }

        if (count == 0) {
            mCmdComplete = false;
            mCmdString = payload;
            return cmds;
        }

        for (int i = 0; i < count; i++) {
            int size;
            int nTotalSize;
            // 判断一条指令的开头、结尾
            int subIndex = payload.indexOf("\r\n");
            int index = payload.indexOf(" "); // 长度是前面那个空格

            if (index != -1) {
                size = Integer.valueOf(payload.substring(0, index).trim());
                nTotalSize = subIndex + 2 + size;

                if (payload.length() == nTotalSize) {
                    mCmdComplete = true;
                    mCmdString = "";
                    cmds.add(payload);
                    break;
                } else if (payload.length() < nTotalSize) {
                    //说明截到半条消息
                    mCmdComplete = false;
                    mCmdString = payload;
                    break;
                }

                String subComplete = payload.substring(0, nTotalSize);
                cmds.add(subComplete);

                payload = payload.substring(nTotalSize);
            }
        }
        return cmds;
    }

    private MessageResponse buildRes(ResponseElement elementElement) {
        MessageResponse res = null;
        String body = null;
        String line = elementElement.getCmdLine();
        body = elementElement.getCmdBody();
        MessageResponse.Builder builder = new MessageResponse.Builder();
        String[] payload = line.split("\\s+");
        int size = payload.length;
        if (size >= 7) {
            builder.length(Integer.valueOf(payload[0]))
                    .priority(Integer.valueOf(payload[1]))
                    .channel(payload[2])
                    .method(payload[3])
                    .cmd(getCmdNum(payload[4]));

            if (payload[3].equals(">")) { // 接收消息
                builder.appid(payload[5])
                        .userid(payload[6]);
            } else { // 发送消息成功/失败
                builder.code(Integer.valueOf(payload[5]))
                        .message(payload[6]);
            }

            if (size > 8) {
                if (size == 10) {
                    builder.topic(payload[7])
                            .type(payload[8])
                            .count(payload[9]);
                } else if (size == 9) { // 系统消息
                    builder.topic(payload[7])
                            .type(payload[8]);
                }
            } else if (size == 8) { // 成功
                builder.count(payload[7]);
            }
        }

        builder.body(body);
        res = builder.build();

        return res;
    }


    private MessageResponse buildResponse(String payload) {
        MessageResponse res = null;
        String body;
        int index = payload.indexOf(" ");
        if (index != -1) {
            int size = Integer.valueOf(payload.substring(0, index).trim());
            MessageResponse.Builder builder = new MessageResponse.Builder();
            String line = payload;
            body = "";
            if (size > 0) {
                String[] split = payload.split("\r\n");
                if (split.length == 2) {
                    line = split[0];
                    body = split[1].replaceAll("&#", "");
                    body = body.replaceAll("`", "");
                }
            }

            String[] param = line.split("\\s+");
            int length = param.length;
            if (length >= 7) {
                builder.length(Integer.valueOf(param[0]))
                        .priority(Integer.valueOf(param[1]))
                        .channel(param[2])
                        .method(param[3])
                        .cmd(getCmdNum(param[4]));

                if (param[3].equals(">")) { // 接收消息
                    builder.appid(param[5])
                            .userid(param[6]);
                } else { // 发送消息成功/失败
                    builder.code(Integer.valueOf(param[5]))
                            .message(param[6]);
                }

                if (length > 8) {
                    if (length == 10) {
                        builder.topic(param[7])
                                .type(param[8])
                                .count(param[9]);
                    } else if (length == 9) { // 系统消息
                        builder.topic(param[7])
                                .type(param[8]);
                    }
                } else if (length == 8) { // 成功
                    builder.count(param[7]);
                }
            }

            builder.body(body);
            res = builder.build();
        }

        return res;
    }

    private DataCallback dataCallback = new DataCallback() {
        public void onDataAvailable(DataEmitter dataEmitter, ByteBufferList byteBufferList) {
            Logger.d(TAG, "websocket server response bytes");
            byteBufferList.recycle();
        }
    };

    private CompletedCallback completedCallback = new CompletedCallback() {
        public void onCompleted(Exception ex) {
            String err = "websocket closed";
            if (ex != null) {
                err += ", err: " + ex.getMessage();
                Logger.e(TAG, err);

                closeSocket();
                if (mCallback != null) {
                    mCallback.onClose();
                }
            }
        }
    };

}
