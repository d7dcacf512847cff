/*
 * Point-to-point consumer that declares its subject, tags, message types and settings through
 * ProxyMessageConfig, and reports each handled message through onMessage.
 */
package com.pelvatia.plugin.proxy.mq;

import com.pelvatia.plugin.proxy.mq.internal.ProxyMessageConfig;
import com.pelvatia.plugin.proxy.mq.status.ProxyConsumerStatus;

/**
 * 消费者抽象定义 【点对点消息】
 */
public interface ProxyMessageConsumer extends ProxyMessageConfig {

    ProxyConsumerStatus onMessage(ProxyMessage proxyMessage);

}
