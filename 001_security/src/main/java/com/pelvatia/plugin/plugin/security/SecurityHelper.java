/*
 * Exposes per-thread user info and one context path shared by all threads, through static getters.
 */
package com.pelvatia.plugin.plugin.security;

public final class SecurityHelper {
  /**
   * Each thread sees only its own value, and get returns null until one is set on that thread.
   */
  private static final ThreadLocal<UserInfo> CURRENT_USER_INFO = new ThreadLocal<UserInfo>();
  private static String CONTEXT_PATH;

  public static UserInfo getCurrentUserInfo() {
    return CURRENT_USER_INFO.get();
  }

  public static String getContextPath() {
    return CONTEXT_PATH;
  }

}
