/*
 * Sends proxy messages of one subject through RocketMQ producers built from a map of message type
 * to allowed tags. startup creates a plain DefaultMQProducer when SYNCHRONIZATION, ASYNCHRONOUS,
 * ONEWAY or ORDERED is configured, and a TransactionMQProducer with a check listener when
 * TRANSACTION is. Each send method first checks the message's subject and tag against that map,
 * then converts it into a UTF-8 RocketMQ Message. Transactional sends record the local transaction
 * status per message id in a CacheStore shared with the check listener. setApplicationContext
 * supplies that CacheStore and the fallback name server address, so it must run before startup.
 */
package com.pelvatia.plugin.proxy.mq.ext.rocketmq;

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

import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.client.producer.LocalTransactionExecuter;
import org.apache.rocketmq.client.producer.LocalTransactionState;
import org.apache.rocketmq.client.producer.SendCallback;
import org.apache.rocketmq.client.producer.SendResult;
import org.apache.rocketmq.client.producer.TransactionMQProducer;
import org.apache.rocketmq.common.message.Message;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.util.CollectionUtils;

public class RocketMqMessageSender implements ProxyMessageProducerEx, ApplicationContextAware {
	private final Logger logger = LoggerFactory.getLogger(this.getClass().getName());
	/**
	 * 普通Status下的消息发送器
	 */
	private DefaultMQProducer producer;
	/**
	 * 事务消息Status下的消息发送器
	 */
	private TransactionMQProducer transProductor;
	/**
	 * Every message must carry exactly this subject; checkStatus compares it with equals.
	 */
	private final String subject;
	/**
	 * Tags allowed per message type. Whether a type is present as a key decides which producers
	 * startup builds, and "*" in a set allows any tag.
	 */
	private final Map<ProxyMessageType, Set<String>> typeTagsMapping;
	private RocketMqTransactionCheckListener transactionCheckerListener;
	/**
	 * Assigned in setApplicationContext and handed to the check listener in startup;
	 * sendInTransaction writes to it.
	 */
	private CacheStore cacheStore;
	private Properties mergedProps = new Properties();
	private final ProxyMessageConfig messageConfig;
	
	public RocketMqMessageSender(ProxyMessageConfig messageConfig, Map<ProxyMessageType, Set<String>> typeTagsMapping) {
		this.subject = messageConfig.getSubject();
		this.messageConfig = messageConfig;
		this.typeTagsMapping = typeTagsMapping;
	}

	@Override
	public ProxySendResult send(ProxyMessage message) {
	    // checkStatus sits outside the try, so its IllegalArgumentException or
	    // IllegalStateException reaches the caller unwrapped. Passing it means SYNCHRONIZATION is
	    // a key of typeTagsMapping, so startup has built producer.
	    checkStatus(message, ProxyMessageType.SYNCHRONIZATION);
		try {
		    SendResult sendResult = this.producer.send(getMessage(message));
		    return getProxySendResult(sendResult);
        } catch (Exception e) {
            throw new ProxyMessageException("send subject[" + message.getSubject() + "] tag[" + message.getTag() + "] error", e);
        }
	}

	@Override
	public ProxySendResult sendInTransaction(final ProxyMessage proxyMessage, final ProxyLocalTransactionExecuter localTransactionExecuter, final Object arg) {
	    checkStatus(proxyMessage, ProxyMessageType.TRANSACTION);
		// Converted before the try, so a failure here is not wrapped in ProxyMessageException.
		Message message = getMessage(proxyMessage);
		// The one-element array lets the anonymous executer hand its status back out, since a
		// captured local must be effectively final. It starts as UNKNOW so a status exists even if
		// the executer never sets it.
		final ProxyTransactionStatus[] localStatus = {ProxyTransactionStatus.UNKNOW};
        try {
            SendResult sendResult = this.transProductor.sendMessageInTransaction(message, new LocalTransactionExecuter() {
                @Override
                public LocalTransactionState executeLocalTransactionBranch(Message message, Object arg) {
                    // Runs the caller's executer on the original ProxyMessage rather than the
                    // RocketMQ Message, with the arg RocketMQ passes back. COMMIT commits and
                    // ROLLBACK rolls back; null or any other status leaves the outcome UNKNOW for
                    // the broker's later check.
                    ProxyTransactionStatus transactionStatus = localTransactionExecuter.exec(proxyMessage, arg);
                    localStatus[0] = transactionStatus == null ? ProxyTransactionStatus.UNKNOW : transactionStatus;
                    if (transactionStatus == ProxyTransactionStatus.COMMIT) {
                        return LocalTransactionState.COMMIT_MESSAGE;
                    } else if (transactionStatus == ProxyTransactionStatus.ROLLBACK) {
                        return LocalTransactionState.ROLLBACK_MESSAGE;
                    } else if (transactionStatus == ProxyTransactionStatus.UNKNOW) {
                        return LocalTransactionState.UNKNOW;
                    }
                    return LocalTransactionState.UNKNOW;
                }
            }, arg);
            ProxySendResult proxySendResult = getProxySendResult(sendResult);
			// The message id is stored with the executer's status (UNKNOW when it gave none or
			// threw), with 600 as the expiry argument. This happens in the same cacheStore that
			// startup hands to the check listener.
			cacheStore.set(sendResult.getMsgId(), localStatus[0].toString(), 600);
			// The guard skips building the debug string when debug logging is off.
			if(logger.isDebugEnabled()) {
				logger.debug("send tran msg msgId={"+ proxySendResult.getMsgId() + "}  topic=" + proxyMessage.getSubject() + " tag=" + proxyMessage.getTag() 
						+ "  body={"+proxyMessage.getContent() +"}  SendResult={"+proxySendResult.getStatus() +"}");
			}
            return proxySendResult;
        } catch (Exception e) {
            throw new ProxyMessageException("send subject[" + proxyMessage.getSubject() + "] tag[" + proxyMessage.getTag() + "] error", e);
        }
	}
	
	/**
	 * The status is the SendStatus constant's name, e.g. SEND_OK; the msgId is copied as is.
	 */
	private ProxySendResult getProxySendResult(SendResult sendResult) {
	    ProxySendResult proxySendResult = new ProxySendResult();
        proxySendResult.setMsgId(sendResult.getMsgId());
        proxySendResult.setStatus(sendResult.getSendStatus().name());
        return proxySendResult;
	}
	
	private Message getMessage(ProxyMessage message) {
	    try {
	        // Null content throws NullPointerException here. The RuntimeException below only wraps
	        // the checked exception that UTF-8 never raises.
	        return new Message(message.getSubject(), message.getTag(), message.getContent().getBytes("UTF-8"));
	    } catch (UnsupportedEncodingException e) {
	        throw new RuntimeException("Convert rocketmq message error", e);
	    }
	}

	@Override
	public void send(ProxyMessage message, final ProxySendCallback sendCallback) {
	    checkStatus(message, ProxyMessageType.ASYNCHRONOUS);
		try {
            // With a null callback, results and asynchronous errors are ignored; only errors
            // thrown by producer.send itself surface, through the catch below.
            producer.send(getMessage(message), new SendCallback() {
                @Override
                public void onSuccess(SendResult sendResult) {
                    if(sendCallback != null) {
                        sendCallback.onSuccess(getProxySendResult(sendResult));
                    }
                }
                
                @Override
                public void onException(Throwable e) {
                    if(sendCallback != null) {
                        sendCallback.onException(new ProxyExceptionContext(e));
                    }
                }
            });
        } catch (Throwable e) {
            // A failure thrown before the send is handed off goes to the callback when there is
            // one, the same way asynchronous errors arrive; without one it is thrown as
            // ProxyMessageException. Throwable is caught, so Errors take this path too.
            if(sendCallback == null) {
                throw new ProxyMessageException("send subject[" + message.getSubject() + "] tag[" + message.getTag() + "] error", e);
            }
            sendCallback.onException(new ProxyExceptionContext(e));
        }
	}

	/**
	 * Example: with mapping {ASYNCHRONOUS: [a, b]}, a message tagged c sent asynchronously throws
	 * IllegalStateException naming [a, b]. The same message sent synchronously names [], because
	 * SYNCHRONIZATION has no entry.
	 */
	private void checkStatus(ProxyMessage message, ProxyMessageType proxyMessageType) {
	    if(!subject.equals(message.getSubject())) {
	        throw new IllegalArgumentException("Unsupported subject[" + message.getSubject() + "].Supported subject[" + subject + "].");
	    }
	    Set<String> allowedTags = typeTagsMapping.get(proxyMessageType);
	    if(allowedTags != null && (allowedTags.contains(message.getTag()) || allowedTags.contains("*"))) {
	        return;
	    }
	    throw new IllegalStateException("Subject[" + message.getSubject() + "]unsupported tag[" + message.getTag() + "].Supported tags " + (allowedTags == null ? "[]" : allowedTags) + " for messageType[" + proxyMessageType + "].");
	}

	@Override
	public void sendOneway(ProxyMessage message) {
	    checkStatus(message, ProxyMessageType.ONEWAY);
		try {
            // No result comes back, so only errors thrown by the call itself reach the caller,
            // wrapped in ProxyMessageException.
            producer.sendOneway(getMessage(message));
        } catch (Throwable e) {
            throw new ProxyMessageException("send subject[" + message.getSubject() + "] tag[" + message.getTag() + "] error", e);
        }
	}

	@Override
	public void startup() {
	    // Each call builds fresh producers. The transaction producer's group is subject + "_" +
	    // the type, and its check listener gets whatever cacheStore setApplicationContext stored,
	    // which is null if that has not run yet.
	    if(typeTagsMapping.containsKey(ProxyMessageType.TRANSACTION)) {
    		this.transProductor = new TransactionMQProducer(subject + "_" + ProxyMessageType.TRANSACTION);
    		transactionCheckerListener = new RocketMqTransactionCheckListener();
    		transactionCheckerListener.setCacheStore(cacheStore);
	    } else {
	        transProductor = null;
	    }
		// ORDERED only triggers the plain producer here; no method of this class checks ORDERED.
		boolean createCommonProductor = false;
		if(typeTagsMapping.containsKey(ProxyMessageType.SYNCHRONIZATION)) {
		    createCommonProductor = true;
		}
		if(!createCommonProductor && typeTagsMapping.containsKey(ProxyMessageType.ASYNCHRONOUS)) {
		    createCommonProductor = true;
        }
        if(!createCommonProductor && typeTagsMapping.containsKey(ProxyMessageType.ONEWAY)) {
            createCommonProductor = true;
        }
        if(!createCommonProductor && typeTagsMapping.containsKey(ProxyMessageType.ORDERED)) {
            createCommonProductor = true;
        }
        if(createCommonProductor) {
            producer = new DefaultMQProducer(subject + "_Productor");
        } else {
            producer = null;
        }
		try {
		    if(producer != null) {
	            producer.setNamesrvAddr(messageConfig.getProperties().getProperty("mq.rocket.namesrvaddr", this.mergedProps.getProperty("mq.rocket.namesrvaddr")));
	            // A retry count of 0 makes a failed sync or async send fail at once instead of
	            // being retried by the client.
	            producer.setRetryTimesWhenSendFailed(0);
	            producer.setRetryTimesWhenSendAsyncFailed(0);
	            producer.start();
		    }
		    if(transProductor != null) {
                transProductor.setNamesrvAddr(messageConfig.getProperties().getProperty("mq.rocket.namesrvaddr", this.mergedProps.getProperty("mq.rocket.namesrvaddr")));
                transProductor.setTransactionCheckListener(transactionCheckerListener);
                // The check thread pool runs 5 to 50 threads and holds up to 2000 check requests;
                // it serves the broker's checks on transactions left UNKNOW.
                transProductor.setCheckThreadPoolMinSize(5);
                transProductor.setCheckThreadPoolMaxSize(50);
                transProductor.setCheckRequestHoldMax(2000);
                transProductor.start();
		    }
			
		} catch (MQClientException e) {
			// A start failure from either producer is wrapped with the subject in the message.
			throw new ProxyMessageException("start product[" + subject + "] error", e);
		}
	}

	@Override
	public void shutdown() {
	    // The null checks cover types that are not configured, and a call before startup, when
	    // both fields are still null.
	    if(producer != null) {
	        producer.shutdown();
	    }
	    if(transProductor != null) {
            transProductor.shutdown();
	    }
	}

    @Override
    public void setApplicationContext(ApplicationContext applicationContext)
            throws BeansException {
        // getBean by type fails when the context has no CacheStore or more than one, so this
        // sender needs exactly one.
        cacheStore = applicationContext.getBean(CacheStore.class);
        Map<String, Properties> propsMapping = applicationContext
                .getBeansOfType(Properties.class);
        // As in the consumer register, all Properties beans are merged, and for a shared key the
        // bean iterated last wins.
        if (propsMapping != null) {
            for (Properties props : propsMapping.values()) {
                CollectionUtils.mergePropertiesIntoMap(props, mergedProps);
            }
        }
    }

}
