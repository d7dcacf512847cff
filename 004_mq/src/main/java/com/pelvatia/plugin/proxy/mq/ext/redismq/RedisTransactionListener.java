/*
 * Callback that reports the local transaction status of a given proxy message.
 */
package com.pelvatia.plugin.proxy.mq.ext.redismq;

import com.pelvatia.plugin.proxy.mq.ProxyMessage;
import com.pelvatia.plugin.proxy.mq.status.ProxyTransactionStatus;

public interface RedisTransactionListener {
    public ProxyTransactionStatus checkLocalTransactionState(ProxyMessage msg);
}
