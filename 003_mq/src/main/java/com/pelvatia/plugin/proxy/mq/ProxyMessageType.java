package com.pelvatia.plugin.proxy.mq;

/**
 * 代理消息模型
 */
public enum ProxyMessageType {

    /**
     * 同步消息
     */
    SYNCHRONIZATION,

    /**
     * 异步消息
     */
    ASYNCHRONOUS,

    /**
     * 单向消息
     */
    ONEWAY,

    /**
     * 事务消息
     */
    TRANSACTION,

    /**
     * 顺序消息
     */
    ORDERED
}
