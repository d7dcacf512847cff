/*
 * Carries one consumer registration (a subject, its tags, message types, the consumer wrappers and
 * extra properties) as the single argument of MQRegister.register. The constructor stores each
 * reference as given and the getters return those same references, so a caller that later changes
 * a set or the array changes what this object reports.
 */
package com.pelvatia.plugin.proxy.mq.impl;

import com.pelvatia.plugin.proxy.mq.ProxyMessageType;

import java.util.Properties;
import java.util.Set;

public class ConsumerRegisterInfo {
	private final String subject;
	private final Set<String> tags;
	private final ProxyMessageType[] messageTypes;
	private final Set<IProxyMessageConsumerWrapper> consumerWrappers;
	private final Properties properties;
	 
	public ConsumerRegisterInfo(String subject, Set<String> tags,
			ProxyMessageType[] messageTypes,
			Set<IProxyMessageConsumerWrapper> consumerWrappers,
			Properties properties) {
		super();
		this.subject = subject;
		this.tags = tags;
		this.messageTypes = messageTypes;
		this.consumerWrappers = consumerWrappers;
		this.properties = properties;
	}
	public String getSubject() {
		return subject;
	}
	public Set<String> getTags() {
		return tags;
	}
	public ProxyMessageType[] getMessageTypes() {
		return messageTypes;
	}
	public Set<IProxyMessageConsumerWrapper> getConsumerWrappers() {
		return consumerWrappers;
	}
	public Properties getProperties() {
		return properties;
	}
	
	
}
