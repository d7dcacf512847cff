/*
 * ONS transaction checker that asks a private ProxyMqTransactionChecker for the status stored
 * under the message id. It maps COMMIT and ROLLBACK to the matching ONS statuses and everything
 * else to Unknow.
 */
package com.pelvatia.plugin.proxy.mq.ext.aliyunmq;

import com.aliyun.openservices.ons.api.Message;
import com.aliyun.openservices.ons.api.transaction.LocalTransactionChecker;
import com.aliyun.openservices.ons.api.transaction.TransactionStatus;
import com.pelvatia.plugin.proxy.mq.CacheStore;
import com.pelvatia.plugin.proxy.mq.ext.ProxyMqTransactionChecker;
import com.pelvatia.plugin.proxy.mq.status.ProxyTransactionStatus;

/**
 * ONS回查事务状态，按发送方存储的getMsgID()查询
 */
public class AliyunMqTransactionCheckerListener implements LocalTransactionChecker {

    /**
     * This instance owns its checker, and the checker starts without a store, so setCacheStore
     * must be called before the broker calls check.
     */
    private final ProxyMqTransactionChecker mqTransactionChecker = new ProxyMqTransactionChecker();

    public TransactionStatus check(Message msg) {
        // Topic and tag are passed along, but the checker reads only the id.
        ProxyTransactionStatus transactionStatus = mqTransactionChecker.check(msg.getMsgID(), msg, msg.getTopic(), msg.getTag());
        if (transactionStatus == ProxyTransactionStatus.COMMIT) {
            return TransactionStatus.CommitTransaction;
        } else if (transactionStatus == ProxyTransactionStatus.ROLLBACK) {
            return TransactionStatus.RollbackTransaction;
        }
        return TransactionStatus.Unknow;
    }

    public void setCacheStore(CacheStore cacheStore) {
        mqTransactionChecker.setCacheStore(cacheStore);
    }
}
