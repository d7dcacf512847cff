package com.pelvatia.plugin.proxy.mq;

import com.pelvatia.plugin.proxy.mq.callback.ProxyLocalTransactionExecuter;
import com.pelvatia.plugin.proxy.mq.callback.ProxySendCallback;

/**
 * 生成者抽象定义
 */
public interface ProxyMessageProducer {

	/**
	 * 消息发送
	 * @param proxyMessage
	 * @return
	 */
	ProxySendResult send(ProxyMessage proxyMessage);

	/**
	 * 异步发送
	 * @param proxyMessage
	 * @param callback
	 */
	void send(ProxyMessage proxyMessage, ProxySendCallback callback);

	/**
	 * 发送单向消息
	 * @param proxyMessage
	 */
	void sendOneway(ProxyMessage proxyMessage);

	/**
	 * 发送事务
	 * @param proxyMessage
	 * @param proxyLocalTransactionExecuter
	 * @param object
	 * @return
	 */
	ProxySendResult sendInTransaction(ProxyMessage proxyMessage, ProxyLocalTransactionExecuter proxyLocalTransactionExecuter,Object object);

}
