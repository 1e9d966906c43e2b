/*
 * Keeps one shared WebSocket connection to a message server. MsgSrvInit connects, installs the
 * receive and close callbacks, starts a 30-second ping timer and then reports through the
 * WebSocketCallback set beforehand. sendAsString frames each outgoing command with a byte-length
 * header, the stored app and user ids and a rising sequence number. Each incoming text frame goes
 * to handleResponse, which joins any fragment held in mCmdString, cuts the buffer into
 * length-prefixed elements with splitPayload, turns each into a MessageResponse with buildRes and
 * dispatches it. A close of the current socket cancels the timer, drops the socket and fires
 * onClose.
 */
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
    // 定时发送心跳任务
    private final static int TASK_PERIOD = 30; // 30s
    // 延迟时间
    private final static int TASK_DELAY = 30; // 30s

    /**
     * Shared instance, created by the first getInstance call that passes a non-null context.
     */
    private static MessageHelper mInstance;
    private Context mContext;
    private Preferences mPref;
    private WebSocket mWebSocket;
    private Timer mPingTimer;
    private WebSocketCallback mCallback;
    private String mUrl;
    /**
     * Timeout in milliseconds for the connect request, fixed at 10 seconds in the constructor.
     */
    private int mTimeOut;
    /**
     * Sequence number written at the end of each command line; it rises before each send, so the
     * first frame carries 1, and closeSocket does not reset it.
     */
    private int mCmdCount = 0;

    private MessageHelper(Context context) {
        this.mContext = context;
        this.mTimeOut = 10 * 1000;
        this.mPref = Preferences.getInstance(mContext);
    }

    /**
     * Later calls ignore their context and return the existing instance; while none exists, a null
     * context yields null.
     */
    public static MessageHelper getInstance(Context context) {
        if (mInstance == null) {
            if (context != null) {
                mInstance = new MessageHelper(context);
            }
        }
        return mInstance;
    }

    /**
     * Must be set before MsgSrvInit, whose connect callback calls onConnectError and onConnected
     * on it without a null check.
     */
    public void setMessageCallback(WebSocketCallback callback) {
        this.mCallback = callback;
    }

    public void MsgSrvInit(String addr) {
        String url = addr.replace("ws://", "http://").replace("wss://", "https://");
        AsyncHttpGet get = new AsyncHttpGet(url);
        get.setTimeout(mTimeOut);
        AsyncHttpClient.getDefaultInstance().websocket(get, "websocket", new AsyncHttpClient.WebSocketConnectCallback() {
            @Override
            public void onCompleted(Exception ex, WebSocket webSocket) {
                // A failed connect reports a code chosen by exception type: timeouts and illegal
                // arguments get their own codes, and any other exception gets the default.
                if (ex != null) {
                    ex.printStackTrace();
                    int errCode = -1101;
                    if (ex instanceof TimeoutException) {
                        errCode = -1001;
                    } else if (ex instanceof IllegalArgumentException) {
                        errCode = -1002;
                    }
                    mCallback.onConnectError(errCode);
                    return;
                }

                // The socket is stored before the timer starts and before onConnected fires, so a
                // sendAsString called from onConnected already finds it.
                initWebSocket(webSocket);
                // 启动ping定时器
                startPingTimer();

                Logger.d(TAG, "success to connect message server");
                mCallback.onConnected();
            }
        });
    }

    /**
     * The frame is "<len> <priority> chat > <cmdName> <appId> <uid> <topic> <cmdType>
     * <seq>\r\n<body>". Nothing is sent while no socket is connected.
     */
    public void sendAsString(String topic, String body, int priority, int cmdNum) {
        if (mWebSocket != null) {
            // The counter rises before the body is encoded, so a send that returns on an encoding
            // error still uses up a sequence number.
            mCmdCount++;
            String cmdName = getCmdName(cmdNum);
            String cmdType = getCmdType(cmdNum);
            // App and user ids are read from preferences on every send and fall back to empty
            // strings, which leaves two adjacent spaces in the command line.
            String appId = mPref.getString("key_sdk_app_id", "");
            String uid = mPref.getString("key_sdk_user_id", "");
            String payload = body;
            int length = 0;
            try {
                // The header counts UTF-8 bytes, not chars: a body of one two-byte character and
                // one ASCII character gives 3, not 2.
                length = payload.getBytes("utf-8").length;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return;
            }
            // With priority 1, cmdNum 5, app id a1, user id u1, topic room1, body hi and the
            // counter at 3, this yields "2 1 chat > sendtopic a1 u1 room1 msg 3\r\nhi".
            String message = length + " " + priority + " chat" + " " + ">" + " " +
                    cmdName + " " + appId + " " + uid + " " + topic + " " +
                    cmdType + " " + mCmdCount + "\r\n" + payload;
            Logger.d(TAG, "SENT: " + message);
            mWebSocket.send(message);
        }
    }

    // 发送心跳
    public void sendPing() {
        // Reads the field once, so a closeSocket on another thread between the check and the ping
        // cannot turn it into a null dereference.
        WebSocket webSocket = mWebSocket;
        if (webSocket != null) {
            webSocket.ping("ping");
            Logger.d(TAG, "SENT: ping");
        }
    }

    /**
     * Cancels the timer before closing the socket so no further ping is scheduled; each field is
     * nulled after use, so a second call with nothing open does nothing.
     */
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

    private void initWebSocket(final WebSocket webSocket) {
        // Text frames go to stringCallback for parsing, while binary data is only logged and
        // released by dataCallback.
        mWebSocket = webSocket;
        mWebSocket.setStringCallback(stringCallback);

        mWebSocket.setDataCallback(dataCallback);

        // The close of an earlier socket neither closes nor reports the connection opened after it.
        mWebSocket.setClosedCallback(new CompletedCallback() {
            @Override
            public void onCompleted(Exception e) {
                if (webSocket == mWebSocket) {
                    completedCallback.onCompleted(e);
                }
            }
        });
    }

    private void startPingTimer() {
        // Acts only when no timer exists, so a repeat call keeps the current schedule; each run
        // pings whatever socket mWebSocket holds at that moment.
        if (mPingTimer == null) {
            mPingTimer = new Timer();
            mPingTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    sendPing();
                }
            }, 1000 * TASK_DELAY, 1000 * TASK_PERIOD);
        }
    }

    /**
     * Maps command numbers 0 to 14 to the names sent on the wire; any other number gives
     * "unknown".
     */
    private String getCmdName(int cmdNum) {
        String cmdName = "unknown";
        switch(cmdNum) {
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

    /**
     * Inverse of getCmdName for incoming command lines: a name outside the 15 known ones,
     * "unknown" included, gives -1.
     */
    private int getCmdNum(String cmdName) {
        int cmdNum = -1;
        switch(cmdName) {
            case "handshake":
                cmdNum = 0;
                break;
            case "createtopic":
                cmdNum = 1;
                break;
            case "deletetopic":
                cmdNum = 2;
                break;
            case "jointopic":
                cmdNum = 3;
                break;
            case "leavetopic":
                cmdNum = 4;
                break;
            case "sendtopic":
                cmdNum = 5;
                break;
            case "senduser":
                cmdNum = 6;
                break;
            case "setmanager":
                cmdNum = 7;
                break;
            case "delmanager":
                cmdNum = 8;
                break;
            case "setshutup":
                cmdNum = 9;
                break;
            case "delshutup":
                cmdNum = 10;
                break;
            case "setkickuser":
                cmdNum = 11;
                break;
            case "delkickuser":
                cmdNum = 12;
                break;
            case "updatetopicinfo":
                cmdNum = 13;
                break;
            case "settopicprivate":
                cmdNum = 14;
                break;
        }
        return cmdNum;
    }

    /**
     * The message-type field: 5 and 6 are "msg", 7 to 12 are "sys", and every other number gives
     * the literal text "null".
     */
    private String getCmdType(int cmdNum) {
        String cmdType = "null";
        switch(cmdNum) {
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

    /**
     * Every received text frame, whole or partial, is passed to handleResponse.
     */
    private WebSocket.StringCallback stringCallback = new WebSocket.StringCallback() {
        @Override
        public void onStringAvailable(String s) {
            Logger.d(TAG, "RECV: " + s);
            handleResponse(s);
        }
    };

    /**
     * Reassembly state shared by splitPayload, parsePayload and handleResponse: while mCmdComplete
     * is false, mCmdString holds the unfinished frame that the next text frame is appended to.
     */
    private boolean mCmdComplete = true;
    private String mCmdString;

    /**
     * Cuts a buffer into ResponseElements, each a command line ending in CRLF followed by as many
     * body bytes as the number before its first space gives; offsets are UTF-8 byte offsets, so
     * multi-byte bodies are cut by byte count.
     */
    private List<ResponseElement> splitPayload(String data) {
        List<ResponseElement> responseElements = new ArrayList<>();
        try {
            byte[] array = data.getBytes("utf-8");
            int startIdx = 0;
            int len = array.length;
            int index = 0;
            do {
                int start = index;
                boolean isFirst = true;
                int lengthInLine = 0; // message length
                int cmdLineLength = 0; // command line length
                // Scans from the frame start to the first CRLF; cmdLineLength becomes the offset
                // just past that CRLF, counted from the start of the whole buffer, not the frame.
                while (index < len) {
                    if (array[index] == 0x20 && isFirst) {
                        isFirst = false;
                        byte[] s0 = new byte[index - start];
                        System.arraycopy(array, start, s0, 0, index - start);
                        // Only the first space of each frame is used; with no space before the
                        // CRLF the length stays 0 and the frame is taken to have an empty body.
                        lengthInLine = Utils.toInt(s0);
                    }

                    if (array[index] == 0x0D && index + 1 < len && array[index + 1] == 0x0A) {
                        cmdLineLength = index + 2;
                        break;
                    }
                    index++;
                }

                if (lengthInLine < 0) {
                    // malformed length header, drop the rest of the frame
                    mCmdComplete = true;
                    mCmdString = "";
                    return responseElements;
                }

                // With no CRLF yet, or fewer bytes than announced, the data is held for the next
                // frame. For example, a 30-byte command line announcing 5 body bytes needs 35
                // bytes: with 33 the frame is held, with 35 one element is built. After an earlier
                // frame, data holds only the unparsed tail, so only the tail is held. The long
                // cast keeps a huge announced length from wrapping the sum to a negative value.
                if (cmdLineLength == 0 || ((long) cmdLineLength + lengthInLine) > len) {
                    mCmdComplete = false;
                    mCmdString = data;
                    return responseElements;
                }

                mCmdComplete = true;
                mCmdString = "";

                byte[] s1 = new byte[cmdLineLength - start];
                byte[] s2 = new byte[lengthInLine];

                System.arraycopy(array, start, s1, 0, cmdLineLength - start);
                System.arraycopy(array, cmdLineLength, s2, 0, lengthInLine);

                ResponseElement ele = new ResponseElement();
                ele.setBodyLen(lengthInLine);
                ele.setCmdLine(new String(s1, "UTF-8"));
                ele.setCmdBody(new String(s2, "UTF-8"));
                responseElements.add(ele);

                // The next frame starts right after this body; the loop ends once every byte has
                // been consumed.
                index = cmdLineLength + lengthInLine;
                startIdx = index;
                if (startIdx < len) {
                    // keep the unparsed rest in case the next message is incomplete
                    byte[] buf = new byte[len - startIdx];
                    System.arraycopy(array, startIdx, buf, 0, len-startIdx);
                    data = new String(buf, "UTF-8");
                }
            } while (index < len);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return responseElements;
    }

    /**
     * A frame can span several text frames, so a held fragment is put in front of the new text
     * before splitting.
     */
    private void handleResponse(String data) {
        if (!mCmdComplete) {
            data = mCmdString + data;
        }

        List<ResponseElement> elementList = splitPayload(data);
        // Elements are handled in order; handling stops at the first element if no callback is
        // set.
        for (int i = 0; i < elementList.size(); i++) {
            MessageResponse res = buildRes(elementList.get(i));

            if (mCallback == null) {
                break;
            }

            if (res == null) {
                break;
            }

            if (res.isSuccessful()) {
                // success
                String body = res.getBody();
                String uid = res.getUserid();
                String topic = res.getTopic();
                int cmdNum = res.getCmd();
                // The ">" method marks an incoming message; other methods carry a status code.
                // Among successful replies only handshake, createtopic and jointopic reach the
                // callback, and the rest are dropped.
                if (res.getMethod().equals(">")) {
                    // received message
                    mCallback.onNewMessage(body, uid, topic, cmdNum);
                } else if (cmdNum == 0) {
                    // received handshake
                    mCallback.onHandshaked();
                } else if (cmdNum == 1) {
                    // received createtopic
                    mCallback.onTopicCreate();
                } else if (cmdNum == 3) {
                    // received jointopic
                    mCallback.onJoinOK(body);
                }
            } else {
                // failed
                int status = res.getCode();
                mCallback.onError(res.getCmd(), status);
            }
        }
    }

    /**
     * Copies the string and appends a marker after each char above 0xFF: "&#" after one in the
     * range 0x4E00 to 0x9FA5, and a backquote after any other; buildResponse strips both markers
     * from bodies.
     */
    private String handleChinese(String src) {
        String ret = "";
        for (int i = 0; i < src.length(); i++) {
            ret += src.charAt(i);
            int charCode = Character.codePointAt(src,i);
            if (charCode < 0x00 || charCode > 0xFF) {
                if (charCode >= 0x4e00 && charCode <= 0x9fa5) {
                    ret += "&#";
                } else {
                    ret += "`";
                }
            }
        }
        return ret;
    }

    // 按长度头拆分消息
    private List<String> parsePayload(String payload) {
        // A char-based counterpart of splitPayload over text already marked by handleChinese, so
        // lengths are String lengths after marking. Each CRLF allows at most one more message. An
        // exact fit, or an incomplete tail, stops the loop and sets the reassembly state.
        List<String> messages = new ArrayList<>();
        String message = handleChinese(payload);
        String regEx = "\r\n";
        int count = 0;
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(message);
        while(m.find()) {
            count++;
        }

        if (count == 0) {
            mCmdComplete = false;
            mCmdString = message;
            return messages;
        }

        for (int i = 0; i < count; i++) {
            int index0 = message.indexOf("\r\n");
            int index1 = message.indexOf(" ");
            if (index1 != -1) {
                int lengthInHead = Integer.valueOf(message.substring(0, index1).trim());
                // Example: in "3 0 chat > sendtopic ...\r\nabc" with the CRLF at index 30,
                // totalLength is 35. A 35-char string is one complete message, a shorter one is
                // held, and a longer one is cut at 35 and the loop goes on with the rest.
                int totalLength = index0 + 2 + lengthInHead;
                if (message.length() == totalLength) {
                    mCmdComplete = true;
                    mCmdString = "";
                    messages.add(message);
                    break;
                } else if (message.length() < totalLength) {
                    mCmdComplete = false;
                    mCmdString = message;
                    break;
                } else {
                    String msg = message.substring(0, totalLength);
                    messages.add(msg);
                    message = message.substring(totalLength);
                }
            }
        }
        return messages;
    }

    /**
     * Reads fields by position from the whitespace-split command line; the trailing CRLF adds no
     * field because String.split drops trailing empty strings. Fields 5 and 6 are app and user id
     * for ">" messages and status code and text otherwise. Eight fields add a count, nine add
     * topic and type, and ten add all three. With fewer than seven fields only the body is set and
     * the builder defaults apply, code 200 included.
     */
    private MessageResponse buildRes(ResponseElement responseElement) {
        MessageResponse response = null;
        String head = responseElement.getCmdLine();
        String body = responseElement.getCmdBody();
        MessageResponse.Builder builder = new MessageResponse.Builder();
        // NOTE: splitted by '\s+'
        String regEx = "\\s+";
        String[] headArr = head.split(regEx);
        int count = headArr.length;
        if (count >= 7) {
            builder.length(Integer.valueOf(headArr[0]))
                    .priority(Integer.valueOf(headArr[1]))
                    .channel(headArr[2])
                    .method(headArr[3])
                    .cmd(getCmdNum(headArr[4]));
            if (headArr[3].equals(">")) {
                builder.appid(headArr[5])
                        .userid(headArr[6]);
            } else {
                builder.code(Integer.valueOf(headArr[5]))
                        .message(headArr[6]);
            }
            if (count > 8) {
                if (count == 10) {
                    builder.topic(headArr[7])
                            .type(headArr[8])
                            .count(headArr[9]);
                } else if (count == 9) {
                    builder.topic(headArr[7])
                            .type(headArr[8]);
                }
            } else {
                if (count == 8) {
                    builder.count(headArr[7]);
                }
            }
        }
        builder.body(body);
        response = builder.build();

        return response;
    }

    /**
     * Parses one whole frame as produced by parsePayload. Header and body are split at CRLF only
     * when the announced length is positive and the split gives exactly two parts, and the body
     * loses the markers added by handleChinese; field positions match buildRes.
     */
    private MessageResponse buildResponse(String message) {
        MessageResponse response = null;
        int index = message.indexOf(" ");
        if (index != -1) {
            int length = Integer.valueOf(message.substring(0, index).trim());
            MessageResponse.Builder builder = new MessageResponse.Builder();
            String head = message;
            String body = "";
            if (length > 0) {
                String[] splited = message.split("\r\n");
                if (splited.length == 2) {
                    head = splited[0];
                    body = splited[1].replaceAll("&#", "");
                    body = body.replaceAll("`", "");
                }
            }
            String regEx = "\\s+";
            String[] headArr = head.split(regEx);
            int count = headArr.length;
            if (count >= 7) {
                builder.length(Integer.valueOf(headArr[0]))
                        .priority(Integer.valueOf(headArr[1]))
                        .channel(headArr[2])
                        .method(headArr[3])
                        .cmd(getCmdNum(headArr[4]));
                if (headArr[3].equals(">")) {
                    builder.appid(headArr[5])
                            .userid(headArr[6]);
                } else {
                    builder.code(Integer.valueOf(headArr[5]))
                            .message(headArr[6]);
                }
                if (count > 8) {
                    if (count == 10) {
                        builder.topic(headArr[7])
                                .type(headArr[8])
                                .count(headArr[9]);
                    } else if (count == 9) {
                        builder.topic(headArr[7])
                                .type(headArr[8]);
                    }
                } else {
                    if (count == 8) {
                        builder.count(headArr[7]);
                    }
                }
            }
            builder.body(body);
            response = builder.build();
        }
        return response;
    }

    private DataCallback dataCallback = new DataCallback() {
        @Override
        public void onDataAvailable(DataEmitter dataEmitter, ByteBufferList byteBufferList) {
            Logger.d(TAG, "websocket server response bytes");
            // Binary frames are not parsed; recycling releases the received buffers.
            byteBufferList.recycle();
        }
    };

    /**
     * Every close of the current socket, clean (by closeSocket() or by the server) or with an
     * error, tears down the socket and timer, and onClose fires.
     */
    private CompletedCallback completedCallback = new CompletedCallback() {
        @Override
        public void onCompleted(Exception e) {
            String tag = "websocket closed";
            if (e != null) {
                tag += ", err: " + e.getMessage();
            }
            Logger.e(TAG, tag);
            // Runs only for the socket that is current when it closes; closeSocket leaves no timer
            // and no socket for a later MsgSrvInit, and onClose fires only when a callback is set.
            closeSocket();
            if (mCallback != null) {
                mCallback.onClose();
            }
        }
    };
}
