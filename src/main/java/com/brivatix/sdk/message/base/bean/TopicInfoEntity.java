/*
 * Holds the fields of a join answer as Gson fills them. There are no setters, so the getters
 * return only what parsing put in, and any field missing from the body stays null.
 */
package com.brivatix.sdk.message.base.bean;

import java.util.List;
import java.util.Map;

/** The answer to a join: the topic's users, counts, private info and special users. */
public class TopicInfoEntity {
    private String topic;
    private List<String> users;
    private Attribute attribute;
    private List<Map<String, String>> privateinfo;
    private List<UserInfoEntity> managers;
    private List<UserInfoEntity> shutups;
    private List<UserInfoEntity> kickusers;

    public String getTopic() {
        return topic;
    }

    public List<String> getUsers() {
        return users;
    }

    public Attribute getAttribute() {
        return attribute;
    }

    public List<Map<String, String>> getPrivateinfo() {
        return privateinfo;
    }

    public List<UserInfoEntity> getManagers() {
        return managers;
    }

    public List<UserInfoEntity> getShutups() {
        return shutups;
    }

    public List<UserInfoEntity> getKickusers() {
        return kickusers;
    }

    /** A topic's counts; a count the server leaves out reads -1. */
    public static class Attribute {
        /**
         * The -1 initializers survive parsing when the key is missing. EVMessageBase skips a count
         * equal to -1, so a real 0 is still reported.
         */
        private int watching_count = -1;
        private int watched_count = -1;

        public int getWatching_count() {
            return watching_count;
        }

        public int getWatched_count() {
            return watched_count;
        }
    }
}
