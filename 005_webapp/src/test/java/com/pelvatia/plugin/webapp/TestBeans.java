/*
 * Before and After share stop, which lets the request through unless the stop parameter names
 * their place. In that case it answers 403 with stopped plus that place. Users accepts only svc,
 * with any password, and refuses everyone else with a SecurityException.
 */
package com.pelvatia.plugin.webapp;

import com.pelvatia.plugin.plugin.security.AfterAuthenticationFilter;
import com.pelvatia.plugin.plugin.security.BeforeAuthenticationFilter;
import com.pelvatia.plugin.plugin.security.SecurityException;
import com.pelvatia.plugin.plugin.security.UserInfoService;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Application beans of the test context: checks that stop a request on ?stop=..., and a user service.
 */
public class TestBeans {

	/**
	 * where is the receiver of equals, so a missing stop parameter simply passes. Returning false
	 * tells the invoker the response is already written.
	 */
	static boolean stop(String where, HttpServletRequest req, HttpServletResponse res) throws IOException {
		if (!where.equals(req.getParameter("stop"))) {
			return true;
		}
		// The status is set before the body is written, since writing may commit the response.
		res.setStatus(403);
		res.getWriter().print("stopped " + where);
		return false;
	}

	public static class Before implements BeforeAuthenticationFilter {
		public boolean doFilter(HttpServletRequest req, HttpServletResponse res) throws IOException {
			return stop("before", req, res);
		}
	}

	public static class After implements AfterAuthenticationFilter {
		public boolean doFilter(HttpServletRequest req, HttpServletResponse res) throws IOException {
			return stop("after", req, res);
		}
	}

	public static class Users implements UserInfoService {
		public void validate(String username, String password) {
			if (!"svc".equals(username)) {
				throw new SecurityException("unknown user " + username);
			}
		}
	}
}
