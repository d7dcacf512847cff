/*
 * Serializable message value with subject, tag and text content set through the three-argument
 * constructor, plus a message id that is only assigned afterwards through its setter.
 */
package com.pelvatia.plugin.proxy.mq;

import java.io.Serializable;

/**
 * 代理消息定义
 */
public class ProxyMessage implements Serializable {

    /**
     * Only field with a setter, so it stays null until setMessageId is called, even on a message
     * built with the three-argument constructor.
     */
    private String messageId;
    private String subject;
    private String tag;
    private String content;

    /**
     * Leaves every field null; nothing in this class can set subject, tag or content afterwards.
     */
    public ProxyMessage(){}

    public ProxyMessage(String subject, String tag, String content){
        this.subject=subject;
        this.tag=tag;
        this.content=content;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getSubject() {
        return subject;
    }

    public String getTag() {
        return tag;
    }

    public String getContent() {
        return content;
    }

    public String getMessageId() {
        return messageId;
    }

    /**
     * Prints all four fields with content in full; a null field appears as the text null.
     */
    @Override
    public String toString() {
        return "ProxyMessage{" +
                "messageId='" + messageId + '\'' +
                ", subject='" + subject + '\'' +
                ", tag='" + tag + '\'' +
                ", content='" + content + '\'' +
                '}';
    }
}
