/*
 * Checks a username and password, reporting failure by throwing SecurityException.
 */
package com.pelvatia.plugin.plugin.security;

public interface UserInfoService {

  void validate(String username, String password) throws SecurityException;

}
