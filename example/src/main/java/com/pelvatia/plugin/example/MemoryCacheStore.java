/*
 * Keeps values in one concurrent map and their expiry, as absolute epoch seconds, in another. get
 * removes an entry lazily once its expiry second has passed; nothing else removes expired entries.
 */
package com.pelvatia.plugin.example;

import com.pelvatia.plugin.proxy.mq.CacheStore;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The CacheStore the application hands in: in memory, with expiry.
 */
public class MemoryCacheStore implements CacheStore {
    private final Map<String, Object> values = new ConcurrentHashMap<String, Object>();
    private final Map<String, Long> expireTimes = new ConcurrentHashMap<String, Long>();

    public void delete(String key) {
        values.remove(key);
        expireTimes.remove(key);
    }

    public void set(String key, Object value, int expireSeconds) {
        values.put(key, value);
        // Set at second 1000 with 600 seconds, the stored expiry is 1600.
        expireTimes.put(key, System.currentTimeMillis() / 1000 + expireSeconds);
    }

    public Long getExpireTimeByKey(String key) {
        return expireTimes.get(key);
    }

    public Object get(String key) {
        Long expireTime = expireTimes.get(key);
        // The strict comparison keeps an entry readable during its expiry second: one stored with
        // 1600 is still answered at 1600 and deleted at 1601.
        if (expireTime != null && expireTime < System.currentTimeMillis() / 1000) {
            delete(key);
        }
        // A key without an expiry time never expires.
        return values.get(key);
    }
}
