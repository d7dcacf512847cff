/*
 * Runs the RedisMQ strategy against a real Redis server. Each test builds its context through
 * subscribed, which waits until channel example[TagA] has the wanted number of subscribers, so
 * that messages are not published before anyone listens. The tests cover the shared send-and-check
 * run, a transaction check that meets an unreadable queue entry, and two contexts of one subject
 * sharing the messages.
 */
package com.pelvatia.plugin.example;

import static org.junit.Assert.assertEquals;

import com.pelvatia.plugin.proxy.mq.CacheStore;
import com.pelvatia.plugin.proxy.mq.ProxyMessage;
import com.pelvatia.plugin.proxy.mq.ProxyMessageProducer;
import com.pelvatia.plugin.proxy.mq.ProxySendResult;
import com.pelvatia.plugin.proxy.mq.status.ProxyTransactionStatus;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import redis.clients.jedis.Jedis;

/** Needs a Redis server at mq.redis.url (default redis://127.0.0.1:6379), as .ci/run starts it. */
public class RedisMqTest {

	private static Jedis redis() throws Exception {
		// The URL comes from the mq.redis.url system property, with the local default.
		return new Jedis(new URI(System.getProperty("mq.redis.url", "redis://127.0.0.1:6379")));
	}

	/** Subscribing runs on its own thread: waits until the channel has that many subscribers. */
	private static ClassPathXmlApplicationContext subscribed(int subscribers) throws Exception {
		ClassPathXmlApplicationContext context = MqTestSupport.context("RedisMQ");
		try (Jedis jedis = redis()) {
			long end = System.currentTimeMillis() + 10000;
			// Redis answers each subscriber count as a string; this polls every 50 ms for at most
			// 10 s and answers the context even if the count was never reached.
			while (Integer.parseInt(jedis.pubsubNumSub("example[TagA]").get("example[TagA]")) < subscribers && System.currentTimeMillis() < end) {
				Thread.sleep(50);
			}
		}
		return context;
	}

	@Test
	public void redisMq() throws Exception {
		MqTestSupport.sendAndCheck(subscribed(1), 60000);
	}

	@Test
	public void transactionCheckGoesOnAfterAnUnreadableEntry() throws Exception {
		ClassPathXmlApplicationContext context = subscribed(1);
		try (Jedis jedis = redis()) {
			String run = "check-" + System.nanoTime();
			ProxySendResult sendResult = context.getBean(ProxyMessageProducer.class).sendInTransaction(
					new ProxyMessage("example", "TagA", run + " later"), (message, arg) -> ProxyTransactionStatus.UNKNOW, null);
			// Writing COMMIT under the msgId after the send lets the transaction check commit the
			// undecided message.
			context.getBean(CacheStore.class).set(sendResult.getMsgId(), ProxyTransactionStatus.COMMIT.toString(), 600);
			// Puts a string that is not a message into QUEUE-1; the committed message must still
			// arrive within 40 s.
			jedis.lpush("QUEUE-1", "not a message");
			assertEquals(1, ExampleMain.await(context.getBean("consumer", PrintingConsumer.class), run, 1, 40000).size());
		} finally {
			context.close();
		}
	}

	@Test
	public void twoRegistersOfOneSubjectGetEachMessageOnce() throws Exception {
		ClassPathXmlApplicationContext first = subscribed(1);
		// Waiting for 2 subscribers covers the first context's and this one's.
		ClassPathXmlApplicationContext second = subscribed(2);
		try {
			String run = "p2p-" + System.nanoTime();
			ProxyMessageProducer producer = first.getBean(ProxyMessageProducer.class);
			for (int i = 0; i < 20; i++) {
				producer.send(new ProxyMessage("example", "TagA", run + " " + i));
			}
			// A fixed 2 s wait with no polling, so a slow server can fail the count below.
			Thread.sleep(2000);
			List<String> received = new ArrayList<String>(ExampleMain.ofRun(first.getBean("consumer", PrintingConsumer.class), run));
			received.addAll(ExampleMain.ofRun(second.getBean("consumer", PrintingConsumer.class), run));
			assertEquals(received.toString(), 20, received.size());
			// Twenty contents that are all distinct mean each message reached exactly one of the
			// two consumers.
			assertEquals(20, new HashSet<String>(received).size());
		} finally {
			first.close();
			second.close();
		}
	}
}
