/*
 * Builds a producer through ProxyProducerFactoryBean for each strategy and checks what it refuses.
 * The message config allows subject orders, tags paid and sent, and only SYNCHRONIZATION and
 * ONEWAY sending. A wrong subject gives IllegalArgumentException. An unlisted tag, a callback send
 * or a transactional send gives IllegalStateException. An unknown strategy makes setup fail with a
 * cause whose message names it.
 */
package com.pelvatia.plugin.proxy.mq.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelvatia.plugin.proxy.mq.CacheStore;
import com.pelvatia.plugin.proxy.mq.ProxyMessage;
import com.pelvatia.plugin.proxy.mq.ProxyMessageProducer;
import com.pelvatia.plugin.proxy.mq.ProxyMessageType;
import com.pelvatia.plugin.proxy.mq.internal.ProxyMessageConfig;

import java.lang.reflect.Proxy;
import java.util.Properties;

import org.junit.Test;
import org.springframework.context.support.StaticApplicationContext;

public class ProxyProducerFactoryBeanTest {

	private static <T> T dummy(Class<T> type, final Object... answers) {
		// Proxy that answers by method name from name/value pairs, e.g. "getSubject", "orders"
		// makes getSubject() return orders; any other method returns null.
		return type.cast(Proxy.newProxyInstance(ProxyProducerFactoryBeanTest.class.getClassLoader(), new Class[] {type},
				(proxy, method, args) -> {
					for (int i = 0; i < answers.length; i += 2) {
						if (answers[i].equals(method.getName())) {
							return answers[i + 1];
						}
					}
					return null;
				}));
	}

	private static ProxyMessageProducer producer(String strategy) throws Exception {
		StaticApplicationContext context = new StaticApplicationContext();
		// The context holds an empty Properties bean and a CacheStore whose methods all return
		// null.
		context.getBeanFactory().registerSingleton("props", new Properties());
		context.getBeanFactory().registerSingleton("cacheStore", dummy(CacheStore.class));
		ProxyMessageRegister register = new ProxyMessageRegister();
		// The factory bean is given no strategy directly; it takes it from this register bean.
		register.setStrategy(strategy);
		context.getBeanFactory().registerSingleton("register", register);
		ProxyProducerFactoryBean factoryBean = new ProxyProducerFactoryBean();
		factoryBean.setMessageConfig(dummy(ProxyMessageConfig.class, "getSubject", "orders", "getTags", new String[] {"paid", "sent"},
				"supportMessageTypes", new ProxyMessageType[] {ProxyMessageType.SYNCHRONIZATION, ProxyMessageType.ONEWAY},
				"getProperties", new Properties()));
		factoryBean.setApplicationContext(context);
		return (ProxyMessageProducer) factoryBean.getObject();
	}

	private static void refused(Class<? extends Exception> expected, Runnable send) {
		try {
			send.run();
			fail("not refused");
		} catch (Exception e) {
			// The exact class is compared, so a subclass of the expected exception fails the
			// check.
			assertEquals(expected, e.getClass());
		}
	}

	@Test
	public void eachStrategyRefusesWhatTheConfigDoesNotAllow() throws Exception {
		for (String strategy : new String[] {"RocketMQ", "AliyunMQ", "RedisMQ"}) {
			final ProxyMessageProducer producer = producer(strategy);
			refused(IllegalArgumentException.class, () -> producer.send(new ProxyMessage("other", "paid", "x")));
			refused(IllegalStateException.class, () -> producer.send(new ProxyMessage("orders", "lost", "x")));
			// A callback send and sendInTransaction are refused because the config allows only
			// SYNCHRONIZATION and ONEWAY.
			refused(IllegalStateException.class, () -> producer.send(new ProxyMessage("orders", "paid", "x"), null));
			refused(IllegalStateException.class, () -> producer.sendInTransaction(new ProxyMessage("orders", "paid", "x"), null, null));
		}
	}

	@Test
	public void unknownStrategyIsRefused() {
		try {
			producer("Kafka");
			fail();
		} catch (Exception e) {
			// The failure arrives wrapped, so the strategy name is looked for in the cause's
			// message.
			assertTrue(e.getCause().getMessage(), e.getCause().getMessage().contains("Kafka"));
		}
	}
}
