/*
 * A Spring factory bean that builds one ProxyMessageProducer lazily and caches it. getObject turns
 * the configured tags into a set and maps each supported message type to it. It picks a strategy
 * and puts a ProxyMessageSenderWrapper behind a JDK dynamic proxy. setApplicationContext first
 * reads the default strategy from the ProxyMessageRegister bean, then builds the producer and
 * passes the context to the wrapper. startup and shutdown delegate to the wrapper.
 */
package com.pelvatia.plugin.proxy.mq.impl;

import com.pelvatia.plugin.proxy.mq.ProxyMessageProducer;
import com.pelvatia.plugin.proxy.mq.ProxyMessageType;
import com.pelvatia.plugin.proxy.mq.internal.ProxyMessageConfig;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class ProxyProducerFactoryBean implements FactoryBean, ApplicationContextAware {

	private ProxyMessageConfig messageConfig;
	private ProxyMessageSenderWrapper messageSenderWrapper;
	private ProxyMessageProducer messageProducer;
	private String defaultStrategy;
	public Object getObject() throws Exception {
		// Both fields are set in the same call, so the null checks on messageSenderWrapper in
		// startup and setApplicationContext also mean the proxy exists.
		if (messageProducer != null) {
			return messageProducer;
		}
		
		Set<String> tagSet = new HashSet<String>();
		String[] tags = messageConfig.getTags();
		trans2TagSet(tagSet, tags);
		Map<ProxyMessageType, Set<String>> typeTagsMapping = new HashMap<ProxyMessageType, Set<String>>();
		ProxyMessageType[] messageTypes = messageConfig.supportMessageTypes();
		for (ProxyMessageType messageType : messageTypes) {
			// Every type gets the same Set instance, not a copy, so a change through one entry
			// shows under all types.
			typeTagsMapping.put(messageType, tagSet);
		}
		String strategy = messageConfig.getStrategy();
		// defaultStrategy is only filled once setApplicationContext has run, so if getObject runs
		// before that, the fallback is null.
		if (strategy == null || "".equals(strategy)) {
			strategy = defaultStrategy;
		}
		messageSenderWrapper = new ProxyMessageSenderWrapper(strategy, messageConfig, typeTagsMapping);
		
		
		//将 producer 代理一层，所有调用转发给 messageSenderWrapper
		messageProducer = (ProxyMessageProducer) Proxy.newProxyInstance(this.getClass().getClassLoader(), new Class[]{ProxyMessageProducer.class}, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args)
					throws Throwable {
				// The Method comes from ProxyMessageProducer, so invoke accepts the wrapper only
				// if it implements that interface. The sender's own exception reaches the caller.
				try {
					return method.invoke(messageSenderWrapper, args);
				} catch (InvocationTargetException e) {
					throw e.getCause();
				}
			}
		});
		
		return messageProducer;
	}
	
	public void startup() {
		if (messageSenderWrapper == null) {
			try {
				getObject();
			}
			catch (Exception e) {
				throw new IllegalStateException("Init message productor error", e);
			}
		}
		messageSenderWrapper.startup();
	}
	public void shutdown() {
		if (messageSenderWrapper != null) {
			messageSenderWrapper.shutdown();
		}
		
	}
	
	/**
	 * Deduplicates tags, with "*" overriding all others. For example, ["a","b","a"] gives {a,b},
	 * while ["a","*","b"] clears {a}, leaves {"*"} and stops. An empty array leaves the set
	 * unchanged.
	 */
	static void trans2TagSet(Set<String> tagSet, String[] tags) {
		for (String tag : tags) {
			if (tagSet.contains("*")) {
				break;
			}
			if (tag.equals("*")) {
				tagSet.clear();
				tagSet.add(tag);
				break;
			}
			if (!tagSet.contains(tag)) {
				tagSet.add(tag);
			}
		}
	}

	public Class<?> getObjectType() {
		return ProxyMessageProducer.class;
	}

	public boolean isSingleton() {
		return true;
	}
	
	public void setMessageConfig(ProxyMessageConfig messageConfig) {
		this.messageConfig = messageConfig;
	}
	
	public void setApplicationContext(ApplicationContext context)
			throws BeansException {
		ProxyMessageRegister messageConsumerRegister = context.getBean(ProxyMessageRegister.class);
		try {
			// This reads a private field by reflection, so renaming it in ProxyMessageRegister
			// makes this throw. Every failure is rethrown as IllegalStateException.
			Field strategyField = ProxyMessageRegister.class.getDeclaredField("strategy");
			strategyField.setAccessible(true);
			defaultStrategy = (String) strategyField.get(messageConsumerRegister);
		} catch (Throwable e) {
			throw new IllegalStateException("Get default strategy error", e);
		}
		
		// The producer is built only after defaultStrategy is known, so the strategy fallback can
		// use it and the wrapper exists to receive the context.
		if (messageSenderWrapper == null) {
			try {
				getObject();
			}
			catch (Exception e) {
				throw new IllegalStateException("Init message productor error", e);
			}
		}
		messageSenderWrapper.setApplicationContext(context);
	}
	

}
