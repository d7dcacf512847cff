/*
 * Subscribes local consumer wrappers to Aliyun ONS topics and turns each delivered ONS message
 * into a ProxyMessage for them. Spring first calls setApplicationContext, which merges every
 * Properties bean into mergedProps. register then builds one unstarted ONS Consumer per subject
 * from each consumer's own properties, falling back to mergedProps, and stores it in
 * consumerMapping. startup starts and shutdown stops every stored consumer, and the started flag
 * turns repeat calls into no-ops. On delivery, AliyunMessageListener converts the message, and the
 * boolean from MQUtils.dispatch chooses between commit and later redelivery.
 */
package com.pelvatia.plugin.proxy.mq.ext.aliyunmq;

import com.aliyun.openservices.ons.api.Action;
import com.aliyun.openservices.ons.api.ConsumeContext;
import com.aliyun.openservices.ons.api.Consumer;
import com.aliyun.openservices.ons.api.Message;
import com.aliyun.openservices.ons.api.MessageListener;
import com.aliyun.openservices.ons.api.ONSFactory;
import com.pelvatia.plugin.proxy.mq.ProxyMessage;
import com.pelvatia.plugin.proxy.mq.ProxyMessageType;
import com.pelvatia.plugin.proxy.mq.impl.ConsumerRegisterInfo;
import com.pelvatia.plugin.proxy.mq.impl.IProxyMessageConsumerWrapper;
import com.pelvatia.plugin.proxy.mq.impl.MQRegister;
import com.pelvatia.plugin.proxy.mq.impl.MQUtils;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.util.CollectionUtils;

public class AliyunMQMessageConsumerRegister implements MQRegister,ApplicationContextAware {
    private final Logger logger;
    /**
     * Keyed by subject plus listener class, so each subject gets at most one ONS consumer per
     * listener class.
     */
    private Map<String, Consumer> consumerMapping;
    private boolean started;
    /**
     * Every message type maps to AliyunMessageListener, and register relies on this when it groups
     * message types by listener class.
     */
    private Map<ProxyMessageType,Class<? extends MessageListener>> typeMapping;
    /**
     * Fallback settings taken from Spring Properties beans; register is the only reader, so
     * setApplicationContext must run before register for the fallbacks to apply.
     */
    private Properties mergedProps=new Properties();

    public AliyunMQMessageConsumerRegister() {
        this.logger=LoggerFactory.getLogger(getClass().getName());
        this.consumerMapping=new HashMap<String, Consumer>();
        this.typeMapping=new HashMap<ProxyMessageType, Class<? extends MessageListener>>();
        this.logger.info("["+getClass().getName()+"] required properties[mq.consumerId|mq.accessKey|mq.secretKey|mq.onsAddr]");
        typeMapping.put(ProxyMessageType.SYNCHRONIZATION,AliyunMessageListener.class);
        typeMapping.put(ProxyMessageType.ASYNCHRONOUS,AliyunMessageListener.class);
        typeMapping.put(ProxyMessageType.ONEWAY,AliyunMessageListener.class);
        typeMapping.put(ProxyMessageType.ORDERED,AliyunMessageListener.class);
        typeMapping.put(ProxyMessageType.TRANSACTION,AliyunMessageListener.class);
    }
    /**
     * Hands each received message to every local consumer wrapper of its subject and tag. All instances compare equal and
     * share one hash code, because both come from the constant toString.
     */
    static class AliyunMessageListener implements MessageListener{
        private final Set<IProxyMessageConsumerWrapper> localConsumers;

        AliyunMessageListener(Set<IProxyMessageConsumerWrapper> localConsumers){
            this.localConsumers=localConsumers;
        }

        /**
         * The message is committed only after every local consumer returns, and none of them asked
         * for RECONSUME_LATER. If onMessage throws, consume never reaches the return, and later
         * consumers in the set are not called.
         */
        public Action consume(Message message, ConsumeContext consumeContext) {
            return processMessage(message,localConsumers)?Action.CommitMessage:Action.ReconsumeLater;
        }
        public String toString() {
            return "AliyunMessageListener";
        }

        public int hashCode() {
            return toString().hashCode();
        }

        public boolean equals(Object obj) {
            return obj!=null&&obj.getClass()==getClass()&&toString().equals(obj.toString());
        }
    }
    /**
     * Consumers created here are not started, and one registered after startup stays stopped until
     * shutdown and a new startup run.
     */
    public void register(ConsumerRegisterInfo consumerInfo) {
        String subject=consumerInfo.getSubject();
        ProxyMessageType[] messageTypes=consumerInfo.getMessageTypes();
        Set<Class<? extends MessageListener>> processorClassSet=new HashSet<Class<? extends MessageListener>>();
        // Because every type maps to the same class, only the first element of messageTypes gets
        // past the processorClassSet check, and later elements hit the continue.
        for(ProxyMessageType messageType:messageTypes){
            Class<? extends MessageListener> messageListenerClass=typeMapping.get(messageType);
            if(processorClassSet.contains(messageListenerClass)){//已经有相同类型Processor订阅，跳过
                continue;
            }
            processorClassSet.add(messageListenerClass);
            // For subject "order" the key is "order[class
            // com.pelvatia.plugin.proxy.mq.ext.aliyunmq.AliyunMQMessageConsumerRegister$AliyunMessageListener]",
            // built from the Class toString.
            String consumerMappingKey=subject+"["+messageListenerClass+"]";
            // A second register for the same subject throws IllegalStateException rather than
            // replacing the stored consumer.
            if(consumerMapping.containsKey(consumerMappingKey)){
                throw new IllegalStateException("Consumer["+consumerInfo.getSubject()+"] messageTypes["+consumerInfo.getMessageTypes()+"] exists");
            }
            Properties config = new Properties();
            Properties consumerProps = consumerInfo.getProperties();
            // Each setting comes from the consumer's own properties first and from mergedProps
            // second; if both lack it, the null value makes Properties.put throw
            // NullPointerException.
            config.put("ConsumerId",consumerProps.getProperty("mq.consumerId", mergedProps.getProperty("mq.consumerId")));
            config.put("AccessKey",consumerProps.getProperty("mq.accessKey", mergedProps.getProperty("mq.accessKey")));
            config.put("SecretKey",consumerProps.getProperty("mq.secretKey", mergedProps.getProperty("mq.secretKey")));
            config.put("ONSAddr",consumerProps.getProperty("mq.onsAddr", mergedProps.getProperty("mq.onsAddr")));
            //目前统一Async模式
            if(!supportConcurrently(messageType)){
                // ORDERED is the only type rejected here, so a consumer whose first message type
                // is ORDERED fails after its config is built but before any ONS consumer exists.
                throw new UnsupportedOperationException("Unsuppoorted messageType["+messageType+"] for subject["+consumerInfo.getSubject()+"]");
            }
            if(!messageListenerClass.equals(AliyunMessageListener.class)){
                throw new UnsupportedOperationException("Unsuppoorted messageListener["+messageListenerClass+"] messageType["+messageType+"] for subject["+consumerInfo.getSubject()+"]");
            }
            // The subscription expression is the tags joined by MQUtils.tags2Line, and the
            // consumer is stored only after subscribe returns without error.
            Consumer consumer = ONSFactory.createConsumer(config);
            consumer.subscribe(subject,MQUtils.tags2Line(consumerInfo.getTags()),new AliyunMessageListener(consumerInfo.getConsumerWrappers()));
            consumerMapping.put(consumerMappingKey,consumer);
        }
    }
    private static boolean processMessage(Message aliyunMessage,Set<IProxyMessageConsumerWrapper> localConsumers){
        return MQUtils.dispatch(getMessage(aliyunMessage),localConsumers);
    }
    private boolean supportConcurrently(ProxyMessageType messageType) {
        return messageType==ProxyMessageType.ASYNCHRONOUS||messageType==ProxyMessageType.SYNCHRONIZATION||messageType==ProxyMessageType.ONEWAY||messageType==ProxyMessageType.TRANSACTION;
    }

    /**
     * Decodes the body as UTF-8 and carries over topic, tag and message ID; an
     * UnsupportedEncodingException is rethrown as IllegalArgumentException, which escapes consume.
     */
    private static ProxyMessage getMessage(Message aliyunMessage) {
        try {
            ProxyMessage message=new ProxyMessage(aliyunMessage.getTopic(),aliyunMessage.getTag(),new String(aliyunMessage.getBody(),"UTF-8"));
            message.setMessageId(aliyunMessage.getMsgID());
            return message;
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException("aliyumMessage 2 ProxyMessage Error",e);
        }
    }
    public boolean support(String strategy) {
        return strategySupported(strategy);
    }
    /**
     * Exact, case-sensitive match on "AliyunMQ"; a null strategy returns false.
     */
    public static boolean strategySupported(String strategy){
        return "AliyunMQ".equals(strategy);
    }

    public void startup() {
        if(started){
            return;
        }
        // Starts consumers in HashMap iteration order; if one start throws, started stays false
        // and a later startup call runs the loop over every consumer again.
        for(Consumer mqPushConsumer:consumerMapping.values()){
            mqPushConsumer.start();
        }
        started=true;
    }

    public void shutdown() {
        if(!started){
            return;
        }
        for(Consumer mqPushConsumer:consumerMapping.values()){
            mqPushConsumer.shutdown();
        }
        started=false;
    }

    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        // Properties beans are merged in the map's order, so a key present in several beans keeps
        // the value of the last one merged.
        Map<String, Properties> propsMapping=applicationContext.getBeansOfType(Properties.class);
        if(propsMapping!=null){
            for(Properties props:propsMapping.values()){
                CollectionUtils.mergePropertiesIntoMap(props,mergedProps);
            }
        }
    }
}
