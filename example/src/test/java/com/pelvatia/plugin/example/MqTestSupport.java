package com.pelvatia.plugin.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/** Runs ExampleMain.sendAll through example.xml with a second consumer of another tag, and checks what arrived. */
class MqTestSupport {

	static ClassPathXmlApplicationContext context(String strategy) {
		System.setProperty("mq.strategy", strategy);
		return new ClassPathXmlApplicationContext("example.xml", "other-tag-consumer.xml");
	}

	/** Waits until every expected message of the run arrived, then checks that nothing else of it did. */
	static void sendAndCheck(ClassPathXmlApplicationContext context, long timeoutMillis) throws Exception {
		try {
			String run = "run-" + System.nanoTime();
			List<String> expected = ExampleMain.sendAll(context, run);
			PrintingConsumer consumer = context.getBean("consumer", PrintingConsumer.class);
			ExampleMain.await(consumer, run, expected.size(), timeoutMillis);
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
