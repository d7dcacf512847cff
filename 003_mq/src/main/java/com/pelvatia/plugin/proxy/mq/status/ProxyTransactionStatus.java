/*
 * Outcome values that ProxyLocalTransactionExecuter.exec returns for a local transaction.
 */
package com.pelvatia.plugin.proxy.mq.status;

/**
 * 消息中间件，事务状态
 */
public enum  ProxyTransactionStatus {

    COMMIT,

    ROLLBACK,

    UNKNOW
}
