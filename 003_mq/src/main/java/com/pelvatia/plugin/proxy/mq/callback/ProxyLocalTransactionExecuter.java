/*
 * Local transaction step for a half-transaction send: exec receives the message and an extra
 * parameter, and returns COMMIT, ROLLBACK or UNKNOW.
 */
package com.pelvatia.plugin.proxy.mq.callback;

import com.pelvatia.plugin.proxy.mq.ProxyMessage;
import com.pelvatia.plugin.proxy.mq.status.ProxyTransactionStatus;

/**
 * 本地事务执行器 【半事务】
 * 执行本地事务状态：1.成功，返回commit提交事务；2.失败返回rollback回滚事务
 */
public interface ProxyLocalTransactionExecuter {

    ProxyTransactionStatus exec(ProxyMessage proxyMessage, Object param);

}
