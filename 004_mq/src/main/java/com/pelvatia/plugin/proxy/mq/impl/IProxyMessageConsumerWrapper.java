/*
 * A consumer that also answers whether it applies to a subject and tag.
 */
package com.pelvatia.plugin.proxy.mq.impl;

import com.pelvatia.plugin.proxy.mq.ProxyMessageConsumer;

public interface IProxyMessageConsumerWrapper extends ProxyMessageConsumer{
	boolean needWrapper(String subject, String tag);
}
