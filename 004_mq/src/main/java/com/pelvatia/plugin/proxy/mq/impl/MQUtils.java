package com.pelvatia.plugin.proxy.mq.impl;

import com.pelvatia.plugin.proxy.mq.ProxyMessage;
import com.pelvatia.plugin.proxy.mq.status.ProxyConsumerStatus;

import java.util.Set;

public final class MQUtils {

	private MQUtils() {
	}

	/**
	 * tags转成RocketMQ/ONS的订阅表达式：空集合或包含*时为*，否则用 || 连接
	 */
	public static String tags2Line(Set<String> tags) {
		if (tags == null || tags.isEmpty() || tags.contains("*")) {
			return "*";
		}
		StringBuilder line = new StringBuilder();
		for (String tag : tags) {
			if (line.length() > 0) {
				line.append(" || ");
			}
			line.append(tag);
		}
		return line.toString();
	}

	/**
	 * Hands the message to every wrapper whose needWrapper accepts its subject and tag. It counts
	 * as consumed unless one of them asks for RECONSUME_LATER; when none accept, it is dropped and
	 * still counted as consumed.
	 */
	public static boolean dispatch(ProxyMessage message, Set<IProxyMessageConsumerWrapper> localConsumers) {
		boolean consumed = true;
		//遍历ProxyMessageConsumer实现ProxyMessageConsumer处理消息的判断场景
		for (IProxyMessageConsumerWrapper proxyMessageConsumer : localConsumers) {
			//判断当前ProxyMessageConsumer是否支持需要处理这个Message
			if (proxyMessageConsumer.needWrapper(message.getSubject(), message.getTag())) {
				//如果当前处理器支持这个Message处理[condition],调用Handle方法处理
				if (proxyMessageConsumer.onMessage(message) == ProxyConsumerStatus.RECONSUME_LATER) {
					consumed = false;
				}
			}
		}
		return consumed;
	}
}
