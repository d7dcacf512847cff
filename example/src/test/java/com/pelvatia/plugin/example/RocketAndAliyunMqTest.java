/*
 * Starts one LocalMqHost for the whole class and publishes its name server and ONS addresses as
 * system properties that the RocketMQ and AliyunMQ contexts read. Each test then runs the shared
 * send-and-check, or checks that a message is delivered again after the consumer's first answer
 * was RECONSUME_LATER.
 */
package com.pelvatia.plugin.example;

import static org.junit.Assert.assertEquals;

import com.pelvatia.plugin.proxy.mq.ProxyMessage;
import com.pelvatia.plugin.proxy.mq.ProxyMessageProducer;
import com.pelvatia.plugin.stubs.LocalMqHost;

import java.net.ServerSocket;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class RocketAndAliyunMqTest {
	private static LocalMqHost host;

	private static boolean free(int port) {
		// Binding a socket and closing it at once tells whether the port is free right now.
		try (ServerSocket socket = new ServerSocket(port)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@BeforeClass
	public static void startHost() throws Exception {
		int brokerPort;
		// The broker also takes brokerPort - 2 and brokerPort + 1, so a port from the system is
		// kept only if both neighbours are free too; for 40000, ports 39998 and 40001 must be
		// free.
		do {
			try (ServerSocket socket = new ServerSocket(0)) {
				brokerPort = socket.getLocalPort();
			}
		} while (!free(brokerPort - 2) || !free(brokerPort + 1));
		// Port 0 lets the name server and the address endpoint pick free ports; topic example
		// exists before any consumer starts.
		host = new LocalMqHost(0, brokerPort, 0, "example");
		// These are set once, before any test builds its context.
		System.setProperty("mq.rocket.namesrvaddr", host.getNamesrvAddr());
		System.setProperty("mq.onsAddr", host.getOnsAddr());
	}

	@AfterClass
	public static void stopHost() {
		host.shutdown();
	}

	@Test
	public void rocketMq() throws Exception {
		MqTestSupport.sendAndCheck(MqTestSupport.context("RocketMQ"), 60000);
	}

	@Test
	public void aliyunMq() throws Exception {
		MqTestSupport.sendAndCheck(MqTestSupport.context("AliyunMQ"), 60000);
	}

	/** The consumer, registered for the given message types, asks for RECONSUME_LATER the first time it gets a message. */
	private static void deliveredAgainAfterReconsumeLater(String strategy, String messageTypes) throws Exception {
		System.setProperty("mq.strategy", strategy);
		// Chooses the message types the reconsume-later consumer registers for, per test.
		System.setProperty("consumer.messageTypes", messageTypes);
		ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("example.xml", "reconsume-later-consumer.xml");
		try {
			String run = "later-" + System.nanoTime();
			context.getBean(ProxyMessageProducer.class).send(new ProxyMessage("example", "TagA", run + " later"));
			// Exactly one content is expected because the first delivery is answered with
			// RECONSUME_LATER without being recorded, so an arrival shows it was delivered again.
			assertEquals(Arrays.asList(run + " later"), ExampleMain.await(context.getBean("consumer", PrintingConsumer.class), run, 1, 60000));
		} finally {
			context.close();
		}
	}

	@Test
	public void aliyunMqDeliversAgainAfterReconsumeLater() throws Exception {
		deliveredAgainAfterReconsumeLater("AliyunMQ", "SYNCHRONIZATION");
	}

	@Test
	public void rocketMqOrderedConsumerDeliversAgainAfterReconsumeLater() throws Exception {
		deliveredAgainAfterReconsumeLater("RocketMQ", "ORDERED");
	}
}
