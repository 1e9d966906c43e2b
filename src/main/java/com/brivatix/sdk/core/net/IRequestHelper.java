/*
 * Declares the HTTP calls the SDK makes: GET and POST that return text or a result of a given
 * class, each with a "Safely" form that takes an extra header map, plus JSON, gzip and
 * bitmap-upload posts, a response hook and cancel by tag. RequestHelper reaches all of them
 * through one OkHttpRequest, after it has built the URL.
 */
package com.brivatix.sdk.core.net;

import android.graphics.Bitmap;

import java.util.Map;

import org.json.JSONObject;

/**
 * The HTTP requests the SDK makes. Every callback is delivered on the main thread.
 */
public interface IRequestHelper {
    void getAsString(String url, MyRequestCallBack<String> callBack);

    void getStringSafely(String url, Map<String, String> headers, MyRequestCallBack<String> callBack);

    void getAsGson(String url, Class clazz, MyRequestCallBack<?> callBack);

    void getGsonSafely(String url, Map<String, String> headers, Class clazz, MyRequestCallBack<?> callBack);

    void postAsString(String url, Map<String, String> map, MyRequestCallBack<String> callBack);

    void postStringSafely(String url, Map<String, String> map, Map<String, String> headers,
                          MyRequestCallBack<String> callBack);

    void postAsGson(String url, Map<String, String> map, Class clazz, MyRequestCallBack<?> callBack);

    void postGsonSafely(String url, Map<String, String> map, Map<String, String> headers, Class clazz,
                        MyRequestCallBack<?> callBack);

    /**
     * This overload takes the headers before the JSON body. RequestHelper.postAsString takes the
     * JSON first and swaps the two when it forwards.
     */
    void postAsString(String url, Map<String, String> headers, JSONObject jsonObject,
                      MyRequestCallBack<String> callBack);

    void postJsonSafely(String url, Map<String, String> params, Map<String, String> headers,
                        JSONObject jsonObject, MyRequestCallBack<String> callBack);

    void postAsGzip(String url, Map<String, String> headers, JSONObject jsonObject,
                    MyRequestCallBack<String> callBack);

    void uploadFile(String url, Map<String, String> map, Bitmap bitmap, String key,
                    MyRequestCallBack<String> callBack);

    void handleResponse(String url, String result, MyRequestCallBack<?> callBack, Class clazz);

    /**
     * RequestHelper.cancelRequest() calls this with a null tag as its cancel-all.
     */
    void cancelRequest(String tag);
}
