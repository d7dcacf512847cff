/*
 * Serializable holder that hands a send failure to ProxySendCallback.onException; the throwable is
 * fixed at construction.
 */
package com.pelvatia.plugin.proxy.mq;

import java.io.Serializable;

/**
 * 代理异常信息定义
 */
public class ProxyExceptionContext implements Serializable {

    private final Throwable error;

    public ProxyExceptionContext(Throwable t) {
        this.error = t;
    }

    public Throwable getError() {
        return error;
    }
}
