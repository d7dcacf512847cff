/*
 * Builds consumer registrations when the Spring context is set. Every ProxyMessageConsumer bean is
 * grouped by subject and effective strategy. Each group's tags, message types, wrappers and
 * properties are merged into one ConsumerRegisterInfo. A strategy-specific MQRegister is then
 * created, given the context and registered. startup and shutdown walk the created registers in
 * order. The default strategy must be set before the context, since grouping reads it.
 */
package com.pelvatia.plugin.proxy.mq.impl;

import com.pelvatia.plugin.proxy.mq.ProxyMessageConsumer;
import com.pelvatia.plugin.proxy.mq.ProxyMessageType;
import com.pelvatia.plugin.proxy.mq.ext.aliyunmq.AliyunMQMessageConsumerRegister;
import com.pelvatia.plugin.proxy.mq.ext.redismq.RedisMQMessageConsumerRegister;
import com.pelvatia.plugin.proxy.mq.ext.rocketmq.RocketMQMessageConsumerRegister;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.util.CollectionUtils;

/**
 * 消费者注册：按subject和策略把所有ProxyMessageConsumer分组，每组注册到对应策略的MQRegister
 */
public class ProxyMessageRegister implements ApplicationContextAware {
	/**
	 * 默认策略，ProxyProducerFactoryBean按字段名读取
	 */
	private String strategy;
	/**
	 * Filled only in setApplicationContext, one register per group, so startup called before that
	 * does nothing.
	 */
	private final List<MQRegister> registers = new ArrayList<MQRegister>();

	public void setStrategy(String strategy) {
		this.strategy = strategy;
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		// LinkedHashMap keeps groups in the order their first consumer was found.
		Map<String, List<ProxyMessageConsumer>> groups = new LinkedHashMap<String, List<ProxyMessageConsumer>>();
		for (ProxyMessageConsumer consumer : applicationContext.getBeansOfType(ProxyMessageConsumer.class).values()) {
			// The key combines subject and effective strategy, e.g. orders[RocketMQ], so one
			// subject used under two strategies gets two registers.
			String key = consumer.getSubject() + "[" + strategyOf(consumer) + "]";
			if (!groups.containsKey(key)) {
				groups.put(key, new ArrayList<ProxyMessageConsumer>());
			}
			groups.get(key).add(consumer);
		}
		for (List<ProxyMessageConsumer> consumers : groups.values()) {
			// The merged tags of every consumer in the group, collected through
			// ProxyProducerFactoryBean.trans2TagSet.
			Set<String> tagSet = new HashSet<String>();
			Set<ProxyMessageType> messageTypes = new LinkedHashSet<ProxyMessageType>();
			Set<IProxyMessageConsumerWrapper> wrappers = new LinkedHashSet<IProxyMessageConsumerWrapper>();
			Properties properties = new Properties();
			for (ProxyMessageConsumer consumer : consumers) {
				ProxyProducerFactoryBean.trans2TagSet(tagSet, consumer.getTags());
				messageTypes.addAll(Arrays.asList(consumer.supportMessageTypes()));
				wrappers.add(new ProxyMessageConsumerWrapper(consumer));
				// Each consumer's properties are merged over the earlier ones, so on a key clash
				// the last consumer's value wins.
				CollectionUtils.mergePropertiesIntoMap(consumer.getProperties(), properties);
			}
			// A group always has at least one consumer, and the key guarantees its whole group
			// shares this consumer's subject and strategy.
			ProxyMessageConsumer first = consumers.get(0);
			MQRegister register = createRegister(strategyOf(first));
			((ApplicationContextAware) register).setApplicationContext(applicationContext);
			register.register(new ConsumerRegisterInfo(first.getSubject(), tagSet,
					messageTypes.toArray(new ProxyMessageType[messageTypes.size()]), wrappers, properties));
			registers.add(register);
		}
	}

	private String strategyOf(ProxyMessageConsumer consumer) {
		String consumerStrategy = consumer.getStrategy();
		// A null or empty consumer strategy falls back to the default, which may itself be null;
		// createRegister then refuses it.
		return consumerStrategy == null || "".equals(consumerStrategy) ? strategy : consumerStrategy;
	}

	private static MQRegister createRegister(String strategy) {
		if (RocketMQMessageConsumerRegister.strategySupported(strategy)) {
			return new RocketMQMessageConsumerRegister();
		} else if (AliyunMQMessageConsumerRegister.strategySupported(strategy)) {
			return new AliyunMQMessageConsumerRegister();
		} else if (RedisMQMessageConsumerRegister.strategySupported(strategy)) {
			return new RedisMQMessageConsumerRegister();
		}
		// Reached for any strategy none of the three registers supports, including null; it
		// propagates out of setApplicationContext.
		throw new IllegalArgumentException("Unsupported strategy[" + strategy + "]");
	}

	/**
	 * Registers start in creation order.
	 */
	public void startup() {
		for (MQRegister register : registers) {
			register.startup();
		}
	}

	/**
	 * Shutdown uses the same order as startup, not the reverse.
	 */
	public void shutdown() {
		for (MQRegister register : registers) {
			register.shutdown();
		}
	}
}
