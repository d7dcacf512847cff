/*
 * Result values that onMessage returns for each message it handles.
 */
package com.pelvatia.plugin.proxy.mq.status;

/**
 * consumer消费结果
 */
public enum  ProxyConsumerStatus {

    CONSUME_SUCCESS,

    RECONSUME_LATER
}
