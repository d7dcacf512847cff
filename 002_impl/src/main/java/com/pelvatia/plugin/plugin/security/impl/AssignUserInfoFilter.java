/*
 * Makes the current user visible to downstream code by setting SecurityHelper's private static
 * thread-local CURRENT_USER_INFO for the length of the request. The user is read from the existing
 * HTTP session under "__CURRENT_USER_INFO". Failing that, it is built from the pac4j profile
 * attached to the Shiro subject and cached in the session. The thread-local is reset to null in a
 * finally block so a reused thread does not keep one request's user after the chain returns.
 */
package com.pelvatia.plugin.plugin.security.impl;

import com.pelvatia.plugin.plugin.security.SecurityHelper;
import com.pelvatia.plugin.plugin.security.UserInfo;

import io.buji.pac4j.subject.Pac4jPrincipal;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.PrincipalCollection;
import org.pac4j.core.profile.CommonProfile;

/**
 * 分配用户信息过滤器
 */
public class AssignUserInfoFilter implements Filter {

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
	}

	@Override
	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
		HttpSession session = null;
		if (servletRequest instanceof HttpServletRequest) {
			HttpServletRequest request = (HttpServletRequest) servletRequest;
			// getSession(false) creates no session, so a request without one gets no caching.
			session = request.getSession(false);
		}

		SecurityUserInfo userInfo = null;
		if (session != null) {
			// Anything other than a SecurityUserInfo stored under this key makes the cast throw
			// ClassCastException.
			userInfo = (SecurityUserInfo) session.getAttribute("__CURRENT_USER_INFO");
		}

		// Records where the user came from, so a user already read from the session is not written
		// back.
		boolean userFromSession = userInfo != null;
		if (userInfo == null) {
			PrincipalCollection principals = SecurityUtils.getSubject().getPrincipals();
			if (principals != null) {
				Pac4jPrincipal principal = principals.oneByType(Pac4jPrincipal.class);
				if (principal != null) {
					CommonProfile profile = principal.getProfile();
					userInfo = new SecurityUserInfo();
					// Username is the profile id; password is the "password" attribute, or null
					// when absent; then all profile attributes are copied as properties.
					userInfo.setUsername(profile.getId());
					userInfo.setPassword(profile.getAttribute("password", String.class));
					Map<String, Object> attributes = profile.getAttributes();
					if (attributes != null) {
						for (Map.Entry<String, Object> entry : attributes.entrySet()) {
							userInfo.setProperty(entry.getKey(), entry.getValue());
						}
					}
				}
			}
		}

		// Caching needs an existing session; without one the user is rebuilt from the profile on
		// each request.
		if (userInfo != null && !userFromSession && session != null) {
			session.setAttribute("__CURRENT_USER_INFO", userInfo);
		}
		// A null user is also assigned, clearing any value left on this thread.
		assignUserInfo(userInfo);
		try {
			filterChain.doFilter(servletRequest, servletResponse);
		} finally {
			assignUserInfo(null);
		}
	}

	@SuppressWarnings("unchecked")
	private void assignUserInfo(SecurityUserInfo userInfo) {
		try {
			// Reflection reaches the private field; a renamed or missing field throws, and the
			// request fails with SecurityException instead of running without a user.
			Field currentUserInfoField = SecurityHelper.class.getDeclaredField("CURRENT_USER_INFO");
			currentUserInfoField.setAccessible(true);
			// The argument is ignored by Field.get for a static field.
			ThreadLocal<UserInfo> userInfoThreadLocal = (ThreadLocal<UserInfo>) currentUserInfoField.get(SecurityHelper.class);
			userInfoThreadLocal.set(userInfo);
		} catch (Throwable e) {
			throw new SecurityException("Assign thread local userInfo error", e);
		}
	}

	@Override
	public void destroy() {
	}
}
