/*
 * Producer result values, with the same two constants as ProxyConsumerStatus.
 */
package com.pelvatia.plugin.proxy.mq.status;

/**
 * producer消息结果
 */
public enum ProxyProductorStatus {

    CONSUME_SUCCESS,

    RECONSUME_LATER
}
