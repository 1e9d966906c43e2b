package com.brivatix.sdk.core.net;

import org.json.JSONObject;

/**
 * Reads the envelope every server answer comes in: {"code": 0, "msg": "...", "data": payload},
 * where code 0 means success and any other code is the server's error code.
 */
public class JsonParserUtil {
    private static final int CODE_OK = 0;
    private static final int CODE_UNREADABLE = -1;

    /**
     * Returns null when the text is not a JSON object.
     */
    public static JSONObject getJsonObject(String text) {
        try {
            return new JSONObject(text);
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean isResponseOk(JSONObject object) {
        return object != null && object.has("code") && getResultState(object) == CODE_OK;
    }

    /**
     * The payload as text: a JSON object or array as JSON, a string as it is, "" when absent.
     */
    public static String getResultInfo(JSONObject object) {
        Object data = object == null ? null : object.opt("data");
        return data == null || data == JSONObject.NULL ? "" : data.toString();
    }

    public static int getResultState(JSONObject object) {
        return object == null ? CODE_UNREADABLE : object.optInt("code", CODE_UNREADABLE);
    }

    public static String getErrorInfo(JSONObject object) {
        return object == null ? "unreadable response" : object.optString("msg", "");
    }
}
