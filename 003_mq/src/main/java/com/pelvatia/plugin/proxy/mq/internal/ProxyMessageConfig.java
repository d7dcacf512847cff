package com.pelvatia.plugin.proxy.mq.internal;

import com.pelvatia.plugin.proxy.mq.ProxyMessageType;

import java.util.Properties;

/**
 * Proxy消息配置信息
 */
public interface ProxyMessageConfig {

    /**
     * 主题
     * @return
     */
    String getSubject();

    /**
     * 支持tags
     * @return
     */
    String[] getTags();

    /**
     * 支持的消息类型
     * @return
     */
    ProxyMessageType[] supportMessageTypes();

    /**
     * 支持的消息队列策略
     * @return
     */
    String  getStrategy();

    /**
     * 对于各个MQ自身支持的config特性 如：RocketMQ->ConsumerConfig
     *
     * @return 返回 ConsumerConfig同名属性的配置
     */
    Properties getProperties();

}
