/*
 * Invokes each BeforeAuthenticationFilter bean from the Spring context on an HTTP request, and
 * only then hands the request to the rest of the chain. The delegates come from
 * setApplicationContext; before that call the filter is a pure pass-through. A false result from
 * any delegate ends the loop and the request stops here. If either the request or the response is
 * not HTTP, no delegate runs and the chain proceeds.
 */
package com.pelvatia.plugin.plugin.security.impl;

import com.pelvatia.plugin.plugin.security.BeforeAuthenticationFilter;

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
 * 依次调用所有BeforeAuthenticationFilter，任一返回false则中断过滤链
 */
public class BeforeAuthenticationInvokerFilter implements Filter, ApplicationContextAware {
	private final Logger logger = LoggerFactory.getLogger(getClass());
	/**
	 * Values of the bean map in its iteration order; stays null until setApplicationContext is
	 * called.
	 */
	private Collection<BeforeAuthenticationFilter> authFilters;

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		if (logger.isInfoEnabled()) {
			logger.info("BeforeAuthenticationInvokerFilter init");
		}
	}

	@Override
	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
		if (authFilters != null) {
			boolean doFilter = true;
			for (BeforeAuthenticationFilter authenticationFilter : authFilters) {
				// Skipped for non-HTTP requests, leaving doFilter true so the request continues.
				if (servletRequest instanceof HttpServletRequest && servletResponse instanceof HttpServletResponse) {
					doFilter = authenticationFilter.doFilter((HttpServletRequest) servletRequest, (HttpServletResponse) servletResponse);
					if (!doFilter) {
						break;
					}
				}
			}

			// Not calling filterChain ends processing; the rejecting delegate owns the response.
			if (!doFilter) {
				return;
			}
		}
		filterChain.doFilter(servletRequest, servletResponse);
	}

	@Override
	public void destroy() {
		if (logger.isInfoEnabled()) {
			logger.info("BeforeAuthenticationInvokerFilter destroy");
		}
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		// An empty bean map gives an empty collection, so all requests continue.
		Map<String, BeforeAuthenticationFilter> beforeAuthFilterMapping = applicationContext.getBeansOfType(BeforeAuthenticationFilter.class);
		if (beforeAuthFilterMapping != null) {
			this.authFilters = beforeAuthFilterMapping.values();
		}
	}
}
