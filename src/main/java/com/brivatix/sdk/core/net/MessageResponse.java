/*
 * Immutable parsed form of one server frame. The Builder collects header fields by name, and build
 * copies them into final fields that only the getters expose. Fields the header lacks keep the
 * builder's defaults, so callers tell a message from a reply only by method, and success from
 * failure only by code.
 */
package com.brivatix.sdk.core.net;

public class MessageResponse {

    private final int length;
    private final int priority;
    private final String channel;
    private final String method;
    private final int cmd;
    private final int code;
    private final String message;
    private final String appid;
    private final String userid;
    private final String topic;
    private final String type;
    private final String body;
    /**
     * Kept as the text read from the header, not parsed as a number.
     */
    private final String count;

    private MessageResponse(Builder builder) {
        this.length = builder.length;
        this.priority = builder.priority;
        this.channel = builder.channel;
        this.method = builder.method;
        this.cmd = builder.cmd;
        this.code = builder.code;
        this.message = builder.message;
        this.appid = builder.appid;
        this.userid = builder.userid;
        this.topic = builder.topic;
        this.type = builder.type;
        this.body = builder.body;
        this.count = builder.count;
    }

    public int getLength() {
        return length;
    }

    public int getPriority() {
        return priority;
    }

    public String getChannel() {
        return channel;
    }

    public String getMethod() {
        return method;
    }

    public int getCmd() {
        return cmd;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getAppid() {
        return appid;
    }

    public String getUserid() {
        return userid;
    }

    public String getTopic() {
        return topic;
    }

    public String getType() {
        return type;
    }

    public String getBody() {
        return body;
    }

    public String getCount() {
        return count;
    }

    /**
     * True only for code 200; since the builder starts at 200, a frame that never sets a code,
     * such as a ">" message or a header with too few fields, counts as successful.
     */
    public boolean isSuccessful() {
        return this.code == 200;
    }

    /**
     * Each setter returns the builder for chaining; build copies the current values, so one
     * builder can yield several independent responses.
     */
    public static class Builder {
        private int length;
        private int priority = 0;
        private String channel;
        private String method;
        private int cmd;
        /**
         * Defaults used when a header sets no status: 200 and "ok" make the response successful,
         * and app and user ids read as the literal text "null", not a null reference.
         */
        private int code = 200;
        private String message = "ok";
        private String appid = "null";
        private String userid = "null";
        private String topic;
        private String type;
        private String body;
        private String count;

        public Builder length(int length) {
            this.length = length;
            return this;
        }

        public Builder priority(int priority) {
            this.priority = priority;
            return this;
        }

        public Builder channel(String channel) {
            this.channel = channel;
            return this;
        }

        public Builder method(String method) {
            this.method = method;
            return this;
        }

        public Builder cmd(int cmd) {
            this.cmd = cmd;
            return this;
        }

        public Builder code(int code) {
            this.code = code;
            return this;
        }

        public Builder message(String message) {
            this.message = message;
            return this;
        }

        public Builder appid(String appid) {
            this.appid = appid;
            return this;
        }

        public Builder userid(String userid) {
            this.userid = userid;
            return this;
        }

        public Builder topic(String topic) {
            this.topic = topic;
            return this;
        }

        public Builder type(String type) {
            this.type = type;
            return this;
        }

        public Builder body(String body) {
            this.body = body;
            return this;
        }

        public Builder count(String count) {
            this.count = count;
            return this;
        }

        public MessageResponse build() {
            return new MessageResponse(this);
        }
    }
}
