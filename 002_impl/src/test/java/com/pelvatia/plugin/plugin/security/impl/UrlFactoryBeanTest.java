/*
 * Tests the two URL factory beans. ContextUrlFactoryBean prefixes relative URLs with the servlet
 * context path that SecurityContextConfigListener captured, and leaves http and https URLs alone.
 * CallbackUrlFactoryBean appends the client name and a random number as query parameters, and
 * returns the same string on each getObject call.
 */
package com.pelvatia.plugin.plugin.security.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;

import org.junit.BeforeClass;
import org.junit.Test;
import org.pac4j.http.client.indirect.IndirectBasicAuthClient;
import org.springframework.context.support.StaticApplicationContext;

public class UrlFactoryBeanTest {

	@BeforeClass
	public static void contextPath() {
		// Proxy ServletContext that reports /app as the context path and null for everything else.
		ServletContext servletContext = (ServletContext) Proxy.newProxyInstance(UrlFactoryBeanTest.class.getClassLoader(),
				new Class[] {ServletContext.class}, (proxy, method, args) -> "getContextPath".equals(method.getName()) ? "/app" : null);
		// The factory bean is given no servlet context, so it must take the path this listener
		// recorded once for the class.
		new SecurityContextConfigListener().contextInitialized(new ServletContextEvent(servletContext));
	}

	private static String contextUrl(String url) throws Exception {
		ContextUrlFactoryBean factoryBean = new ContextUrlFactoryBean();
		factoryBean.setUrl(url);
		return factoryBean.getObject();
	}

	@Test
	public void contextPathIsAddedUnlessAbsolute() throws Exception {
		assertEquals("/app/callback", contextUrl("/callback"));
		// A missing leading slash is added: callback becomes /app/callback.
		assertEquals("/app/callback", contextUrl("callback"));
		assertEquals("https://cas.example/login", contextUrl("https://cas.example/login"));
		assertEquals("http://cas.example/login", contextUrl("http://cas.example/login"));
	}

	private static String callbackUrl(Object client, String url) throws Exception {
		StaticApplicationContext context = new StaticApplicationContext();
		Properties props = new Properties();
		props.setProperty("security.baseUrl", "http://localhost:8080/app");
		context.getBeanFactory().registerSingleton("props", props);
		context.getBeanFactory().registerSingleton("client", client);
		CallbackUrlFactoryBean factoryBean = new CallbackUrlFactoryBean();
		factoryBean.setUrl(url);
		factoryBean.setStrategy("client");
		factoryBean.setAppendStrategy(true);
		factoryBean.setApplicationContext(context);
		String callbackUrl = factoryBean.getObject();
		// assertSame shows the URL is built once and cached, so its random part stays the same.
		assertSame(callbackUrl, factoryBean.getObject());
		return callbackUrl;
	}

	@Test
	public void otherClientKeepsUrl() throws Exception {
		// For this client type, security.baseUrl is not prefixed and the URL stays
		// context-relative. client_name is the strategy bean name, joined with & after the
		// existing query.
		String url = callbackUrl(new IndirectBasicAuthClient(), contextUrl("/callback?a=1"));
		assertTrue(url, url.matches("/app/callback\\?a=1&client_name=client&rnd=\\d+"));
	}
}
