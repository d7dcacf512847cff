/*
 * Mutable user record holding a username, a password and a map of named properties of any type.
 * Because it is Serializable, it can only be serialized if every stored property value is
 * serializable too.
 */
package com.pelvatia.plugin.plugin.security.impl;

import com.pelvatia.plugin.plugin.security.UserInfo;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 当前用户信息，保存在HTTP session中
 */
public class SecurityUserInfo implements UserInfo, Serializable {
	private String username;
	private String password;
	private Map<String, Object> properties = new HashMap<String, Object>();

	@Override
	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	@Override
	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	@Override
	public <T> T getProperty(String name, Class<T> clazz) {
		// A missing name gives null, and a stored value of another type makes clazz.cast throw
		// ClassCastException.
		return clazz.cast(properties.get(name));
	}

	@Override
	public <T> void setProperty(String name, T value) {
		properties.put(name, value);
	}

	@Override
	public String toString() {
		// Printing this object shows only the username, never the password.
		return username;
	}
}
