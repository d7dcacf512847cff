package com.pelvatia.plugin.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelvatia.plugin.proxy.mq.CacheStore;
import com.pelvatia.plugin.proxy.mq.ProxyMessage;
import com.pelvatia.plugin.proxy.mq.ProxyMessageProducer;
import com.pelvatia.plugin.proxy.mq.ProxySendResult;
import com.pelvatia.plugin.proxy.mq.status.ProxyTransactionStatus;

import java.util.List;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Runs ExampleMain.sendAll through example.xml with a second consumer of another tag, along with an undecided
 * transactional message and an asynchronous one without callback, and checks what arrived.
 */
class MqTestSupport {

	static ClassPathXmlApplicationContext context(String strategy) {
		System.setProperty("mq.strategy", strategy);
		return new ClassPathXmlApplicationContext("example.xml", "other-tag-consumer.xml");
	}

	/** Waits until every expected message of the run arrived, then checks that nothing else of it did. */
	static void sendAndCheck(ClassPathXmlApplicationContext context, long timeoutMillis) throws Exception {
		try {
			String run = "run-" + System.nanoTime();
			ProxyMessageProducer producer = context.getBean(ProxyMessageProducer.class);
			producer.send(new ProxyMessage("example", "TagA", run + " async without callback"), null);
			List<String> expected = ExampleMain.sendAll(context, run);
			expected.add(run + " async without callback");
			PrintingConsumer consumer = context.getBean("consumer", PrintingConsumer.class);
			ExampleMain.await(consumer, run, expected.size(), timeoutMillis);
			// nobody commits this local transaction afterwards: the transaction check must not find COMMIT
			ProxySendResult undecided = producer.sendInTransaction(new ProxyMessage("example", "TagA", run + " undecided"), (message, arg) -> ProxyTransactionStatus.UNKNOW, null);
			assertEquals(ProxyTransactionStatus.UNKNOW.toString(), context.getBean(CacheStore.class).get(undecided.getMsgId()));
			Thread.sleep(1000);
			List<String> received = ExampleMain.ofRun(consumer, run);
			assertEquals(received.toString(), expected.size(), received.size());
			assertTrue(received.containsAll(expected));
			assertFalse(received.contains(run + " transaction ROLLBACK"));
			assertEquals(0, ExampleMain.ofRun(context.getBean("otherTagConsumer", PrintingConsumer.class), run).size());
		} finally {
			context.close();
		}
	}
}
