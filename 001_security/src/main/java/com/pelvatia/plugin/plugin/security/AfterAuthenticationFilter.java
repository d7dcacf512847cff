/*
 * Declares a hook given the servlet request and response after authentication, which may throw
 * IOException or ServletException.
 */
package com.pelvatia.plugin.plugin.security;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface AfterAuthenticationFilter {
  /**
   * 执行过滤，如果成功，返回true，否则false
   */
  boolean doFilter(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException;
}
