/*
 * Chooses one concrete sender in its constructor from the strategy name, asking the three consumer
 * registers' strategySupported in the same order ProxyMessageRegister uses. Every send,
 * transactional send and lifecycle call is then passed to that sender unchanged, and the wrapper
 * adds no checks of its own. The message config and the type-to-tags mapping go straight to the
 * chosen sender.
 */
package com.pelvatia.plugin.proxy.mq.impl;

import com.pelvatia.plugin.proxy.mq.ProxyMessage;
import com.pelvatia.plugin.proxy.mq.ProxyMessageType;
import com.pelvatia.plugin.proxy.mq.ProxySendResult;
import com.pelvatia.plugin.proxy.mq.callback.ProxyLocalTransactionExecuter;
import com.pelvatia.plugin.proxy.mq.callback.ProxySendCallback;
import com.pelvatia.plugin.proxy.mq.ext.ProxyMessageProducerEx;
import com.pelvatia.plugin.proxy.mq.ext.aliyunmq.AliyunMQMessageConsumerRegister;
import com.pelvatia.plugin.proxy.mq.ext.aliyunmq.AliyunMqMessageSender;
import com.pelvatia.plugin.proxy.mq.ext.redismq.RedisMQMessageConsumerRegister;
import com.pelvatia.plugin.proxy.mq.ext.redismq.RedisMqMessageSender;
import com.pelvatia.plugin.proxy.mq.ext.rocketmq.RocketMQMessageConsumerRegister;
import com.pelvatia.plugin.proxy.mq.ext.rocketmq.RocketMqMessageSender;
import com.pelvatia.plugin.proxy.mq.internal.ProxyMessageConfig;

import java.util.Map;
import java.util.Set;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * 按策略创建实际的消息发送器，所有调用转发给它
 */
public class ProxyMessageSenderWrapper implements ProxyMessageProducerEx, ApplicationContextAware {
	/**
	 * Final and set once in the constructor. An unsupported strategy throws before any sender is
	 * made, so a wrapper never exists without one.
	 */
	private final ProxyMessageProducerEx messageSender;

	public ProxyMessageSenderWrapper(String strategy, ProxyMessageConfig messageConfig, Map<ProxyMessageType, Set<String>> typeTagsMapping) {
		// First match wins: a name accepted by several strategySupported checks goes to RocketMQ,
		// then Aliyun, then Redis.
		if (RocketMQMessageConsumerRegister.strategySupported(strategy)) {
			messageSender = new RocketMqMessageSender(messageConfig, typeTagsMapping);
		} else if (AliyunMQMessageConsumerRegister.strategySupported(strategy)) {
			messageSender = new AliyunMqMessageSender(messageConfig, typeTagsMapping);
		} else if (RedisMQMessageConsumerRegister.strategySupported(strategy)) {
			messageSender = new RedisMqMessageSender(messageConfig, typeTagsMapping);
		} else {
			throw new IllegalArgumentException("Unsupported strategy[" + strategy + "]");
		}
	}

	@Override
	public ProxySendResult send(ProxyMessage proxyMessage) {
		// The result and any exception come straight from the sender.
		return messageSender.send(proxyMessage);
	}

	@Override
	public void send(ProxyMessage proxyMessage, ProxySendCallback callback) {
		messageSender.send(proxyMessage, callback);
	}

	@Override
	public void sendOneway(ProxyMessage proxyMessage) {
		messageSender.sendOneway(proxyMessage);
	}

	@Override
	public ProxySendResult sendInTransaction(ProxyMessage proxyMessage, ProxyLocalTransactionExecuter proxyLocalTransactionExecuter, Object object) {
		return messageSender.sendInTransaction(proxyMessage, proxyLocalTransactionExecuter, object);
	}

	@Override
	public void startup() {
		// The wrapper holds no resources of its own, so lifecycle calls only need to reach the
		// sender.
		messageSender.startup();
	}

	@Override
	public void shutdown() {
		messageSender.shutdown();
	}

	/**
	 * The cast is unconditional, so each sender chosen above must implement
	 * ApplicationContextAware or this throws ClassCastException.
	 */
	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		((ApplicationContextAware) messageSender).setApplicationContext(applicationContext);
	}
}
