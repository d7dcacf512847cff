/*
 * Prints each message it is handed, appends its content to received and always answers
 * CONSUME_SUCCESS. A message delivered twice therefore appears twice in received. Subject, tags
 * and message types come only through the setters and are used as given.
 */
package com.pelvatia.plugin.example;

import com.pelvatia.plugin.proxy.mq.ProxyMessage;
import com.pelvatia.plugin.proxy.mq.ProxyMessageConsumer;
import com.pelvatia.plugin.proxy.mq.ProxyMessageType;
import com.pelvatia.plugin.proxy.mq.status.ProxyConsumerStatus;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A consumer that prints and keeps the content of what it receives; its settings also serve as a
 * producer's ProxyMessageConfig.
 */
public class PrintingConsumer implements ProxyMessageConsumer {
    private String subject;
    private String[] tags;
    private ProxyMessageType[] messageTypes;
    private String strategy;
    private Properties properties = new Properties();
    /**
     * A copy-on-write list lets a polling reader iterate while deliveries append, each iteration
     * seeing a snapshot.
     */
    private final List<String> received = new CopyOnWriteArrayList<String>();

    public ProxyConsumerStatus onMessage(ProxyMessage proxyMessage) {
        System.out.println("received by " + subject + Arrays.toString(tags) + ": " + proxyMessage);
        // Only the content is kept, so tests match by content string.
        received.add(proxyMessage.getContent());
        return ProxyConsumerStatus.CONSUME_SUCCESS;
    }

    public List<String> getReceived() {
        // The live list is returned, not a copy, so callers see later deliveries.
        return received;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String[] getTags() {
        return tags;
    }

    public void setTags(String[] tags) {
        this.tags = tags;
    }

    public ProxyMessageType[] supportMessageTypes() {
        // null when setMessageTypes was never called.
        return messageTypes;
    }

    public void setMessageTypes(ProxyMessageType[] messageTypes) {
        this.messageTypes = messageTypes;
    }

    public String getStrategy() {
        return strategy;
    }

    public Properties getProperties() {
        return properties;
    }
}
