/*
 * Publishes proxy messages to Redis pub/sub as JSON, on the channel subject[tag]. Each send
 * variant fills in a missing message id and checks the subject and tag against the tags allowed
 * for its message type. It then borrows a pooled connection, writes a marker key for the message
 * id with a 10 second expiry, publishes, and returns the connection. sendInTransaction also runs
 * the caller's local transaction and records its outcome in the CacheStore. An UNKNOW outcome goes
 * to the RedisMqTransactionCheckListener, which later calls send again once the status resolves to
 * COMMIT. setApplicationContext must run before startup, because startup hands the CacheStore to
 * that listener.
 */
package com.pelvatia.plugin.proxy.mq.ext.redismq;

import com.fasterxml.jackson.databind.ObjectMapper;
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
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.apache.rocketmq.common.message.Message;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.util.CollectionUtils;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.Protocol;
import redis.clients.jedis.Transaction;

public class RedisMqMessageSender  implements ProxyMessageProducerEx ,ApplicationContextAware{
    private final Logger logger = LoggerFactory.getLogger(getClass().getName());
    private final String subject;
    /**
     * Tags allowed per message type; a set containing "*" admits any tag for that type, and a type
     * missing from the map admits none.
     */
    private final Map<ProxyMessageType, Set<String>> typeTagsMapping;
    /**
     * Looked up from the Spring context; holds the transaction status per message id and is shared
     * with the check listener.
     */
    private CacheStore cacheStore;
    private final ProxyMessageConfig messageConfig;
    private final Properties mergedProps = new Properties();
    private JedisPool jedisPool;
    /**
     * Created by startup with this sender's pool, and replaced on every startup after a shutdown.
     */
    private RedisMqTransactionCheckListener redisMqTransactionCheckListener;
    public RedisMqMessageSender(ProxyMessageConfig messageConfig,
                                Map<ProxyMessageType, Set<String>> typeTagsMapping) {
        this.subject = messageConfig.getSubject();
        this.typeTagsMapping = typeTagsMapping;
        this.messageConfig = messageConfig;

    }

    /**
     * MULTI/EXEC applies the SET and the EXPIRE as one unit, so the key never exists without its
     * 10 second expiry; a repeated message id overwrites the value and restarts the expiry.
     */
    private void setOneConsumer(Jedis jedis,ProxyMessage message){
        Transaction tx = jedis.multi();
        tx.set(message.getMessageId(), "1");
        tx.expire(message.getMessageId(), 10);
        tx.exec();
    }


    @Override
    public ProxySendResult send(ProxyMessage message) {
        // The id is assigned before validation, so the caller's message keeps the generated id
        // even when checkStatus throws.
        setMessageId(message);
        checkStatus(message, ProxyMessageType.SYNCHRONIZATION);
        Jedis jedis = null;
        try {
            jedis = jedisPool.getResource();
            setOneConsumer(jedis,message);
            // The publish result (the number of receivers) is not inspected, so SEND_OK comes back
            // even when no subscriber was listening.
            jedis.publish(getChannel(message),objectMapperThreadLocal.get().writeValueAsString(message));
            return makeSendSuccessResult(message);
        } catch (Exception e) {
            throw new ProxyMessageException("send subject[" + message.getSubject() + "] tag["
                + message.getTag() + "] error", e);
        } finally {
            if (jedis != null) {
                // Closing a pooled Jedis hands it back to the pool; the null check covers a failed
                // getResource.
                jedis.close();
            }
        }
    }

    @Override
    public ProxySendResult sendInTransaction(ProxyMessage message,
                                             ProxyLocalTransactionExecuter localTransactionExecuter, Object arg) {
        setMessageId(message);
        checkStatus(message, ProxyMessageType.TRANSACTION);
        // Built up front because its msgId is the key under which the transaction outcome is
        // cached below.
        ProxySendResult proxySendResult = makeSendSuccessResult(message);
        Jedis jedis = null;
        try {
            jedis = jedisPool.getResource();
            // The marker is written before the local transaction runs, so it exists even when the
            // outcome is ROLLBACK.
            setOneConsumer(jedis,message);
            // COMMIT publishes now, ROLLBACK publishes nothing, and UNKNOW queues the message for
            // the check listener to retry later.
            ProxyTransactionStatus transactionStatus = localTransactionExecuter.exec(message, arg);
            switch (transactionStatus) {
                case COMMIT:
                    jedis.publish(getChannel(message),objectMapperThreadLocal.get().writeValueAsString(message));
                    break;
                case ROLLBACK:
                    break;
                case UNKNOW:
                    redisMqTransactionCheckListener.addCheckList(message);
                    break;
            }
            // Records the outcome under the message id with a lifetime argument of 600, whatever
            // branch was taken.
            cacheStore.set(proxySendResult.getMsgId(),transactionStatus.toString(),600);
            if (logger.isDebugEnabled()) {
                logger.debug("send tran msg msgId={" + proxySendResult.getMsgId() + "} "
                    + " topic=" + message.getSubject() + " tag=" + message.getTag() + " " + " body={"
                    + message.getContent() + "} " + " SendResult={" + proxySendResult.getStatus()
                    + "}");
            }
            return proxySendResult;
        } catch (Exception e) {
            // Any failure, including one thrown by the executor or by a COMMIT publish, records
            // ROLLBACK for the id before rethrowing.
            cacheStore.set(message.getMessageId(),ProxyTransactionStatus.ROLLBACK.toString(),600);
            throw new ProxyMessageException("send subject[" + message.getSubject() + "] tag["
                + message.getTag() + "] error", e);
        } finally {
            if (jedis != null) {
                jedis.close();
            }
        }
    }

    /**
     * Copies subject, tag and the UTF-8 bytes of the content into a RocketMQ Message; the encoding
     * error can only arise if the JVM lacks UTF-8.
     */
    private Message getMessage(ProxyMessage message) {
        Message sendMessage;
        try {
            sendMessage = new Message(message.getSubject(), message.getTag(),
                message.getContent().getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Convert rocketmq message error", e);
        }
        return sendMessage;
    }

    @Override
    public void send(ProxyMessage message, ProxySendCallback sendCallback) {
        setMessageId(message);
        checkStatus(message, ProxyMessageType.ASYNCHRONOUS);
        Jedis jedis = null;
        try {
            jedis = jedisPool.getResource();
            setOneConsumer(jedis,message);
            jedis.publish(getChannel(message),objectMapperThreadLocal.get().writeValueAsString(message));
            // With no callback, success is silent and failures are thrown instead of reported.
            if (sendCallback != null) {
                sendCallback.onSuccess(makeSendSuccessResult(message));
            }
        } catch (Throwable e) {
            if (sendCallback != null) {
                sendCallback.onException(new ProxyExceptionContext(e));
            } else {
                throw new ProxyMessageException("send subject[" + message.getSubject() + "] tag["
                        + message.getTag() + "] error", e);
            }
        } finally {
            if (jedis != null) {
                jedis.close();
            }
        }
    }

    private ProxySendResult makeSendSuccessResult(ProxyMessage message){
        ProxySendResult proxySendResult = new ProxySendResult();
        proxySendResult.setStatus("SEND_OK");
        proxySendResult.setMsgId(message.getMessageId());
        return proxySendResult;
    }

    /**
     * Format is subject + "[" + tag + "]", e.g. "order" and "paid" give "order[paid]"; the
     * consumer register subscribes using this same method, so both sides stay matched.
     */
    public static String getChannel(ProxyMessage message){
        return message.getSubject()+"["+message.getTag()+"]";
    }

    private void setMessageId(ProxyMessage message) {
        // A caller-supplied id is kept; a null or empty one becomes the decimal string of
        // System.nanoTime().
        if (message.getMessageId() == null || "".equals(message.getMessageId())) {
            message.setMessageId(Long.toString(System.nanoTime()));
        }
    }

    private void checkStatus(ProxyMessage message, ProxyMessageType proxyMessageType) {
        // A null message subject fails here too, since equals(null) is false.
        if (!subject.equals(message.getSubject())) {
            throw new IllegalArgumentException("Unsupported subject["
                + message.getSubject() + "].Supported subject[" + subject + "].");
        }
        Set<String> allowedTags = typeTagsMapping.get(proxyMessageType);
        // E.g. TRANSACTION mapped to {"paid"} rejects tag "refund" with IllegalStateException,
        // while {"*"} accepts it.
        if (allowedTags == null || !(allowedTags.contains(message.getTag()) || allowedTags.contains("*"))) {
            throw new IllegalStateException("Subject[" + message.getSubject() + "]unsupported tag["
                + message.getTag() + "].Supported tags "
                + (allowedTags == null ? "[]" : allowedTags) + " for messageType["
                + proxyMessageType + "].");
        }
    }

    @Override
    public void sendOneway(ProxyMessage message) {
        setMessageId(message);
        // Same flow as the synchronous send, without a result; every failure is thrown.
        checkStatus(message, ProxyMessageType.ONEWAY);
        Jedis jedis = null;
        try {
            jedis = jedisPool.getResource();
            setOneConsumer(jedis,message);
            jedis.publish(getChannel(message),objectMapperThreadLocal.get().writeValueAsString(message));
        }  catch (Throwable e) {
            throw new ProxyMessageException("send subject[" + message.getSubject() + "] tag["
                + message.getTag() + "] error", e);
        }
        finally {
            if (jedis != null) {
                jedis.close();
            }
        }
    }

    @Override
    public void startup() {
        // A non-null pool means startup already ran, so a second call creates no pool and no
        // second set of timers.
        if (jedisPool != null) {
            return;
        }
        GenericObjectPoolConfig redisConfig = new GenericObjectPoolConfig();
        URI redisUri = null;
        // Same lookup order as the consumer side: this producer's properties first, then the
        // merged Spring properties.
        String redisCfgUrl = messageConfig.getProperties().getProperty("mq.redis.url", mergedProps.getProperty("mq.redis.url"));
        try {
            redisUri = new URI(redisCfgUrl);
        } catch (URISyntaxException e) {
            throw new IllegalStateException("[" + redisCfgUrl + "] parsed error", e);
        }
        jedisPool = new JedisPool(redisConfig,redisUri.getHost(), redisUri.getPort(),3000, redisUri.getUserInfo(), Protocol.DEFAULT_DATABASE);
        // The listener shares this pool and calls back into this sender; cacheStore is null here
        // unless setApplicationContext ran first.
        redisMqTransactionCheckListener = new RedisMqTransactionCheckListener(jedisPool,this);
        redisMqTransactionCheckListener.setCacheStore(cacheStore);
        // Schedules the periodic check tasks that drain the retry queues.
        redisMqTransactionCheckListener.startup();
    }

    @Override
    public void shutdown() {
        // Requires a prior startup: the pool and listener fields are used without null checks.
        jedisPool.close();
        jedisPool = null;
        redisMqTransactionCheckListener.shutdown();
        redisMqTransactionCheckListener = null;
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext)
        throws BeansException {
        Map<String, Properties> propsMapping = applicationContext
            .getBeansOfType(Properties.class);
        if (propsMapping != null) {
            for (Properties props : propsMapping.values()) {
                CollectionUtils.mergePropertiesIntoMap(props, mergedProps);
            }
        }
        // Spring's getBean by type needs exactly one CacheStore bean and throws if there is none
        // or more than one.
        cacheStore = applicationContext.getBean(CacheStore.class);
    }

    /**
     * Local thread object mapper
     */
    private final ThreadLocal<ObjectMapper> objectMapperThreadLocal = new ThreadLocal<ObjectMapper>() {
        @Override
        protected ObjectMapper initialValue() {
            return new ObjectMapper();
        }
    };
}
