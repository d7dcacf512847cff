package com.pelvatia.plugin.plugin.security.impl;

import com.pelvatia.plugin.plugin.security.SecurityHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.FactoryBean;

/**
 * context配置的url处理<br>
 * 如果url是以/开始或者不以/开始，则会添加当前context；以http://或https://开始的url保持不变
 */
public class ContextUrlFactoryBean implements FactoryBean<String> {
	private final Logger logger = LoggerFactory.getLogger(getClass());

	private String url;
	
	@Override
	public String getObject() throws Exception {
		return url;
	}

	@Override
	public Class<?> getObjectType() {
		return String.class;
	}

	@Override
	public boolean isSingleton() {
		return true;
	}
	
	/**
	 * The prefix is read when setUrl runs, so the result depends on what SecurityHelper holds at
	 * that time. With "/app", both "login" and "/login" become "/app/login", and null stays null.
	 */
	public void setUrl(String url) {
		if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
			this.url = url;
		} else if (url != null && !url.startsWith("/")) {
			this.url = SecurityHelper.getContextPath() + "/" + url;
		} else if (url != null){
			this.url = SecurityHelper.getContextPath() + url;
		} else {
			this.url = null;
		}
		logger.debug("origin url[" + url + "] calculated url[" + this.url + "]");
	}

}
