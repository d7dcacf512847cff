/*
 * Subscribes a registered consumer to Redis pub/sub channels built from its subject and tags, and
 * tears that subscription down again. register stores the ConsumerRegisterInfo, and
 * setApplicationContext collects Spring Properties beans as fallback configuration. startup then
 * opens a JedisPool from mq.redis.url and runs the blocking subscribe on its own thread with a
 * RedisPubSubListenerImpl. shutdown unsubscribes, waits briefly for that thread, and closes the
 * connection and the pool. The started flag turns a repeated startup or a repeated shutdown into a
 * no-op.
 */
package com.pelvatia.plugin.proxy.mq.ext.redismq;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelvatia.plugin.proxy.mq.ProxyMessage;
import com.pelvatia.plugin.proxy.mq.ProxyMessageType;
import com.pelvatia.plugin.proxy.mq.impl.ConsumerRegisterInfo;
import com.pelvatia.plugin.proxy.mq.impl.MQRegister;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.apache.rocketmq.client.consumer.MQPushConsumer;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.util.CollectionUtils;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.Protocol;

public class RedisMQMessageConsumerRegister implements MQRegister,ApplicationContextAware {

    private Map<String, MQPushConsumer> consumerMapping = new HashMap<String, MQPushConsumer>();
    /**
     * Set only at the end of a successful startup and cleared at the end of shutdown, so a startup
     * that throws leaves it false.
     */
    private boolean started;
    /**
     * Filled by setApplicationContext from every Properties bean; startup falls back to it when
     * the consumer's own properties lack mq.redis.url.
     */
    private Properties mergedProps = new Properties();
    private JedisPool jedisPool;
    /**
     * Connections borrowed for subscribing, kept so shutdown can close them even if the subscriber
     * thread is still blocked.
     */
    private List<Jedis> jedisList = new ArrayList<Jedis>();
    private RedisPubSubListenerImpl pubSubListener;
    private Thread subscriber;


    /**
     * Must run before startup, which reads the properties, tags, subject and consumer wrappers
     * from this info; a later call replaces the stored info but does not touch a running
     * subscription.
     */
    public void register(ConsumerRegisterInfo consumerInfo) {
        this.consumerInfo = consumerInfo;

    }

    /**
     * Current only support concurrently message type.
     *
     * @param messageType Acture message type.
     * @return supported or not
     */
    private boolean supportConcurrently(ProxyMessageType messageType) {
        return messageType == ProxyMessageType.ASYNCHRONOUS || messageType == ProxyMessageType.SYNCHRONIZATION || messageType == ProxyMessageType.ONEWAY || messageType == ProxyMessageType.TRANSACTION;
    }

    public boolean support(String strategy) {
        return strategySupported(strategy);
    }

    /**
     * Exact, case-sensitive match, so "redismq" or a null strategy is not supported.
     */
    public static boolean strategySupported(String strategy) {
        return "RedisMQ".equals(strategy);
    }

    @Override
    public void startup() {
        if (started) {
            return;
        }
        GenericObjectPoolConfig redisConfig = new GenericObjectPoolConfig();
        URI redisUri = null;
        // The consumer's own property wins over the merged Spring properties; if neither has the
        // key, the null string makes the URI constructor throw.
        String redisCfgUrl = consumerInfo.getProperties().getProperty("mq.redis.url", mergedProps.getProperty("mq.redis.url"));
        try {
            redisUri = new URI(redisCfgUrl);
        } catch (URISyntaxException e) {
            throw new IllegalStateException("[" + redisCfgUrl + "] parsed error", e);
        }
        // Host, port and the URI's user-info part (passed in the password position) come from the
        // URL, with a 3000 ms timeout and the default database; a URL without a port yields -1
        // here.
        jedisPool = new JedisPool(redisConfig, redisUri.getHost(), redisUri.getPort(), 3000, redisUri.getUserInfo(), Protocol.DEFAULT_DATABASE);
        List<String> channelList = new ArrayList<String>();
        // One channel per tag, named exactly as the sender names its publish channel, e.g. subject
        // "order" with tags "paid" and "refund" gives "order[paid]" and "order[refund]".
        for (String tag : consumerInfo.getTags()) {
            channelList.add(RedisMqMessageSender.getChannel(new ProxyMessage(consumerInfo.getSubject(), tag, null)));
        }
        final String[] channels = new String[channelList.size()];
        channelList.toArray(channels);
        final Jedis jedis = jedisPool.getResource();
        // Listed here, before subscribing, so that shutdown closes the connection in any case.
        jedisList.add(jedis);
        pubSubListener = new RedisPubSubListenerImpl(jedisPool, consumerInfo.getConsumerWrappers());
        // subscribe blocks its thread until the subscription ends, so it runs off the startup
        // thread.
        subscriber = new Thread(new Runnable() {
            @Override
            public void run() {
                jedis.subscribe(pubSubListener, channels);
            }
        });
        subscriber.start();
        started = true;
    }

    @Override
    public void shutdown() {
        if (!started) {
            return;
        }
        // Ending the subscription makes the blocking subscribe call return, which lets the join
        // below finish early.
        if (pubSubListener.isSubscribed()) {
            pubSubListener.unsubscribe();
        }
        try {
            // Waits at most 3000 ms; on timeout shutdown carries on and closes the connection
            // under the still-running thread.
            subscriber.join(3000);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that join cleared, so the caller can still see the
            // interruption.
            Thread.currentThread().interrupt();
        }
        for (Jedis jedis : jedisList) {
            jedis.close();
        }
        jedisList.clear();
        jedisPool.close();
        jedisPool = null;
        // Reset so a later startup builds a new pool and subscriber thread.
        started = false;
    }

    private ConsumerRegisterInfo consumerInfo;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext)
        throws BeansException {
        // Properties from all beans are merged into one set; a key present in several beans keeps
        // the value of whichever is merged last.
        Map<String, Properties> propsMapping = applicationContext.getBeansOfType(Properties.class);
        if (propsMapping != null) {
            for (Properties props : propsMapping.values()) {
                CollectionUtils.mergePropertiesIntoMap(props, mergedProps);
            }
        }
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
