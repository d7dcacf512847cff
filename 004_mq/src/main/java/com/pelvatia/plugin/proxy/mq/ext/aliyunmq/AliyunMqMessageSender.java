/*
 * Publishes ProxyMessages for a single subject through Aliyun ONS, as synchronous, asynchronous,
 * one-way or transactional sends. Spring calls setApplicationContext first, which merges
 * Properties beans into mergedProps and fetches the CacheStore. startup then reads both, builds
 * only the ONS producers that typeTagsMapping calls for, and must run before any send. Each send
 * method goes through checkStatus, which rejects a wrong subject or a tag not listed for that
 * message type, then converts the message and hands it to the producer. Transactional sends write
 * the local transaction outcome into the CacheStore, which is also given to the
 * AliyunMqTransactionCheckerListener built in startup.
 */
package com.pelvatia.plugin.proxy.mq.ext.aliyunmq;

import com.aliyun.openservices.ons.api.Message;
import com.aliyun.openservices.ons.api.ONSFactory;
import com.aliyun.openservices.ons.api.OnExceptionContext;
import com.aliyun.openservices.ons.api.Producer;
import com.aliyun.openservices.ons.api.SendCallback;
import com.aliyun.openservices.ons.api.SendResult;
import com.aliyun.openservices.ons.api.transaction.LocalTransactionExecuter;
import com.aliyun.openservices.ons.api.transaction.TransactionProducer;
import com.aliyun.openservices.ons.api.transaction.TransactionStatus;
import com.pelvatia.plugin.proxy.mq.CacheStore;
import com.pelvatia.plugin.proxy.mq.ProxyExceptionContext;
import com.pelvatia.plugin.proxy.mq.ProxyMessage;
import com.pelvatia.plugin.proxy.mq.ProxyMessageType;
import com.pelvatia.plugin.proxy.mq.ProxySendResult;
import com.pelvatia.plugin.proxy.mq.callback.ProxyLocalTransactionExecuter;
import com.pelvatia.plugin.proxy.mq.callback.ProxySendCallback;
import com.pelvatia.plugin.proxy.mq.ext.ProxyMessageProducerEx;
import com.pelvatia.plugin.proxy.mq.internal.ProxyMessageConfig;
import com.pelvatia.plugin.proxy.mq.internal.ProxyMessageException;
import com.pelvatia.plugin.proxy.mq.status.ProxyTransactionStatus;

import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.util.CollectionUtils;

public class AliyunMqMessageSender implements ProxyMessageProducerEx,ApplicationContextAware {
    private final Logger logger;
    private boolean started;
    private Properties mergedProps;
    private Producer producer;
    private TransactionProducer transProductor;
    private ProxyMessageConfig messageConfig;
    private final String subject;
    /**
     * For each message type, the tags that may be sent with it, where "*" allows any tag; a type
     * with no key cannot be sent at all.
     */
    private final Map<ProxyMessageType,Set<String>> typeTagsMapping;
    private AliyunMqTransactionCheckerListener transactionCheckerListener;
    private CacheStore cacheStore;

    public AliyunMqMessageSender(ProxyMessageConfig messageConfig,Map<ProxyMessageType,Set<String>> typeTagsMapping) {
        this.logger=LoggerFactory.getLogger(getClass().getName());
        this.mergedProps=new Properties();
        this.logger.info("["+getClass().getName()+"] required properties[mq.producerId|mq.accessKey|mq.secretKey|mq.onsAddr|mq.sendMsgTimeoutMillis]");
        this.subject=messageConfig.getSubject();
        this.messageConfig=messageConfig;
        this.typeTagsMapping=typeTagsMapping;
    }

    public ProxySendResult send(ProxyMessage message) {
        // checkStatus runs outside the try, so its IllegalArgumentException or
        // IllegalStateException reaches the caller unwrapped, while producer failures become
        // ProxyMessageException.
        checkStatus(message,ProxyMessageType.SYNCHRONIZATION);
        try {
            SendResult sendResult=producer.send(getMessage(message));
            return getProxySendResult(sendResult);
        } catch (Exception e) {
            throw new ProxyMessageException("send subject["+message.getSubject()+"] tag["+message.getTag()+"] error",e);
        }
    }

    @Override
    public ProxySendResult sendInTransaction(final ProxyMessage proxyMessage, final ProxyLocalTransactionExecuter localTransactionExecuter, Object arg) {
        checkStatus(proxyMessage, ProxyMessageType.TRANSACTION);
        final Message message = getMessage(proxyMessage);
        // A one-element array lets the anonymous executer pass its result back to this method; the
        // value stays UNKNOW if the executer is never run.
        final ProxyTransactionStatus[] localStatus = {ProxyTransactionStatus.UNKNOW};
        try{
            final SendResult sendResult = transProductor.send(message, new LocalTransactionExecuter() {
                @Override
                public TransactionStatus execute(Message msg, Object arg) {
                    // A null status matches none of the branches and falls through to the final
                    // return, giving Unknow, which matches the UNKNOW written to localStatus.
                    ProxyTransactionStatus  transactionStatus = localTransactionExecuter.exec(proxyMessage, arg);
                    localStatus[0] = transactionStatus == null ? ProxyTransactionStatus.UNKNOW : transactionStatus;
                    if(transactionStatus==ProxyTransactionStatus.COMMIT){
                        return TransactionStatus.CommitTransaction;
                    }else if(transactionStatus==ProxyTransactionStatus.ROLLBACK){
                        return TransactionStatus.RollbackTransaction;
                    }else if(transactionStatus==ProxyTransactionStatus.UNKNOW){
                        return TransactionStatus.Unknow;
                    }
                    return TransactionStatus.Unknow;
                }
            },arg);
            ProxySendResult proxySendResult=getProxySendResult(sendResult);

            // The outcome is stored under the message ID, with 600 passed to set, on the
            // cacheStore that is also handed to the transaction checker listener. The executer's
            // status (UNKNOW when it gave none or threw) is written when send returns and
            // ROLLBACK when it throws.
            cacheStore.set(message.getMsgID(), localStatus[0].toString(),600);
            if(logger.isDebugEnabled()){
                logger.debug("send tran msg msgId={"+message.getMsgID()+"}  topic="+proxyMessage.getSubject()+" tag="+proxyMessage.getTag()+"  body={"+proxyMessage.getContent()+"}  SendResult={"+proxySendResult.getStatus()+"}");
            }
            return proxySendResult;
        }catch (Exception e){
            // The cache entry is written before wrapping, so if this cacheStore.set throws, its
            // exception replaces the original send failure.
            cacheStore.set(message.getMsgID(), ProxyTransactionStatus.ROLLBACK.toString(),600);
            throw new ProxyMessageException("send subject["+proxyMessage.getSubject()+"] tag["+proxyMessage.getTag()+"] error",e);
        }
    }
    /**
     * The status is always the constant "SEND_OK"; only the message ID comes from the ONS result.
     */
    private ProxySendResult getProxySendResult(SendResult sendResult) {
        ProxySendResult proxySendResult=new ProxySendResult();
        proxySendResult.setMsgId(sendResult.getMessageId());
        proxySendResult.setStatus("SEND_OK");
        return proxySendResult;
    }

    /**
     * Encodes the content as UTF-8, the same charset the consumer register uses to decode message
     * bodies.
     */
    private Message getMessage(ProxyMessage message){
        try {
            return new Message(message.getSubject(),message.getTag(),message.getContent().getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Convert rocketmq message error", e);
        }
    }
    /**
     * With a null callback, results are dropped and a failure thrown while submitting is rethrown
     * as ProxyMessageException; with a callback, that failure goes to onException and is not
     * thrown, so callers see each error on one path only.
     */
    public void send(ProxyMessage message, final ProxySendCallback sendCallback) {
        checkStatus(message,ProxyMessageType.ASYNCHRONOUS);
        try {
            producer.sendAsync(getMessage(message), new SendCallback() {
                @Override
                public void onSuccess(SendResult sendResult) {
                    if(sendCallback!=null){
                        sendCallback.onSuccess(getProxySendResult(sendResult));
                    }
                }

                @Override
                public void onException(OnExceptionContext context) {
                    if(sendCallback!=null){
                        sendCallback.onException(new ProxyExceptionContext(context.getException()));
                    }
                }
            });
        }catch (Throwable e){
            if(sendCallback==null){
                throw new ProxyMessageException("send subject["+message.getSubject()+"] tag["+message.getTag()+"] error",e);
            }else{
                sendCallback.onException(new ProxyExceptionContext(e));
            }
        }
    }
    /**
     * Example: with typeTagsMapping {ASYNCHRONOUS=[created]}, an async send tagged "paid" throws
     * IllegalStateException listing [created], and a synchronous send throws listing [] because
     * SYNCHRONIZATION has no key. startup creates producers from these same keys, so once startup
     * has run, passing this check means the needed producer field is set.
     */
    private void checkStatus(ProxyMessage message,ProxyMessageType proxyMessageType){
        if(!subject.equals(message.getSubject())){
            throw new IllegalArgumentException("Unsupported subject["+message.getSubject()+"]."+"Supported subject["+subject+"].");
        }
        Set<String> allowedTags=typeTagsMapping.get(proxyMessageType);
        if(allowedTags!=null&&(allowedTags.contains(message.getTag())||allowedTags.contains("*"))){
            return;
        }
        throw new IllegalStateException("Subject["+message.getSubject()+"]"+"unsupported tag["+message.getTag()+"]."+"Supported tags "+(allowedTags==null?"[]":allowedTags)+" for messageType["+proxyMessageType+"].");
    }
    /**
     * Gives no result and no callback; only an exception thrown while handing the message to the
     * producer reaches the caller.
     */
    public void sendOneway(ProxyMessage message) {
        checkStatus(message,ProxyMessageType.ONEWAY);
        try {
            producer.sendOneway(getMessage(message));
        } catch (Throwable e) {
            throw new ProxyMessageException("send subject["+message.getSubject()+"] tag["+message.getTag()+"] error",e);
        }
    }


    /**
     * Must follow setApplicationContext, since it reads mergedProps and passes cacheStore to the
     * checker listener. No started flag guards it, so each call creates new producers and stores
     * them in the fields.
     */
    public void startup() {
        Properties config = new Properties();
        Properties producerProps = messageConfig.getProperties();
        // Each key takes the producer's own property first and mergedProps second; a key absent
        // from both makes Properties.put throw NullPointerException before any producer is
        // created.
        config.put("ProducerId",producerProps.getProperty("mq.producerId", mergedProps.getProperty("mq.producerId")));
        config.put("AccessKey",producerProps.getProperty("mq.accessKey", mergedProps.getProperty("mq.accessKey")));
        config.put("SecretKey",producerProps.getProperty("mq.secretKey", mergedProps.getProperty("mq.secretKey")));
        config.put("SendMsgTimeoutMillis",producerProps.getProperty("mq.sendMsgTimeoutMillis", mergedProps.getProperty("mq.sendMsgTimeoutMillis")));
        config.put("ONSAddr",producerProps.getProperty("mq.onsAddr", mergedProps.getProperty("mq.onsAddr")));

        if(typeTagsMapping.containsKey(ProxyMessageType.TRANSACTION)){
            transactionCheckerListener = new AliyunMqTransactionCheckerListener();
            transactionCheckerListener.setCacheStore(cacheStore);
            transProductor = ONSFactory.createTransactionProducer(config,transactionCheckerListener);
        }else{
            transProductor=null;
        }
        // The chain of checks sets the flag when any of SYNCHRONIZATION, ASYNCHRONOUS, ONEWAY or
        // ORDERED is mapped, and one shared Producer serves all of them.
        boolean createCommonProductor=false;
        if(typeTagsMapping.containsKey(ProxyMessageType.SYNCHRONIZATION)){
            createCommonProductor=true;
        }
        if(!createCommonProductor){
            if(typeTagsMapping.containsKey(ProxyMessageType.ASYNCHRONOUS)){
                createCommonProductor=true;
            }
        }
        if(!createCommonProductor){
            if(typeTagsMapping.containsKey(ProxyMessageType.ONEWAY)){
                createCommonProductor=true;
            }
        }
        if(!createCommonProductor){
            if(typeTagsMapping.containsKey(ProxyMessageType.ORDERED)){
                createCommonProductor=true;
            }
        }
        if(createCommonProductor){
            producer = ONSFactory.createProducer(config);
        }else{
            producer = null;
        }
        // Producers are started only after both have been created, so a failure while creating
        // either one leaves nothing started.
        if(producer!=null){
            producer.start();
        }
        if(transProductor!=null){
            transProductor.start();
        }
    }

    /**
     * The null checks cover message types that were never mapped and a shutdown called before
     * startup.
     */
    public void shutdown() {
        if(producer!=null){
            producer.shutdown();
        }
        if(transProductor!=null){
            transProductor.shutdown();
        }
    }

    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        Map<String, Properties> propsMapping=applicationContext.getBeansOfType(Properties.class);
        if(propsMapping!=null){
            for(Properties props:propsMapping.values()){
                CollectionUtils.mergePropertiesIntoMap(props,mergedProps);
            }
        }
        // A lookup by type needs exactly one CacheStore bean in the context, otherwise Spring
        // throws; both sendInTransaction and the checker listener use this store.
        cacheStore= applicationContext.getBean(CacheStore.class);
    }

}
