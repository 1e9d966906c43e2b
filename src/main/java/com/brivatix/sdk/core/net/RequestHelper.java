/*
 * A singleton front for the HTTP calls. Each get call merges its parameter map into the URL with
 * RequestUtil.assembleUrlWithParams, then forwards to the shared IRequestHelper. The post calls
 * pass the URL unchanged and only reorder the JSON and header arguments.
 */
package com.brivatix.sdk.core.net;

import android.content.Context;

import java.util.Map;

import org.json.JSONObject;

/**
 * Assembles each request's URL from its parameters and hands it on to one shared
 * {@link IRequestHelper}.
 */
public class RequestHelper {
    private static RequestHelper mInstance;
    private final IRequestHelper mRequest;

    private RequestHelper(Context context) {
        // The application context is passed here, not the caller's, so a short-lived context such
        // as an Activity is not the one the shared request object is built with.
        mRequest = new OkHttpRequest(context.getApplicationContext());
    }

    /**
     * Synchronized so that concurrent first calls build only one instance. The context passed on
     * any later call is ignored.
     */
    public static synchronized RequestHelper getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new RequestHelper(context);
        }
        return mInstance;
    }

    /**
     * Cancels every queued and running request.
     */
    public void cancelRequest() {
        mRequest.cancelRequest(null);
    }

    public void getAsString(String url, Map<String, String> params, MyRequestCallBack<String> callBack) {
        mRequest.getAsString(RequestUtil.assembleUrlWithParams(url, params), callBack);
    }

    public void getStringSafely(String url, Map<String, String> params, Map<String, String> headers,
                                MyRequestCallBack<String> callBack) {
        mRequest.getStringSafely(RequestUtil.assembleUrlWithParams(url, params), headers, callBack);
    }

    public void getAsGson(String url, Map<String, String> params, Class clazz, MyRequestCallBack<?> callBack) {
        mRequest.getAsGson(RequestUtil.assembleUrlWithParams(url, params), clazz, callBack);
    }

    public void getGsonSafely(String url, Map<String, String> params, Map<String, String> headers,
                              Class clazz, MyRequestCallBack<?> callBack) {
        mRequest.getGsonSafely(RequestUtil.assembleUrlWithParams(url, params), headers, clazz, callBack);
    }

    public void postAsString(String url, JSONObject jsonObject, Map<String, String> headers,
                             MyRequestCallBack<String> callBack) {
        // The IRequestHelper overload takes the headers before the JSON body.
        mRequest.postAsString(url, headers, jsonObject, callBack);
    }

    public void postAsGzip(String url, JSONObject jsonObject, Map<String, String> headers,
                           MyRequestCallBack<String> callBack) {
        mRequest.postAsGzip(url, headers, jsonObject, callBack);
    }
}
