package com.brivatix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * REPLACEMENT of the SDK's HTTP server, for the tests and the example only: sign-in
 * (/sdk/initsdk), message login (/login/user), stream locate (any other path) and its redirect
 * hops (/redirect/...), and the log endpoints /real and /patch. It answers from the request:
 * it checks the request signature against the one app it knows, hands out fresh trace ids and
 * message keys and remembers them, gives stream addresses for the stream named in a locate uri
 * (a redirect hop first when the uri has redirect=1), and records every report and log upload.
 * Answers use the envelope {"code": 0 | error code, "msg": ..., "data": ...}.
 *
 * It listens on 127.0.0.1, on the port of the "brivatix.host" system property when that is set,
 * else on a free port, and then sets the property so the SDK's hosts point here. One server runs
 * per class loader.
 */
public class SdkServer {
    public static final String APP_ID = "stub-app";
    public static final String ACCESS_KEY = "stub-access";
    public static final String SECRET_KEY = "stub-secret";

    public static final int ERR_BAD_REQUEST = 40001;
    public static final int ERR_SIGNATURE = 40101;
    public static final int ERR_TRACE_ID = 40301;
    public static final int ERR_REDIRECT = 40302;
    public static final int ERR_NOT_FOUND = 40401;

    private static final String TOKEN_HEADER = "X-Redirect-Token";
    private static final long SIGNATURE_WINDOW_S = 300;

    private static SdkServer sInstance;

    private final HttpServer mServer;
    private final String mBase;
    private final Set<String> mTraceIds = ConcurrentHashMap.newKeySet();
    private final Set<String> mMessageKeys = ConcurrentHashMap.newKeySet();
    private final Map<String, Long> mRedirectTokens = new ConcurrentHashMap<>();
    private final List<Map<String, String>> mReports = new CopyOnWriteArrayList<>();
    private final List<JSONObject> mPatches = new CopyOnWriteArrayList<>();
    private volatile String mMessageProxy = "ws://127.0.0.1:1/";
    private volatile long mRedirectTtlMs = 60_000;

    public static synchronized SdkServer start() throws IOException {
        if (sInstance == null) {
            sInstance = new SdkServer();
        }
        return sInstance;
    }

    private SdkServer() throws IOException {
        String host = System.getProperty("brivatix.host");
        int port = host == null ? 0 : URI.create(host).getPort();
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/", this::handle);
        mServer.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "sdk-server");
            t.setDaemon(true);
            return t;
        }));
        mServer.start();
        mBase = "http://127.0.0.1:" + mServer.getAddress().getPort();
        System.setProperty("brivatix.host", mBase);
    }

    public String base() {
        return mBase;
    }

    public void stop() {
        mServer.stop(0);
    }

    /** Where /login/user sends message clients. */
    public void setMessageProxy(String proxy) {
        mMessageProxy = proxy;
    }

    /** How long a redirect hop's token stays good. */
    public void setRedirectTtl(long millis) {
        mRedirectTtlMs = millis;
    }

    /** A new handshake code for the message server, as /login/user gives out. */
    public String newMessageKey() {
        String key = UUID.randomUUID().toString().replace("-", "");
        mMessageKeys.add(key);
        return key;
    }

    /** A handshake code handed out at /login/user; each stays good while the server runs. */
    public boolean hasMessageKey(String key) {
        return key != null && mMessageKeys.contains(key);
    }

    /** The parameters of every /real report received, oldest first. */
    public List<Map<String, String>> reports() {
        return Collections.unmodifiableList(mReports);
    }

    /** The JSON body of every /patch upload received, unzipped, oldest first. */
    public List<JSONObject> patches() {
        return Collections.unmodifiableList(mPatches);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            Map<String, String> params = parseQuery(ex.getRequestURI().getRawQuery());
            if (path.equals("/sdk/initsdk")) {
                initSdk(ex, params);
            } else if (path.equals("/login/user")) {
                loginUser(ex, params);
            } else if (path.equals("/real")) {
                mReports.add(params);
                reply(ex, 0, "ok", null);
            } else if (path.equals("/patch")) {
                patch(ex);
            } else if (path.startsWith("/redirect/")) {
                redirect(ex, path.substring("/redirect/".length()));
            } else {
                locate(ex, path.substring(1), params);
            }
        } catch (Exception e) {
            reply(ex, ERR_BAD_REQUEST, String.valueOf(e.getMessage()), null);
        }
    }

    private void initSdk(HttpExchange ex, Map<String, String> params) throws Exception {
        if (!APP_ID.equals(params.get("appid"))) {
            reply(ex, ERR_BAD_REQUEST, "unknown appid", null);
        } else if (!signed(ex, params, APP_ID)) {
            reply(ex, ERR_SIGNATURE, "bad signature", null);
        } else {
            String traceId = UUID.randomUUID().toString();
            mTraceIds.add(traceId);
            reply(ex, 0, "ok", new JSONObject().put("traceid", traceId));
        }
    }

    private void loginUser(HttpExchange ex, Map<String, String> params) throws Exception {
        if (!APP_ID.equals(params.get("appid")) || !signed(ex, params, ACCESS_KEY)) {
            reply(ex, ERR_SIGNATURE, "bad signature", null);
        } else {
            reply(ex, 0, "ok", new JSONObject().put("proxy", mMessageProxy).put("key", newMessageKey()));
        }
    }

    /** uri "<any path>/<stream>?...": the stream is the last path segment. */
    private void locate(HttpExchange ex, String uri, Map<String, String> params) throws Exception {
        String stream = uri.substring(uri.lastIndexOf('/') + 1);
        if (!mTraceIds.contains(params.getOrDefault("traceid", ""))) {
            reply(ex, ERR_TRACE_ID, "unknown traceid", null);
        } else if (stream.isEmpty() || stream.contains("&")) {
            reply(ex, ERR_NOT_FOUND, "no stream in uri", null);
        } else if ("1".equals(params.get("redirect"))) {
            String token = UUID.randomUUID().toString();
            mRedirectTokens.put(token, System.currentTimeMillis() + mRedirectTtlMs);
            JSONObject header = new JSONObject().put("header", TOKEN_HEADER).put("value", token);
            reply(ex, 0, "ok", addrs(new JSONObject().put("addr", mBase + "/redirect/" + stream)
                    .put("direct", false).put("lid", stream)
                    .put("add_headers", new JSONArray().put(header))));
        } else {
            reply(ex, 0, "ok", direct(stream));
        }
    }

    private void redirect(HttpExchange ex, String stream) throws Exception {
        Long until = mRedirectTokens.remove(String.valueOf(ex.getRequestHeaders().getFirst(TOKEN_HEADER)));
        if (until == null || until < System.currentTimeMillis()) {
            reply(ex, ERR_REDIRECT, "redirect token missing or expired", null);
        } else {
            reply(ex, 0, "ok", direct(stream));
        }
    }

    private JSONObject direct(String stream) throws Exception {
        return addrs(new JSONObject().put("addr", "rtmp://127.0.0.1/live/" + stream)
                .put("direct", true).put("lid", stream).put("fid", ""));
    }

    private static JSONObject addrs(JSONObject addr) throws Exception {
        return new JSONObject().put("addrs", new JSONArray().put(addr));
    }

    private void patch(HttpExchange ex) throws Exception {
        InputStream in = ex.getRequestBody();
        if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        in.transferTo(body);
        mPatches.add(new JSONObject(body.toString(StandardCharsets.UTF_8)));
        reply(ex, 0, "ok", null);
    }

    /**
     * The signature: Base64 HMAC-SHA256, keyed with the app's secret, of
     * "METHOD\nsorted, form-encoded params\ntimestamp\nnonce", from a time stamp within five
     * minutes.
     */
    private boolean signed(HttpExchange ex, Map<String, String> params, String key) throws Exception {
        String givenKey = ex.getRequestHeaders().getFirst("X-Brivatix-Key");
        String timestamp = ex.getRequestHeaders().getFirst("X-Brivatix-Timestamp");
        String nonce = ex.getRequestHeaders().getFirst("X-Brivatix-Nonce");
        String signature = ex.getRequestHeaders().getFirst("X-Brivatix-Signature");
        if (!key.equals(givenKey) || timestamp == null || nonce == null || signature == null
                || Math.abs(System.currentTimeMillis() / 1000 - Long.parseLong(timestamp)) > SIGNATURE_WINDOW_S) {
            return false;
        }
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<>(params).entrySet()) {
            query.append(query.length() == 0 ? "" : "&")
                    .append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(e.getValue(), "UTF-8"));
        }
        String text = ex.getRequestMethod() + "\n" + query + "\n" + timestamp + "\n" + nonce;
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(SECRET_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        String expected = Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        return expected.equals(signature);
    }

    private static Map<String, String> parseQuery(String rawQuery) throws Exception {
        Map<String, String> params = new TreeMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            }
        }
        return params;
    }

    private static void reply(HttpExchange ex, int code, String msg, Object data) throws IOException {
        String body;
        try {
            body = new JSONObject().put("code", code).put("msg", msg).putOpt("data", data).toString();
        } catch (Exception e) {
            body = "{\"code\":" + ERR_BAD_REQUEST + "}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
