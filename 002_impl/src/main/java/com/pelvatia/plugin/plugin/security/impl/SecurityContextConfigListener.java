/*
 * On web application startup, uses reflection to write the servlet context's path into
 * SecurityHelper's CONTEXT_PATH field; shutdown only logs. Any failure to set the field is
 * rethrown rather than ignored.
 */
package com.pelvatia.plugin.plugin.security.impl;

import com.pelvatia.plugin.plugin.security.SecurityHelper;

import java.lang.reflect.Field;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecurityContextConfigListener implements ServletContextListener {
	private final Logger logger = LoggerFactory.getLogger(getClass());

	@Override
	public void contextInitialized(ServletContextEvent servletContextEvent) {
		logger.debug("SecurityContextConfigListener destroyed");
		
		try {
			Field field = SecurityHelper.class.getDeclaredField("CONTEXT_PATH");
			field.setAccessible(true);
			// Passing the Class object as the target works only because the target is ignored for
			// a static field; setAccessible lets the write bypass Java access checks.
			field.set(SecurityHelper.class, servletContextEvent.getServletContext().getContextPath());
			
			if (logger.isDebugEnabled()) {
				logger.debug("Set SecurityHelper.CONTEXT_PATH[" + 
						SecurityHelper.getContextPath() + "]");
			}
		} catch (Throwable t) {
			// Wraps any reflection failure, keeping it as the cause, so a missing or inaccessible
			// field surfaces at startup instead of being swallowed.
			throw new SecurityException("Set SecurityHelper.CONTEXT_PATH error", t);
		}
	}

	@Override
	public void contextDestroyed(ServletContextEvent servletContextEvent) {
		logger.debug("SecurityContextConfigListener destroyed");
	}

}
