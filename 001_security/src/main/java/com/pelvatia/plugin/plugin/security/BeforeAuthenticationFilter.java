/*
 * Declares a hook given the servlet request and response before authentication, with the same
 * signature as the after-authentication hook.
 */
package com.pelvatia.plugin.plugin.security;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface BeforeAuthenticationFilter {
  /**
   * 执行过滤，如果成功，返回true，否则false
   */
  boolean doFilter(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException;
}
