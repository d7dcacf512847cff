/*
 * Runs every AfterAuthenticationFilter bean in the Spring context against an HTTP request before
 * passing it down the servlet chain. setApplicationContext fills the delegate collection; until it
 * has run, doFilter simply forwards the request. The first delegate returning false stops the
 * loop, and the request goes no further. Requests or responses that are not HTTP skip every
 * delegate and continue down the chain.
 */
package com.pelvatia.plugin.plugin.security.impl;

import com.pelvatia.plugin.plugin.security.AfterAuthenticationFilter;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * 依次调用所有AfterAuthenticationFilter，任一返回false则中断过滤链
 */
public class AfterAuthenticationInvokerFilter implements Filter, ApplicationContextAware {
	private final Logger logger = LoggerFactory.getLogger(getClass());
	/**
	 * Values view of the bean map, iterated in that map's order; null until setApplicationContext
	 * runs.
	 */
	private Collection<AfterAuthenticationFilter> authFilters;

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		if (logger.isInfoEnabled()) {
			logger.info("AfterAuthenticationInvokerFilter init");
		}
	}

	@Override
	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
		if (authFilters != null) {
			boolean doFilter = true;
			for (AfterAuthenticationFilter authenticationFilter : authFilters) {
				// For non-HTTP requests no delegate is called, so doFilter stays true and the
				// chain continues.
				if (servletRequest instanceof HttpServletRequest && servletResponse instanceof HttpServletResponse) {
					doFilter = authenticationFilter.doFilter((HttpServletRequest) servletRequest, (HttpServletResponse) servletResponse);
					if (!doFilter) {
						break;
					}
				}
			}

			// Returning without calling filterChain leaves the response as the rejecting delegate
			// wrote it.
			if (!doFilter) {
				return;
			}
		}
		filterChain.doFilter(servletRequest, servletResponse);
	}

	@Override
	public void destroy() {
		if (logger.isInfoEnabled()) {
			logger.info("AfterAuthenticationInvokerFilter destroy");
		}
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		// With no matching beans this yields an empty map, so authFilters becomes empty and every
		// request passes through.
		Map<String, AfterAuthenticationFilter> afterAuthFilterMapping = applicationContext.getBeansOfType(AfterAuthenticationFilter.class);
		if (afterAuthFilterMapping != null) {
			this.authFilters = afterAuthFilterMapping.values();
		}
	}
}
