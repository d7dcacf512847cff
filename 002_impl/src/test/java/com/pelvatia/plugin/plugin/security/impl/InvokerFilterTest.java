/*
 * Tests that both invoker filters call every authentication filter bean found in the application
 * context, in registration order, and stop at the first one that answers false. A shared call log
 * records each filter's name, and the word chain when the servlet chain is reached, so each
 * assertion checks the whole sequence.
 */
package com.pelvatia.plugin.plugin.security.impl;

import static org.junit.Assert.assertEquals;

import com.pelvatia.plugin.plugin.security.AfterAuthenticationFilter;
import com.pelvatia.plugin.plugin.security.BeforeAuthenticationFilter;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.support.StaticApplicationContext;

public class InvokerFilterTest {
	private final List<String> calls = new ArrayList<String>();

	private <T> T dummy(Class<T> type) {
		// Proxy that answers null to every method; the filters under test never read the request
		// or response.
		return type.cast(Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {type}, (proxy, method, args) -> null));
	}

	private List<String> run(Filter filter, Object... authFilters) throws Exception {
		StaticApplicationContext context = new StaticApplicationContext();
		for (int i = 0; i < authFilters.length; i++) {
			context.getBeanFactory().registerSingleton("filter" + i, authFilters[i]);
		}
		((ApplicationContextAware) filter).setApplicationContext(context);
		// The chain only appends chain, so that entry shows the invoker let the request through.
		filter.doFilter(dummy(HttpServletRequest.class), dummy(HttpServletResponse.class), (req, res) -> calls.add("chain"));
		return calls;
	}

	private BeforeAuthenticationFilter before(final String name, final boolean result) {
		// List.add always returns true, so the lambda logs its name and then answers result.
		return (req, res) -> calls.add(name) && result;
	}

	private AfterAuthenticationFilter after(final String name, final boolean result) {
		return (req, res) -> calls.add(name) && result;
	}

	@Test
	public void beforeFiltersStopAtFirstFalse() throws Exception {
		assertEquals("[a, b, chain]", run(new BeforeAuthenticationInvokerFilter(), before("a", true), before("b", true)).toString());
		// calls is shared between both runs, so it is cleared before the second.
		calls.clear();
		// Once a answers false, neither b nor the chain runs.
		assertEquals("[a]", run(new BeforeAuthenticationInvokerFilter(), before("a", false), before("b", true)).toString());
	}

	@Test
	public void afterFiltersStopAtFirstFalse() throws Exception {
		assertEquals("[a, b]", run(new AfterAuthenticationInvokerFilter(), after("a", true), after("b", false)).toString());
	}
}
