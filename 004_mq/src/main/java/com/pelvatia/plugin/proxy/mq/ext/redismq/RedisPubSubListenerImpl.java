/*
 * Redis pub/sub subscriber that parses each published JSON string into a ProxyMessage and hands it
 * to the local consumer wrappers. A Redis key named by the message id acts as a claim: every
 * subscriber tries to delete it, and a subscriber whose delete removes nothing returns without
 * dispatching. Parsing, Redis and consumer errors are all logged, never rethrown.
 */
package com.pelvatia.plugin.proxy.mq.ext.redismq;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelvatia.plugin.proxy.mq.ProxyMessage;
import com.pelvatia.plugin.proxy.mq.impl.IProxyMessageConsumerWrapper;
import com.pelvatia.plugin.proxy.mq.impl.MQUtils;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPubSub;

/**
 * 订阅到的JSON消息转回ProxyMessage。点对点：只有删除消息id键成功的订阅者处理该消息
 */
public class RedisPubSubListenerImpl extends JedisPubSub {
    private final Logger logger = LoggerFactory.getLogger(getClass());
    private final ObjectMapper objectMapper = new ObjectMapper();
    private final JedisPool jedisPool;
    private final Set<IProxyMessageConsumerWrapper> localConsumers;

    public RedisPubSubListenerImpl(JedisPool jedisPool, Set<IProxyMessageConsumerWrapper> localConsumers) {
        this.jedisPool = jedisPool;
        this.localConsumers = localConsumers;
    }

    @Override
    public void onMessage(String channel, String value) {
        try {
            ProxyMessage message = objectMapper.readValue(value, ProxyMessage.class);
            // close in finally returns the pooled connection even when del throws.
            Jedis jedis = jedisPool.getResource();
            try {
                // del returns the number of keys removed. 0 means another subscriber already
                // claimed the message, or the key never existed, so it is skipped.
                if (jedis.del(message.getMessageId()) == 0) {
                    return;
                }
            } finally {
                jedis.close();
            }
            // pub/sub delivers once, so a RECONSUME_LATER answer can't be honoured here
            MQUtils.dispatch(message, localConsumers);
        } catch (Exception e) {
            // Errors are only logged, so a message that fails here is not retried.
            logger.error("consume channel[" + channel + "] message[" + value + "] error", e);
        }
    }
}
