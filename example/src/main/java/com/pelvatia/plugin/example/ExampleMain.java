/*
 * Sends one message of each kind through the ProxyMessageProducer of a Spring context and waits
 * until the consumer bean holds them. main sets mq.strategy before it builds the context from
 * example.xml, so the strategy has to be chosen first. sendAll records each content it expects
 * while sending, and await then polls ofRun until that many contents carrying the run marker have
 * arrived. The marker is a millisecond timestamp, so contents of other runs are not counted.
 */
package com.pelvatia.plugin.example;

import com.pelvatia.plugin.proxy.mq.CacheStore;
import com.pelvatia.plugin.proxy.mq.ProxyExceptionContext;
import com.pelvatia.plugin.proxy.mq.ProxyMessage;
import com.pelvatia.plugin.proxy.mq.ProxyMessageProducer;
import com.pelvatia.plugin.proxy.mq.ProxySendResult;
import com.pelvatia.plugin.proxy.mq.callback.ProxySendCallback;
import com.pelvatia.plugin.proxy.mq.status.ProxyTransactionStatus;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Sends through the ProxyMessageProducer of example.xml with the strategy given as argument
 * (RocketMQ, AliyunMQ or RedisMQ) and prints what the consumer receives.
 */
public class ExampleMain {

    public static void main(String[] args) throws Exception {
        // Set before the context below is created so that loading example.xml can see it; with no
        // argument the strategy is RocketMQ.
        System.setProperty("mq.strategy", args.length > 0 ? args[0] : "RocketMQ");
        ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("example.xml");
        try {
            String run = "run " + System.currentTimeMillis();
            List<String> expected = sendAll(context, run);
            // await gives up after 60000 ms and answers whatever has arrived, so the two printed
            // lists can differ when deliveries are slow or lost.
            List<String> received = await(context.getBean("consumer", PrintingConsumer.class), run, expected.size(), 60000);
            System.out.println("expected: " + expected);
            System.out.println("received: " + received);
        } finally {
            // Closing in finally stops the producer and consumer even when a send throws.
            context.close();
        }
    }

    /**
     * Sends one message of each kind and transactional ones whose executer says COMMIT, ROLLBACK
     * and UNKNOW; the UNKNOW one's local transaction commits afterwards, which the application
     * writes into its CacheStore for the transaction check. Answers the contents that should arrive.
     */
    public static List<String> sendAll(ApplicationContext context, String run) {
        ProxyMessageProducer producer = context.getBean(ProxyMessageProducer.class);
        List<String> expected = new ArrayList<String>();
        // A synchronous send answers its result at once; the asynchronous one below prints only
        // when its callback runs, so its line can appear later in the output.
        print("sync", producer.send(message(run + " sync", expected)));
        producer.send(message(run + " async", expected), new ProxySendCallback() {
            public void onSuccess(ProxySendResult sendResult) {
                print("async", sendResult);
            }

            public void onException(ProxyExceptionContext e) {
                System.out.println("async failed: " + e.getError());
            }
        });
        // A one-way send answers nothing, so nothing is printed, but its content is still
        // expected.
        producer.sendOneway(message(run + " oneway", expected));
        for (final ProxyTransactionStatus status : ProxyTransactionStatus.values()) {
            // Passing null keeps the ROLLBACK content out of expected, since it must never arrive;
            // COMMIT and UNKNOW contents are expected.
            ProxyMessage message = message(run + " transaction " + status, status == ProxyTransactionStatus.ROLLBACK ? null : expected);
            try {
                // The executer ignores the message and argument and answers the status captured
                // from the loop; the argument passed is null.
                ProxySendResult sendResult = producer.sendInTransaction(message, (proxyMessage, param) -> status, null);
                print("transaction " + status, sendResult);
                if (status == ProxyTransactionStatus.UNKNOW) {
                    // The key is the msgId from the result, so this entry can only be written
                    // after sendInTransaction returns; it expires after 600 seconds.
                    context.getBean(CacheStore.class).set(sendResult.getMsgId(), ProxyTransactionStatus.COMMIT.toString(), 600);
                }
            } catch (RuntimeException e) {
                // The content was already added to expected by message, so a failed send makes
                // await wait out its full timeout.
                System.out.println("transaction " + status + " not sent: " + e.getMessage());
            }
        }
        return expected;
    }

    /**
     * Waits until the consumer holds count messages of the run, or the time is up; answers those it holds.
     */
    public static List<String> await(PrintingConsumer consumer, String run, int count, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        // Polls every 100 ms and rebuilds the filtered list each time; with a 60000 ms timeout
        // that is about 600 polls at most.
        while (ofRun(consumer, run).size() < count && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        return ofRun(consumer, run);
    }

    public static List<String> ofRun(PrintingConsumer consumer, String run) {
        List<String> contents = new ArrayList<String>();
        for (String content : consumer.getReceived()) {
            // The trailing space matters: for run "run 1700", content "run 17001 sync" would match
            // without it.
            if (content.startsWith(run + " ")) {
                contents.add(content);
            }
        }
        return contents;
    }

    /**
     * The content goes into expected before the message is built; every message has topic example
     * and tag TagA.
     */
    private static ProxyMessage message(String content, List<String> expected) {
        if (expected != null) {
            expected.add(content);
        }
        return new ProxyMessage("example", "TagA", content);
    }

    private static void print(String kind, ProxySendResult sendResult) {
        System.out.println(kind + " sent: msgId=" + sendResult.getMsgId() + " status=" + sendResult.getStatus());
    }
}
