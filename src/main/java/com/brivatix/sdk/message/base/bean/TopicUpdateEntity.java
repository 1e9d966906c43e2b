package com.brivatix.sdk.message.base.bean;

import java.util.List;
import java.util.Map;

/** A pushed topic update: who joined and left, the new counts and private info. */
public class TopicUpdateEntity {
    private List<UserInfoEntity> join;
    private List<UserInfoEntity> leave;
    private TopicInfoEntity.Attribute attribute;
    private List<Map<String, String>> privateinfo;

    public List<UserInfoEntity> getJoin() {
        return join;
    }

    public List<UserInfoEntity> getLeave() {
        return leave;
    }

    public TopicInfoEntity.Attribute getAttribute() {
        return attribute;
    }

    public List<Map<String, String>> getPrivateinfo() {
        return privateinfo;
    }
}
