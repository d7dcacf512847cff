/*
 * Spring FactoryBean producing one callback URL string for the client bean named by strategy. When
 * the context is injected, it merges all Properties beans and resolves baseUrl from
 * "<context>.security.baseUrl", falling back to "security.baseUrl", then cuts it at the last
 * occurrence of the context path. getObject computes the URL once and caches it in targetUrl. url,
 * strategy and appendStrategy must therefore be set before the first getObject call.
 */
package com.pelvatia.plugin.plugin.security.impl;

import com.pelvatia.plugin.plugin.security.SecurityHelper;

import java.util.Map;
import java.util.Properties;

import org.pac4j.cas.client.CasClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.util.CollectionUtils;

public class CallbackUrlFactoryBean implements FactoryBean<String>, ApplicationContextAware {
	private final Logger logger = LoggerFactory.getLogger(getClass());
	private String url;
	private String baseUrl;
	private String strategy;
	private String targetUrl;
	private ApplicationContext applicationContext;
	/**
	 * Holds the merged properties; a key in a later Properties bean overwrites the same key from
	 * an earlier one.
	 */
	private Properties mergedProps = new Properties();
	private boolean appendStrategy;

	@Override
	public String getObject() throws Exception {
		if (targetUrl == null) {
			// strategy must name an existing bean, otherwise getBean throws.
			Object client = applicationContext.getBean(strategy);
			// Only a CasClient gets the absolute form baseUrl + url; any other client uses url
			// unchanged.
			if (CasClient.class.isInstance(client)) {
				targetUrl = baseUrl + url;
			} else {
				targetUrl = url;
			}
			if (appendStrategy) {
				// Example: url "/callback?x=1", strategy "cas" gives
				// "/callback?x=1&client_name=cas&rnd=<nanos>"; rnd is fixed after the first call
				// because of caching.
				if (targetUrl.contains("?")) {
					targetUrl += "&client_name=" + strategy + "&rnd=" + System.nanoTime();
				} else {
					targetUrl += "?client_name=" + strategy + "&rnd=" + System.nanoTime();
				}
			}
		}
		return targetUrl;
	}

	@Override
	public Class<?> getObjectType() {
		return String.class;
	}

	@Override
	public boolean isSingleton() {
		// Spring caches the single string, so getObject's result is reused.
		return true;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setStrategy(String strategy) {
		this.strategy = strategy;
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this.applicationContext = applicationContext;
		Map<String, Properties> propsMapping = applicationContext.getBeansOfType(Properties.class);
		if (propsMapping != null) {
			for (Properties props : propsMapping.values()) {
				CollectionUtils.mergePropertiesIntoMap(props, mergedProps);
			}
		}
		String context = SecurityHelper.getContextPath();
		// Example: context path "/app/" becomes "app", so the lookup key is
		// "app.security.baseUrl".
		if (context.startsWith("/")) {
			context = context.substring(1);
		}
		if (context.endsWith("/")) {
			context = context.substring(0, context.length() - 1);
		}
		this.baseUrl = mergedProps.getProperty(context + ".security.baseUrl", mergedProps.getProperty("security.baseUrl"));

		int lastIdx = this.baseUrl.lastIndexOf(SecurityHelper.getContextPath());
		if (lastIdx != -1) {
			this.baseUrl = this.baseUrl.substring(0, lastIdx);
		}
	}

	public void setAppendStrategy(boolean appendStrategy) {
		this.appendStrategy = appendStrategy;
	}
}
