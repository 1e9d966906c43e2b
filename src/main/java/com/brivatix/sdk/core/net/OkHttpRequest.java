/*
 * Sends asynchronous HTTP requests through one shared OkHttp client and hands each outcome to a
 * MyRequestCallBack on the main thread. Every request path builds a Request, enqueues it, and
 * sends transport failures to handlerNetworkError and replies to handleResponse. The
 * response-level handleResponse reads the body and passes the text to the string-level
 * handleResponse, which parses it as JSON and calls either parseGson or onError. The client, its
 * 10 MB disk cache and the main-looper Handler are created once in the constructor and used by
 * every call. cancelRequest cancels calls through the client's dispatcher.
 */
package com.brivatix.sdk.core.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;

import com.brivatix.sdk.core.util.FileUtil;
import com.brivatix.sdk.core.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import okhttp3.Cache;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * 基于Okhttp的网络请求实现
 */
public class OkHttpRequest implements IRequestHelper {

    private static final String TAG = "OkHttpRequest";
    /**
     * Used for the connect, read and write timeouts alike, so each phase of a call may take up to
     * 4 seconds.
     */
    private static final int MY_SOCKET_TIMEOUT_MS = 4000;

    private static final MediaType MEDIA_TYPE_JPG = MediaType.parse("image/jpeg");

    /**
     * OkHttp's Cache uses this path as its cache directory.
     */
    private static final String CACHE_FILE = FileUtil.CACHE_DOWNLOAD_DIR + File.separator + "cache.tmp";

    private OkHttpClient mClient;
    /**
     * Bound to the main looper; every callback invocation is posted through it, so callers get
     * results on the UI thread even though OkHttp calls back on its own threads.
     */
    private Handler mHandler;

    public OkHttpRequest(Context context) {
        mHandler = new Handler(context.getMainLooper());
        // 10 * 1024 * 1024 = 10,485,760 bytes is the most the response cache may hold on disk.
        Cache cache = new Cache(new File(CACHE_FILE), 10 * 1024 * 1024);
        Interceptor headerInterceptor = new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request originalRequest = chain.request();
                // set() replaces any User-Agent or Charset header the caller supplied. It is
                // registered as a network interceptor, so it runs only for requests that actually
                // go to the network, not for replies served from the cache.
                Headers.Builder requestHeaders = originalRequest.headers().newBuilder()
                        .set("User-Agent", RequestUtil.getAppUA())
                        .set("Charset", "utf-8");
                Headers build = requestHeaders.build();
                return chain.proceed(originalRequest.newBuilder()
                        .headers(build)
                        .build());
            }
        };

        // retryOnConnectionFailure(true) lets OkHttp silently retry some connection failures
        // before onFailure is reached.
        mClient = new OkHttpClient().newBuilder()
                .connectTimeout(MY_SOCKET_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .readTimeout(MY_SOCKET_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .writeTimeout(MY_SOCKET_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .retryOnConnectionFailure(true)
                .addNetworkInterceptor(headerInterceptor)
                .cache(cache)
                .build();
    }

    @Override
    public void getAsString(String url, final MyRequestCallBack<String> callBack) {
        getAsGson(url, String.class, callBack);
    }

    @Override
    public void getStringSafely(String url, Map<String, String> headers, MyRequestCallBack<String> callBack) {
        getGsonSafely(url, headers, String.class, callBack);
    }

    @Override
    public void getAsGson(final String url, Class clazz, final MyRequestCallBack<?> callBack) {
        // A GET carries no form map and no extra headers; any query parameters must already be in
        // the url.
        requestAsGson(url, null, null, clazz, callBack, false);
    }

    @Override
    public void getGsonSafely(String url, Map<String, String> headers, Class clazz, MyRequestCallBack<?> callBack) {
        requestAsGson(url, null, headers, clazz, callBack, false);
    }

    @Override
    public void postAsString(final String url, Map<String, String> map, final MyRequestCallBack<String> callBack) {
        postAsGson(url, map, String.class, callBack);
    }

    @Override
    public void postStringSafely(String url, Map<String, String> map, Map<String, String> headers, MyRequestCallBack<String> callBack) {
        postGsonSafely(url, map, headers, String.class, callBack);
    }

    @Override
    public void postAsGson(final String url, Map<String, String> map, Class clazz, final MyRequestCallBack<?> callBack) {
        requestAsGson(url, map, null, clazz, callBack, true);
    }

    @Override
    public void postGsonSafely(String url, Map<String, String> map, Map<String, String> headers, Class clazz, MyRequestCallBack<?> callBack) {
        requestAsGson(url, map, headers, clazz, callBack, true);
    }

    private void requestAsGson(final String url, final Map<String, String> map,
                               Map<String, String> headers, final Class clazz,
                               final MyRequestCallBack<?> callBack, boolean isPost) {
        Request request = null;
        // Headers.of copies the caller's map, which becomes the base header set that the
        // interceptor later adds to.
        Request.Builder requestBuilder = (headers != null) ?
                new Request.Builder().headers(Headers.of(headers)).url(url)
                : new Request.Builder().url(url);
        if (isPost) {
            FormBody.Builder formBuilder = new FormBody.Builder();
            // A null map still produces a POST, with an empty form body.
            if (map != null) {
                for (Map.Entry<String, String> set : map.entrySet()) {
                    formBuilder.add(set.getKey(), set.getValue());
                }
            }
            requestBuilder.post(formBuilder.build());
        } else {
            // The map argument is ignored for GET requests.
            requestBuilder.get();
        }
        request = requestBuilder.build();
        Call call = mClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handlerNetworkError(url, call, e, callBack);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                handleResponse(url, response, callBack, clazz);
            }
        });
    }

    @Override
    public void postAsString(final String url, Map<String, String> headers, JSONObject jsonObject,
                             final MyRequestCallBack<String> callBack) {
        requestJsonObject(url, null, headers, jsonObject, callBack);
    }

    @Override
    public void postJsonSafely(String url, Map<String, String> params, Map<String, String> headers,
                               JSONObject jsonObject, MyRequestCallBack<String> callBack) {
        requestJsonObject(url, params, headers, jsonObject, callBack);
    }

    @Override
    public void postAsGzip(String url, Map<String, String> headers,
                           JSONObject jsonObject, final MyRequestCallBack<String> callBack) {
        // The JSON is gzipped whole and sent with "Content-Encoding: gzip".
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // try-with-resources closes the gzip stream, which flushes the compressed data and writes
        // the gzip trailer before bos.toByteArray() is read below. Reading the bytes inside the
        // try block would give an incomplete stream.
        try (GZIPOutputStream gzip = new GZIPOutputStream(bos)) {
            gzip.write(jsonObject.toString().getBytes("utf-8"));
        } catch (IOException e) {
            // No Call exists yet, so null is passed; handlerNetworkError does not use it.
            handlerNetworkError(url, null, e, callBack);
            return;
        }
        Request.Builder requestBuilder = (headers != null) ?
                new Request.Builder().headers(Headers.of(headers)) : new Request.Builder();
        // header() runs after headers(), so it overrides any Content-Encoding value in the
        // caller's map.
        Request request = requestBuilder.url(url)
                .header("Content-Encoding", "gzip")
                .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), bos.toByteArray()))
                .build();
        mClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handlerNetworkError(url, call, e, callBack);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                handleResponse(url, response, callBack, String.class);
            }
        });
    }

    /**
     * The map is appended to the url as query parameters by RequestUtil.assembleUrlWithParams,
     * while the JSON goes in the body; postAsString passes null here.
     */
    private void requestJsonObject(final String url, final Map<String, String> map,
                                 Map<String, String> headers, JSONObject jsonObject,
                                 final MyRequestCallBack<String> callBack) {

        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                jsonObject.toString());
        Request request = null;
        // The two branches differ only in whether caller headers are set first.
        if (headers == null) {
            request = new Request.Builder()
                    .url(RequestUtil.assembleUrlWithParams(url, map))
                    .post(body)
                    .build();
        } else {
            request = new Request.Builder()
                    .headers(Headers.of(headers))
                    .url(RequestUtil.assembleUrlWithParams(url, map))
                    .post(body)
                    .build();
        }
        Call call = mClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handlerNetworkError(url, call, e, callBack);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                handleResponse(url, response, callBack, String.class);
            }
        });
    }

    @Override
    public void uploadFile(final String url, Map<String, String> map, Bitmap bitmap, String key,
                           final MyRequestCallBack<String> callBack) {

        // With a null bitmap the stream stays empty and a zero-length file part is still uploaded.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        if (bitmap != null) {
            // JPEG at quality 80 (out of 100) trades image size against fidelity.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
        }

        // The part is sent under the form field "file", and key is used as its filename.
        MultipartBody.Builder builder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", key, RequestBody.create(MEDIA_TYPE_JPG, bos.toByteArray()));

        RequestBody requestBody = builder.build();
        // No caller headers are applied to uploads; only the interceptor's headers are added.
        Request request = new Request.Builder()
                .url(RequestUtil.assembleUrlWithParams(url, map))
                .post(requestBody)
                .build();
        Call call = mClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handlerNetworkError(url, call, e, callBack);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                handleResponse(url, response, callBack, String.class);
            }
        });
    }

    /**
     * Runs on an OkHttp thread. A non-2xx status closes the response and reports its HTTP code and
     * message through onError. A 2xx status is handed on as text, even if the JSON inside signals
     * an error.
     */
    private void handleResponse(final String url, final Response response,
                                final MyRequestCallBack<?> callBack, Class clazz) throws IOException {
        if (response.isSuccessful()) {
            // string() loads the whole body into memory and closes it, so large replies cost
            // memory in proportion to their size.
            String result = response.body().string();
            handleResponse(url, result, callBack, clazz);
        } else {
            response.close();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (callBack != null) {
                        callBack.onError(url, response.code(), response.message());
                    }
                }
            });
        }
    }

    /**
     * Parses the JSON on the calling thread and posts only the dispatch to the main thread.
     * Because it is public, other code can feed it a raw result string directly.
     */
    @Override
    public void handleResponse(final String url, final String result,
                               final MyRequestCallBack<?> callBack, final Class clazz) {
        // The whole response body is logged at debug level.
        Logger.d(TAG, "Request success: " + result);

        final JSONObject jsonObject = JsonParserUtil.getJsonObject(result);

        //----------------处理返回结果----------------
        /**
         * 处理parseGson、onError回调
         */
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Only JsonParserUtil.isResponseOk decides between success and error, regardless
                // of the HTTP status, which was already 2xx to get here. The result section from
                // getResultInfo is passed to parseGson with clazz, which is String.class for the
                // String variants.
                if (JsonParserUtil.isResponseOk(jsonObject)) {
                    if (callBack != null) {
                        String data = JsonParserUtil.getResultInfo(jsonObject);
                        callBack.parseGson(url, data, clazz);
                    }
                } else {
                    //返回错误信息
                    parseErrorInfo(url, jsonObject, callBack);
                }
            }
        });
        //----------------处理返回结果----------------
    }

    /**
     * Called inside the posted Runnable, so onError runs on the main thread. It receives the
     * server's own result state as its code rather than an HTTP status.
     */
    private void parseErrorInfo(final String url, JSONObject jsonObject, final MyRequestCallBack callBack) {
        int resultState = JsonParserUtil.getResultState(jsonObject);
        String errorInfo = JsonParserUtil.getErrorInfo(jsonObject);
        if (callBack != null) {
            callBack.onError(url, resultState, errorInfo);
        }
    }


    /**
     * Both transport IOExceptions and local gzip failures end here; the callback gets only the
     * exception message, which may be null.
     */
    private void handlerNetworkError(final String url, Call call, final Exception exception,
                                     final MyRequestCallBack<?> callBack) {
        // 被取消的请求不回调
        if ("Canceled".equalsIgnoreCase(exception.getMessage())) {
            // OkHttp fails cancelled calls with the message "Canceled", so calls stopped by
            // cancelRequest produce no callback at all.
            return;
        }

        //所有的异常均处理
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callBack != null) {
                    callBack.onFailure(url, exception.getMessage());
                }
            }
        });
    }

    @Override
    public void cancelRequest(String tag) {
        // A null or empty tag cancels every queued and running call on this client.
        boolean allTag = TextUtils.isEmpty(tag);
        for (Call call : mClient.dispatcher().queuedCalls()) {
            if (allTag) {
                call.cancel();
            } else {
                // Calling equals on the given tag avoids a null check on the request's tag.
                if (tag.equals(call.request().tag())) {
                    call.cancel();
                }
            }

        }
        // Running calls are checked too. Once cancelled, their onFailure goes through
        // handlerNetworkError and is suppressed there.
        for (Call call : mClient.dispatcher().runningCalls()) {
            if (allTag) {
                call.cancel();
            } else {
                if (tag.equals(call.request().tag())) {
                    call.cancel();
                }
            }
        }
    }
}
