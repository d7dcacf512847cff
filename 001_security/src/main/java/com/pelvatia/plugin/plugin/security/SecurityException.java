/*
 * Unchecked exception with a message and optional cause; the authenticator copies its message and
 * cause onto the CredentialsException it raises.
 */
package com.pelvatia.plugin.plugin.security;

/**
 * 用户校验失败时由UserInfoService抛出
 */
public class SecurityException extends RuntimeException {

  public SecurityException(String message) {
    super(message);
  }

  public SecurityException(String message, Throwable cause) {
    super(message, cause);
  }
}
