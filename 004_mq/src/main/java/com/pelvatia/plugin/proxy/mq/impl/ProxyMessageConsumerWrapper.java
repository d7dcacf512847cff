/*
 * Adapter through which MQUtils.dispatch routes messages. needWrapper decides whether a message's
 * subject and tag belong to the wrapped consumer, and every other method forwards to that
 * consumer.
 */
package com.pelvatia.plugin.proxy.mq.impl;

import com.pelvatia.plugin.proxy.mq.ProxyMessage;
import com.pelvatia.plugin.proxy.mq.ProxyMessageConsumer;
import com.pelvatia.plugin.proxy.mq.ProxyMessageType;
import com.pelvatia.plugin.proxy.mq.status.ProxyConsumerStatus;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * 包装一个ProxyMessageConsumer，按subject和tag判断是否处理消息
 */
public class ProxyMessageConsumerWrapper implements IProxyMessageConsumerWrapper {
	private final ProxyMessageConsumer consumer;

	public ProxyMessageConsumerWrapper(ProxyMessageConsumer consumer) {
		this.consumer = consumer;
	}

	@Override
	public boolean needWrapper(String subject, String tag) {
		// Tags are read on each call, so changes in the consumer take effect at once; a null tag
		// array makes Arrays.asList throw.
		List<String> tags = Arrays.asList(consumer.getTags());
		// The subject must match exactly; then the tag must be listed, or the consumer must list
		// *. Example: tags {paid, *} accept tag sent, but subject other is still refused.
		return consumer.getSubject().equals(subject) && (tags.contains(tag) || tags.contains("*"));
	}

	@Override
	public ProxyConsumerStatus onMessage(ProxyMessage proxyMessage) {
		return consumer.onMessage(proxyMessage);
	}

	@Override
	public String getSubject() {
		return consumer.getSubject();
	}

	@Override
	public String[] getTags() {
		return consumer.getTags();
	}

	@Override
	public ProxyMessageType[] supportMessageTypes() {
		return consumer.supportMessageTypes();
	}

	@Override
	public String getStrategy() {
		return consumer.getStrategy();
	}

	@Override
	public Properties getProperties() {
		return consumer.getProperties();
	}
}
