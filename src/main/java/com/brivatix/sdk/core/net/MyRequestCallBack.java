/*
 * Base callback for HTTP requests, generic over the result type; subclasses must implement
 * onSuccess and onFailure, while the other hooks are empty or only log.
 */
package com.brivatix.sdk.core.net;

import com.brivatix.sdk.core.util.Logger;
import com.google.gson.Gson;

import java.lang.reflect.Type;

/**
 * Http请求回调函数
 * 
 * @参数： 数据类型
 */
public abstract class MyRequestCallBack<T> {

	private static final String TAG = "RequestCallBack";

	public abstract void onSuccess(String method, T result);
	
	public void onStart() {}

	public void onLoading(long total, long current, boolean isUploading) {}
	
	public void onCancelled() {}

	/**
	 * A String target skips Gson and passes the raw text through; for other classes any exception,
	 * whether thrown while parsing or by onSuccess itself, goes to onError with code -100.
	 */
	protected void parseGson(String method, String result, Class<T> cls) {
		if (cls == String.class) {
			onSuccess(method, (T) result);
		} else {
			try {
				Gson gson = new Gson();
				onSuccess(method, gson.fromJson(result, cls));
			} catch (Exception e) {
				onError(method, -100, "E_PARSE_GSON");
				Logger.e(TAG, "parse class: " + cls + ", error", e);
			}
		}
	}

	/**
	 * Unlike the Class overload, exceptions here are not caught and reach the caller.
	 */
	protected void parseGson(String method, String result, Type type) {
		Gson gson = new Gson();
		onSuccess(method, (T) gson.fromJson(result, type));
	}

	public void onError(String method, int errCode, String strMsg) {
		Logger.w(TAG, "Error code: " + errCode + ", Error info: " + strMsg);
	}

	public abstract void onFailure(String method, String strMsg);

}
