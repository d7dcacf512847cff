/*
 * Serializable holder of a sent message's id and a status string; both fields are plain settable
 * values that start as null.
 */
package com.pelvatia.plugin.proxy.mq;

import java.io.Serializable;

/**
 * 消息发送结果
 */
public class ProxySendResult implements Serializable {

    private String msgId;
    private String status;

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
