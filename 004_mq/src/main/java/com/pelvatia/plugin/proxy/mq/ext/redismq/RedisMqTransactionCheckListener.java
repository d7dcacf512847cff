/*
 * Retries transactional messages whose local outcome was UNKNOW, through a chain of 16 Redis lists
 * named QUEUE-1 to QUEUE-16. addCheckList pushes a message as JSON onto QUEUE-1. One timer task
 * per list pops messages and asks ProxyMqTransactionChecker for the current status. COMMIT
 * re-sends through RedisMqMessageSender.send and ROLLBACK drops the message. UNKNOW or an error
 * moves the message to the next, less frequently checked list, until the last list drops it with
 * an error log. setCacheStore and startup must run before messages are added.
 */
package com.pelvatia.plugin.proxy.mq.ext.redismq;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelvatia.plugin.proxy.mq.CacheStore;
import com.pelvatia.plugin.proxy.mq.ProxyMessage;
import com.pelvatia.plugin.proxy.mq.ext.ProxyMqTransactionChecker;
import com.pelvatia.plugin.proxy.mq.status.ProxyTransactionStatus;

import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

public class RedisMqTransactionCheckListener implements RedisTransactionListener{

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Gets its CacheStore through setCacheStore, which must happen before any task checks a
     * message.
     */
    private ProxyMqTransactionChecker mqTransactionChecker = new ProxyMqTransactionChecker();

    private final JedisPool jedisPool;

    /**
     * Stays null until startup, so addCheckList only works after startup.
     */
    private String defaultQueue;

    /**
     * A single Timer thread runs all 16 tasks one after another, so a slow run delays the others.
     */
    private Timer timer = new Timer();

    private final RedisMqMessageSender messageSender;


    /**
     * Drains one list per run and hands unresolved messages on to nextQueue, or drops them when
     * nextQueue is null.
     */
    class QueueCheckTask extends TimerTask {
        private final JedisPool jedisPool;
        private final String checkQueue;
        private final String nextQueue;
        QueueCheckTask(JedisPool jedisPool, String checkQueue, String nextQueue){
            this.jedisPool = jedisPool;
            this.checkQueue = checkQueue;
            this.nextQueue = nextQueue;
        }

        @Override
        public void run() {
            // Caps a run at 1000 messages so one backlog cannot hold the shared timer thread; the
            // rest waits for the next run.
            for(int i = 0;i<1000;i++){
                ProxyMessage message;
                try {
                    message = popCheckList(checkQueue);
                } catch (Throwable e) {
                    // Redis unreachable or an unreadable entry: this run ends, the next one goes on.
                    logger.error("pop check queue[" + checkQueue + "] error", e);
                    break;
                }
                if(message == null){
                    break;
                }
                try {
                    ProxyTransactionStatus transactionStatus = checkLocalTransactionState(message);
                    if(logger.isDebugEnabled()){
                        logger.debug("Check["+message+"] status["+transactionStatus+"]");
                    }
                    // UNKNOW moves the message one list further, where the check interval is
                    // longer.
                    if(ProxyTransactionStatus.UNKNOW == transactionStatus){
                        if(nextQueue != null){
                            pushCheckList(nextQueue,message);
                        }else{
                            logger.error("max check reached for message["+message+"]");
                        }
                    }else if(ProxyTransactionStatus.COMMIT == transactionStatus) {
                        // send validates the tag against the SYNCHRONIZATION tag set; a rejection
                        // there lands in the catch below and moves the message on.
                        messageSender.send(message);
                    }
                }catch (Throwable e){
                    // A failed check or send is treated like UNKNOW; if pushing it on also fails,
                    // the message is already popped and is lost.
                    if(nextQueue != null){
                        try {
                            pushCheckList(nextQueue,message);
                        } catch (Throwable pushError) {
                            logger.error("message[" + message + "] lost: push to QUEUE[" + nextQueue + "] error", pushError);
                        }
                    }else{
                        logger.error("max check reached for message["+message+"]");
                    }
                }
            }
        }
    }

    public void startup(){
        // Task i waits 10000 ms, then repeats every i × 10000 ms: QUEUE-1 every 10 s, QUEUE-2
        // every 20 s, up to QUEUE-16 every 160 s.
        int period = 10000;
        int maxQueue = 16;
        for(int i = 1;i<=maxQueue;i++){
            final String checkQueue = "QUEUE-"+i;
            if(i == 1){
                defaultQueue = checkQueue;
            }
            // Only the last list gets a null nextQueue, which ends the chain.
            timer.schedule(new QueueCheckTask(jedisPool,checkQueue,i == maxQueue?null:"QUEUE-"+(i+1)),period,period*i);
        }
    }

    public void shutdown(){
        // Stops future runs without interrupting one in progress; a cancelled Timer takes no new
        // tasks, so this instance cannot be started again.
        timer.cancel();
    }

    public RedisMqTransactionCheckListener(JedisPool jedisPool,RedisMqMessageSender messageSender){
        this.jedisPool = jedisPool;
        this.messageSender = messageSender;
    }

    public void addCheckList(ProxyMessage message){
        pushCheckList(defaultQueue,message);
    }

    /**
     * LPUSH adds at the head, the same end that LPOP takes from, so each list hands out its newest
     * entry first.
     */
    public void pushCheckList(String checkQueue,ProxyMessage message){
        Jedis jedis = null;
        try{
            if(logger.isDebugEnabled()){
                logger.debug("push [" + message + "] to QUEUE[" + checkQueue + "]");
            }
            jedis = jedisPool.getResource();
            jedis.lpush(checkQueue,objectMapperThreadLocal.get().writeValueAsString(message));
        }catch (Exception e){
            // Wraps every failure, so callers see one exception type for Redis and JSON errors
            // alike.
            throw new IllegalArgumentException("add check queue["+checkQueue+"] error",e);
        }finally {
            if(jedis != null){
                jedis.close();
            }
        }
    }

    public ProxyMessage popCheckList(String checkQueue){
        Jedis jedis = null;
        ProxyMessage message = null;
        try{
            jedis = jedisPool.getResource();
            String value = jedis.lpop(checkQueue);
            if(value != null){
                // Reads back the JSON written by pushCheckList; an unreadable entry has already
                // been removed by LPOP, so it is not retried.
                message = objectMapperThreadLocal.get().readValue(value,ProxyMessage.class);
            }
        }catch (Exception e){
            throw new IllegalArgumentException("add check queue["+checkQueue+"] error",e);
        }finally {
            if(jedis != null){
                jedis.close();
            }
        }
        return message;
    }




    @Override
    public ProxyTransactionStatus checkLocalTransactionState(ProxyMessage msg) {
        // The status comes from the checker, looked up by message id, subject and tag in the
        // CacheStore given through setCacheStore.
        return mqTransactionChecker.check(msg.getMessageId(),null,msg.getSubject(),msg.getTag());
    }

    public void setCacheStore(CacheStore cacheStore){
        mqTransactionChecker.setCacheStore(cacheStore);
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
