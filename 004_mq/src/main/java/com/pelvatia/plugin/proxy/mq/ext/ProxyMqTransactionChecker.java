/*
 * Maps the status stored under a message id to a transaction status; the broker-specific check
 * listeners delegate to it and translate its answer.
 */
package com.pelvatia.plugin.proxy.mq.ext;

import com.pelvatia.plugin.proxy.mq.CacheStore;
import com.pelvatia.plugin.proxy.mq.status.ProxyTransactionStatus;

/**
 * 事务回查：按消息id读取发送方写入CacheStore的事务状态
 */
public class ProxyMqTransactionChecker {

    private CacheStore cacheStore;

    public void setCacheStore(CacheStore cacheStore) {
        this.cacheStore = cacheStore;
    }

    /**
     * COMMIT或ROLLBACK按存储的值返回；不存在或已过期时返回UNKNOW
     */
    public ProxyTransactionStatus check(String msgId, Object message, String subject, String tag) {
        // Only the id is used; message, subject and tag are ignored. The stored value is compared
        // with each enum's toString, so null or any other string falls through to UNKNOW.
        Object status = cacheStore.get(msgId);
        if (ProxyTransactionStatus.COMMIT.toString().equals(status)) {
            return ProxyTransactionStatus.COMMIT;
        } else if (ProxyTransactionStatus.ROLLBACK.toString().equals(status)) {
            return ProxyTransactionStatus.ROLLBACK;
        }
        return ProxyTransactionStatus.UNKNOW;
    }
}
