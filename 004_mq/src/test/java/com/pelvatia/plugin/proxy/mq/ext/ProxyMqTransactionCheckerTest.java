/*
 * Checks that the transaction checker goes only by the stored value. COMMIT and ROLLBACK strings
 * map back to their statuses, while a stored UNKNOW and an absent id both give UNKNOW.
 */
package com.pelvatia.plugin.proxy.mq.ext;

import static org.junit.Assert.assertEquals;

import com.pelvatia.plugin.proxy.mq.CacheStore;
import com.pelvatia.plugin.proxy.mq.status.ProxyTransactionStatus;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ProxyMqTransactionCheckerTest {

	@Test
	public void storedStatusDecides() {
		final Map<String, Object> values = new HashMap<String, Object>();
		values.put("c", ProxyTransactionStatus.COMMIT.toString());
		values.put("r", ProxyTransactionStatus.ROLLBACK.toString());
		values.put("u", ProxyTransactionStatus.UNKNOW.toString());
		ProxyMqTransactionChecker checker = new ProxyMqTransactionChecker();
		checker.setCacheStore((CacheStore) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {CacheStore.class},
				(proxy, method, args) -> values.get(args[0])));
		assertEquals(ProxyTransactionStatus.COMMIT, checker.check("c", null, "s", "t"));
		assertEquals(ProxyTransactionStatus.ROLLBACK, checker.check("r", null, "s", "t"));
		assertEquals(ProxyTransactionStatus.UNKNOW, checker.check("u", null, "s", "t"));
		// absent yields null from the map, which covers the missing-key branch.
		assertEquals(ProxyTransactionStatus.UNKNOW, checker.check("absent", null, "s", "t"));
	}
}
