package com.brivatix.sdk.core.net;

/**
 * The hosts the SDK calls (scheme://host[:port], no trailing slash). The system property
 * "brivatix.host", a base URL such as http://127.0.0.1:8080, points every one of them, the log
 * host included, at that base instead. It is read once, when this class loads.
 */
public class Constants {
    public static final String HOST_PROPERTY = "brivatix.host";

    public static final String MANAGER_HOST = host("http://manager.media.example");
    public static final String MESSAGE_SCHED_HOST = host("http://msgsched.media.example");
    public static final String VIDEO_SCHED_HOST = host("http://sched.media.example");
    public static final String VIDEO_SERVICE_HOST = host("http://service.media.example");
    public static final String LOG_HOST = host("http://log.media.example");

    private static String host(String defaultHost) {
        String base = System.getProperty(HOST_PROPERTY);
        if (base == null || base.isEmpty()) {
            return defaultHost;
        }
        return base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
    }
}
