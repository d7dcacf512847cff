/*
 * Unchecked exception that pairs an error message with its underlying cause.
 */
package com.pelvatia.plugin.proxy.mq.internal;

/**
 * 代理消息异常定义
 */
public class ProxyMessageException extends RuntimeException {

    public ProxyMessageException(String errorMessage, Throwable e){
        super(errorMessage, e);
    }
}
