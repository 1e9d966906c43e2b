/*
 * Builds query strings for URLs and the four headers of a signed request. getSafeHeaders takes a
 * time stamp in seconds and a fresh nonce, then signs the method, the sorted and encoded
 * parameters, the time stamp and the nonce. Because of the time stamp and nonce, the same method,
 * parameters and secret sign differently on each call. assembleUrlWithParams produces both the URL
 * query and the signed parameter text, so the two are encoded the same way.
 */
package com.brivatix.sdk.core.net;

import android.os.Build;
import android.util.Base64;

import com.brivatix.sdk.core.BuildConfig;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Builds request URLs and the signature headers of signed requests.
 *
 * A signed request carries its key, a time stamp, a nonce and the Base64 HMAC-SHA256, keyed with
 * the secret, of "METHOD\nk1=v1&k2=v2...\ntimestamp\nnonce", the parameters sorted by name and
 * URL-encoded as they are sent.
 */
public class RequestUtil {
    public static final String HEADER_KEY = "X-Brivatix-Key";
    public static final String HEADER_TIMESTAMP = "X-Brivatix-Timestamp";
    public static final String HEADER_NONCE = "X-Brivatix-Nonce";
    public static final String HEADER_SIGNATURE = "X-Brivatix-Signature";

    public static Map<String, String> getSafeHeaders(String method, Map<String, String> params,
                                                     String key, String secret) {
        // Integer division drops the milliseconds, so 1700000000999 ms becomes "1700000000".
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        // A random UUID with its four dashes removed leaves 32 hex characters.
        String nonce = UUID.randomUUID().toString().replace("-", "");
        Map<String, String> headers = new TreeMap<String, String>();
        // A null key, like a null secret in sign, becomes an empty string instead of failing.
        headers.put(HEADER_KEY, key == null ? "" : key);
        headers.put(HEADER_TIMESTAMP, timestamp);
        headers.put(HEADER_NONCE, nonce);
        headers.put(HEADER_SIGNATURE, sign(method, params, timestamp, nonce, secret));
        return headers;
    }

    private static String sign(String method, Map<String, String> params, String timestamp,
                              String nonce, String secret) {
        // Copying into a TreeMap sorts the parameters by name, whatever order the caller's map
        // has. An empty url makes assembleUrlWithParams return just the query. For example, GET
        // with {b=2, a=1} signs "GET\na=1&b=2\n<timestamp>\n<nonce>". params must not be null,
        // because the TreeMap copy reads it.
        String text = method + "\n" + assembleUrlWithParams("", new TreeMap<String, String>(params))
                + "\n" + timestamp + "\n" + nonce;
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec((secret == null ? "" : secret).getBytes(StandardCharsets.UTF_8),
                    "HmacSHA256"));
            return Base64.encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)),
                    Base64.NO_WRAP);
        } catch (Exception e) {
            // Any failure in getting or keying the Mac becomes an unchecked exception, so no
            // unsigned headers are returned.
            throw new IllegalStateException("HmacSHA256 unavailable", e);
        }
    }

    /**
     * Appends "k=v&k2=v2" to url, URL-encoded; a null value is sent empty. A null or empty map
     * leaves url as it is.
     */
    public static String assembleUrlWithParams(String url, Map<String, String> params) {
        if (params == null || params.isEmpty()) {
            return url;
        }
        StringBuilder builder = new StringBuilder(url);
        boolean first = true;
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (!first) {
                builder.append('&');
            }
            first = false;
            // URLEncoder uses form encoding, so a space becomes '+'. For example, {q=a b} gives
            // "q=a+b", and this same text is what sign hashes.
            builder.append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
        }
        return builder.toString();
    }

    public static String getAppUA() {
        return "BrivatixSDK/" + BuildConfig.VERSION_NAME + " (Android " + Build.VERSION.RELEASE
                + "; " + Build.MODEL + ")";
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported by the platform, so this branch exists only to handle the
            // checked exception.
            return "";
        }
    }
}
