/*
 * Turns each consumer registration into RocketMQ push consumers and feeds the messages they
 * receive to the registered wrappers. register maps every requested message type to one of two
 * listener classes. It builds one DefaultMQPushConsumer per distinct class and subject, subscribes
 * it from the first offset and stores it in consumerMapping. Each listener converts a batch of
 * MessageExt into ProxyMessage objects, hands them to MQUtils.dispatch and reports success or a
 * retry status to the broker. startup and shutdown start and stop every stored consumer together,
 * and setApplicationContext collects Properties beans that supply the fallback name server
 * address.
 */
package com.pelvatia.plugin.proxy.mq.ext.rocketmq;

import com.pelvatia.plugin.proxy.mq.ProxyMessage;
import com.pelvatia.plugin.proxy.mq.ProxyMessageType;
import com.pelvatia.plugin.proxy.mq.impl.ConsumerRegisterInfo;
import com.pelvatia.plugin.proxy.mq.impl.IProxyMessageConsumerWrapper;
import com.pelvatia.plugin.proxy.mq.impl.MQRegister;
import com.pelvatia.plugin.proxy.mq.impl.MQUtils;

import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.client.consumer.MQPushConsumer;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyContext;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import org.apache.rocketmq.client.consumer.listener.ConsumeOrderlyContext;
import org.apache.rocketmq.client.consumer.listener.ConsumeOrderlyStatus;
import org.apache.rocketmq.client.consumer.listener.MessageListener;
import org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import org.apache.rocketmq.client.consumer.listener.MessageListenerOrderly;
import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.common.consumer.ConsumeFromWhere;
import org.apache.rocketmq.common.message.MessageExt;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.util.CollectionUtils;

public class RocketMQMessageConsumerRegister implements MQRegister, ApplicationContextAware {
    /**
     * 注册的Rocket的Consumer名称定义 = subject_Consumer-{MessageListener类名}
     */
    private Map<String, MQPushConsumer> consumerMapping = new HashMap<String, MQPushConsumer>();
    /**
     * Guards startup and shutdown, but register never reads it. Consumers registered after startup
     * are therefore not started by a second startup call, which returns at once, so all
     * registrations have to come first.
     */
    private boolean started;
    /**
     * 消息类型和实际的实现的映射关系
     */
    private Map<ProxyMessageType, Class<? extends MessageListener>> typeMapping;
    /**
     * Filled from every Properties bean by setApplicationContext. register reads only
     * mq.rocket.namesrvaddr from it, and only when the registration's own properties lack that
     * key.
     */
    private Properties mergedProps = new Properties();

    /**
     * The three concurrent types share one listener class, and ORDERED and TRANSACTION share the
     * other, so one subject gets at most two consumers. For example, [SYNCHRONIZATION, ONEWAY,
     * ORDERED] yields one concurrent and one orderly consumer.
     */
    public RocketMQMessageConsumerRegister() {
        typeMapping = new HashMap<ProxyMessageType, Class<? extends MessageListener>>();
        typeMapping.put(ProxyMessageType.SYNCHRONIZATION, ProxyConcurrentlyMessageListener.class);
        typeMapping.put(ProxyMessageType.ASYNCHRONOUS, ProxyConcurrentlyMessageListener.class);
        typeMapping.put(ProxyMessageType.ONEWAY, ProxyConcurrentlyMessageListener.class);
        typeMapping.put(ProxyMessageType.ORDERED, ProxyOrderlyMessageListener.class);
        typeMapping.put(ProxyMessageType.TRANSACTION, ProxyOrderlyMessageListener.class);
    }

    /**
     * Listener for the three concurrent types. It keeps the wrapper set it is given rather than a
     * copy, and shares processMessage with the orderly listener.
     */
    static class ProxyConcurrentlyMessageListener implements MessageListenerConcurrently {
        private final Set<IProxyMessageConsumerWrapper> localConsumers;

        ProxyConcurrentlyMessageListener(Set<IProxyMessageConsumerWrapper> localConsumers) {
            this.localConsumers = localConsumers;
        }

        @Override
        public ConsumeConcurrentlyStatus consumeMessage(List<MessageExt> messageExts,
                ConsumeConcurrentlyContext consumeConcurrentlyContext) {
            // Success is reported only if every matching wrapper returns without throwing and none
            // asks for RECONSUME_LATER. An exception from onMessage leaves consumeMessage without
            // a status.
            return processMessage(messageExts, localConsumers) ? ConsumeConcurrentlyStatus.CONSUME_SUCCESS
                    : ConsumeConcurrentlyStatus.RECONSUME_LATER;
        }

        @Override
        public String toString() {
            return "ProxyConcurrently";
        }

        @Override
        public int hashCode() {
            return this.toString().hashCode();
        }

        /**
         * Equality depends only on the class, since toString is a constant: any two instances
         * compare equal and hash alike, whatever wrapper set each holds.
         */
        @Override
        public boolean equals(Object obj) {
            return (null != obj && obj.getClass() == this.getClass())
                    && this.toString().equals(obj.toString());
        }
    }

    /**
     * Listener for ORDERED and TRANSACTION. A failed batch returns SUSPEND_CURRENT_QUEUE_A_MOMENT,
     * which makes RocketMQ pause that queue and retry the batch, so later messages in the queue
     * wait instead of overtaking it.
     */
    static class ProxyOrderlyMessageListener implements MessageListenerOrderly {
        private final Set<IProxyMessageConsumerWrapper> localConsumers;

        ProxyOrderlyMessageListener(Set<IProxyMessageConsumerWrapper> localConsumers) {
            this.localConsumers = localConsumers;
        }

        @Override
        public ConsumeOrderlyStatus consumeMessage(List<MessageExt> messageExts,
                ConsumeOrderlyContext consumeOrderlyContext) {
            return processMessage(messageExts, localConsumers) ? ConsumeOrderlyStatus.SUCCESS
                    : ConsumeOrderlyStatus.SUSPEND_CURRENT_QUEUE_A_MOMENT;
        }

        @Override
        public String toString() {
            return "ProxyOrderly";
        }

        @Override
        public int hashCode() {
            return this.toString().hashCode();
        }

        /**
         * Same class-only equality as the concurrent listener: every instance equals every other.
         */
        @Override
        public boolean equals(Object obj) {
            return (null != obj && obj.getClass() == this.getClass())
                    && this.toString().equals(obj.toString());
        }
    }

    /**
     * Reads the subject, message types, tags, properties and consumer wrappers of consumerInfo,
     * and never starts the consumers it creates. A later call for the same subject throws once one
     * of its types maps to a listener class that subject already has, e.g. ORDERED after an
     * earlier TRANSACTION registration.
     */
    @Override
    public void register(ConsumerRegisterInfo consumerInfo) {
        String subject = consumerInfo.getSubject();
        ProxyMessageType[] messageTypes = consumerInfo.getMessageTypes();
        Class<? extends MessageListener> messageListenerClass;
        // Listener classes already handled within this one call. The consumerMapping check below
        // is what catches the same class across separate calls.
        Set<Class<? extends MessageListener>> processorClassSet = new HashSet<Class<? extends MessageListener>>();
        String consumerMappingKey;
        // Types are handled in array order, and the first type that maps to a listener class
        // decides that consumer. For example, [TRANSACTION, ORDERED] and [ORDERED, TRANSACTION]
        // both build one orderly consumer.
        for (ProxyMessageType messageType : messageTypes) {
            //获取MessageType的实现
            messageListenerClass = typeMapping.get(messageType);
            //避免重复注册，如transaction和orderly
            if (processorClassSet.contains(messageListenerClass)) {
                continue;
            } else {
                processorClassSet.add(messageListenerClass);
            }
            //组装Key，判断是否已经注册，如果已经注册抛出IllegalStateException
            consumerMappingKey = subject + "[" + messageListenerClass + "]";
            if (consumerMapping.containsKey(consumerMappingKey)) {
                throw new IllegalStateException("Consumer[" + consumerInfo.getSubject()
                        + "] messageTypes[" + consumerInfo.getMessageTypes() + "] exists");
            }
            //创建Consumer
            DefaultMQPushConsumer consumer = new DefaultMQPushConsumer(subject + "_Consumer-"
                    + messageListenerClass.getSimpleName());
            // The group name is subject + "_Consumer-" + the listener's simple class name, e.g.
            // order_Consumer-ProxyOrderlyMessageListener. The address comes from the
            // registration's properties first, then from mergedProps; with neither, null is
            // passed.
            consumer.setNamesrvAddr(consumerInfo.getProperties().getProperty("mq.rocket.namesrvaddr", mergedProps.getProperty("mq.rocket.namesrvaddr")));
            // Only ASYNCHRONOUS, SYNCHRONIZATION, ONEWAY, TRANSACTION and ORDERED get through. Any
            // other type makes register throw. Consumers already put in the map by earlier
            // iterations stay there.
            if (supportConcurrently(messageType)) {
                try {
                    // CONSUME_FROM_FIRST_OFFSET only applies when the group has no stored offset
                    // on the broker; a group that already consumed resumes from its own progress.
                    consumer.setConsumeFromWhere(ConsumeFromWhere.CONSUME_FROM_FIRST_OFFSET);
                    // MQUtils.tags2Line joins the tags into the subscription expression. On a
                    // subscribe failure this consumer is dropped, since it never reaches
                    // consumerMapping.
                    consumer.subscribe(subject, MQUtils.tags2Line(consumerInfo.getTags()));
                } catch (MQClientException e) {
                    throw new IllegalStateException("Consumer[" + consumerInfo.getSubject() + ":" + messageType
                            + "] subscribe error", e);
                }
            } else {
                throw new UnsupportedOperationException("Unsuppoorted messageType[" + messageType
                        + "] for subject[" + consumerInfo.getSubject() + "]");
            }

            // Both listener kinds receive the same wrapper set from consumerInfo, so an orderly
            // and a concurrent consumer of one subject dispatch to the same wrappers.
            if (messageListenerClass.equals(ProxyConcurrentlyMessageListener.class)) {
                consumer.registerMessageListener(new ProxyConcurrentlyMessageListener(consumerInfo.getConsumerWrappers()));
            } else if (messageListenerClass.equals(ProxyOrderlyMessageListener.class)) {
                consumer.registerMessageListener(new ProxyOrderlyMessageListener(consumerInfo.getConsumerWrappers()));
            } else {
                throw new UnsupportedOperationException("Unsuppoorted messageListener["
                        + messageListenerClass + "] messageType[" + messageType + "] for subject["
                        + consumerInfo.getSubject() + "]");
            }
            // Stored only after subscribe and listener setup both succeeded.
            consumerMapping.put(consumerMappingKey, consumer);
        }
    }

    /**
     * Process Message
     * @param messageExts
     * @param localConsumers
     */
    private static boolean processMessage(List<MessageExt> messageExts,
            Set<IProxyMessageConsumerWrapper> localConsumers) {
        ProxyMessage message;
        // Starts true, so an empty batch counts as consumed. A failing message does not stop the
        // loop, and the single result covers the whole batch: with three messages where only the
        // second fails, all three later messages are still dispatched, but the batch as a whole
        // gets false.
        boolean consumed = true;
        // Each message goes to the wrappers of its subject and tag, see MQUtils.dispatch.
        for (MessageExt messageExt : messageExts) {
            //messageExt转成ProxyMessage
            message = getMessage(messageExt);
            if (!MQUtils.dispatch(message, localConsumers)) {
                consumed = false;
            }
        }
        return consumed;
    }

    //判断是处理并发消息还是顺序处理
    private boolean supportConcurrently(ProxyMessageType messageType) {
        // True for exactly the five types listed, orderly ones included. register uses it only as
        // a gate; typeMapping decides concurrent versus orderly.
        if (messageType == ProxyMessageType.ASYNCHRONOUS
                || messageType == ProxyMessageType.SYNCHRONIZATION
                || messageType == ProxyMessageType.ONEWAY
                || messageType == ProxyMessageType.TRANSACTION
                || messageType == ProxyMessageType.ORDERED) {
            return true;
        }
        return false;
    }

    /**
     * RocketMQ消息转换成ProxyMessage
     * @param messageExt
     * @return
     */
    private static ProxyMessage getMessage(MessageExt messageExt) {
        ProxyMessage message;
        try {
            // The body is decoded as UTF-8 and the RocketMQ msgId becomes the message id. UTF-8 is
            // always present in Java, so the catch only turns a checked exception into an
            // unchecked one.
            message = new ProxyMessage(messageExt.getTopic(), messageExt.getTags(),
                    new String(messageExt.getBody(), "UTF-8"));
            message.setMessageId(messageExt.getMsgId());
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException("MessageExt 2 ProxyMessage Error", e);
        }
        return message;
    }

    @Override
    public boolean support(String strategy) {
        return strategySupported(strategy);
    }

    /**
     * RocketMQ
     * @param strategy
     * @return
     */
    public static boolean strategySupported(String strategy) {
        // Exact, case-sensitive match: "RocketMQ" passes, "rocketmq" does not.
        return "RocketMQ".equals(strategy);
    }

    @Override
    public void startup() {
        if (started) {
            return;
        }
        // consumerMapping is a HashMap, so consumers start in no fixed order.
        Collection<MQPushConsumer> pushConsumers = consumerMapping.values();
        for (MQPushConsumer mqPushConsumer : pushConsumers) {
            try {
                mqPushConsumer.start();
            } catch (MQClientException e) {
                // started stays false, so shutdown would skip them: the ones already started stop here.
                for (MQPushConsumer startedConsumer : pushConsumers) {
                    startedConsumer.shutdown();
                }
                throw new IllegalStateException("Start MQConsumer error", e);
            }
        }
        // Reached only when the loop finishes without an exception.
        started = true;
    }

    @Override
    public void shutdown() {
        if (!started) {
            return;
        }
        Collection<MQPushConsumer> pushConsumers = consumerMapping.values();
        for (MQPushConsumer mqPushConsumer : pushConsumers) {
            mqPushConsumer.shutdown();
        }
        // Cleared so the startup loop can run again; the stored consumers are kept in the map, not
        // removed.
        started = false;
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext)
            throws BeansException {
        // Every Properties bean is merged into mergedProps. For a key that several beans share,
        // the bean iterated last wins, because mergePropertiesIntoMap overwrites existing entries.
        Map<String, Properties> propsMapping = applicationContext
                .getBeansOfType(Properties.class);
        if (propsMapping != null) {
            for (Properties props : propsMapping.values()) {
                CollectionUtils.mergePropertiesIntoMap(props, mergedProps);
            }
        }
    }
}
