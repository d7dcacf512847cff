package com.pelvatia.plugin.example;

import com.pelvatia.plugin.proxy.mq.ProxyMessage;
import com.pelvatia.plugin.proxy.mq.status.ProxyConsumerStatus;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Answers RECONSUME_LATER the first time it gets a message whose content ends with " later". */
public class ReconsumeLaterConsumer extends PrintingConsumer {
	private final Set<String> seen = ConcurrentHashMap.newKeySet();

	@Override
	public ProxyConsumerStatus onMessage(ProxyMessage proxyMessage) {
		if (proxyMessage.getContent().endsWith(" later") && seen.add(proxyMessage.getContent())) {
			return ProxyConsumerStatus.RECONSUME_LATER;
		}
		return super.onMessage(proxyMessage);
	}
}
