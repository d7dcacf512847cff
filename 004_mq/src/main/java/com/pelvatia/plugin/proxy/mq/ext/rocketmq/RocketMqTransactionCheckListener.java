/*
 * RocketMQ transaction check listener. It looks up the transaction id through a private
 * ProxyMqTransactionChecker and maps COMMIT and ROLLBACK to COMMIT_MESSAGE and ROLLBACK_MESSAGE.
 * Anything else becomes UNKNOW, which leaves the transaction undecided for the broker.
 */
package com.pelvatia.plugin.proxy.mq.ext.rocketmq;

import com.pelvatia.plugin.proxy.mq.CacheStore;
import com.pelvatia.plugin.proxy.mq.ext.ProxyMqTransactionChecker;
import com.pelvatia.plugin.proxy.mq.status.ProxyTransactionStatus;

import org.apache.rocketmq.client.producer.LocalTransactionState;
import org.apache.rocketmq.client.producer.TransactionCheckListener;
import org.apache.rocketmq.common.message.MessageExt;

/**
 * Broker回查事务状态。发送方存储的是SendResult.getMsgId()，回查时即MessageExt.getTransactionId()
 */
public class RocketMqTransactionCheckListener implements TransactionCheckListener {

    /**
     * The checker starts without a store, so setCacheStore must run before the first check.
     */
    private final ProxyMqTransactionChecker mqTransactionChecker = new ProxyMqTransactionChecker();

    @Override
    public LocalTransactionState checkLocalTransactionState(MessageExt msg) {
        // RocketMQ's getTags is passed as the tag; the checker ignores both topic and tags.
        ProxyTransactionStatus transactionStatus = mqTransactionChecker.check(msg.getTransactionId(), msg, msg.getTopic(), msg.getTags());
        if (transactionStatus == ProxyTransactionStatus.COMMIT) {
            return LocalTransactionState.COMMIT_MESSAGE;
        } else if (transactionStatus == ProxyTransactionStatus.ROLLBACK) {
            return LocalTransactionState.ROLLBACK_MESSAGE;
        }
        return LocalTransactionState.UNKNOW;
    }

    public void setCacheStore(CacheStore cacheStore) {
        mqTransactionChecker.setCacheStore(cacheStore);
    }
}
