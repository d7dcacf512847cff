/*
 * Key-value cache contract: store a value with an expiry in seconds, read it back, delete it, and
 * look up its expiry time.
 */
package com.pelvatia.plugin.proxy.mq;

/**
 * 缓存
 */
public interface CacheStore {

    void delete(String key);

    void set(String key, Object value, int expireSeconds);

    Long getExpireTimeByKey(String key);

    Object get(String key);

}
