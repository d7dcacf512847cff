/*
 * Result of an asynchronous send: onSuccess receives the send result, and onException receives the
 * failure wrapped in ProxyExceptionContext.
 */
package com.pelvatia.plugin.proxy.mq.callback;

import com.pelvatia.plugin.proxy.mq.ProxyExceptionContext;
import com.pelvatia.plugin.proxy.mq.ProxySendResult;

/**
 * 消息发送回调
 */
public interface ProxySendCallback {

    void onSuccess(ProxySendResult sendResult);

    void onException(ProxyExceptionContext e);


}
