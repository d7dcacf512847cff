/*
 * Tests SecurityAuthenticator against a context that holds a Properties bean and, optionally, a
 * UserInfoService bean. Users come from the security.authenticator.store property as entries such
 * as alice:a1 or bob:secret:[a,b], with an optional bracketed list after the password. With no
 * store nobody signs in. When a UserInfoService bean is present it alone decides, and store users
 * no longer count. Every refusal surfaces as a pac4j CredentialsException.
 */
package com.pelvatia.plugin.plugin.security.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.pelvatia.plugin.plugin.security.SecurityException;
import com.pelvatia.plugin.plugin.security.UserInfoService;

import java.util.Properties;

import org.junit.Test;
import org.pac4j.core.credentials.UsernamePasswordCredentials;
import org.pac4j.core.exception.CredentialsException;
import org.springframework.context.support.StaticApplicationContext;

public class SecurityAuthenticatorTest {

	private SecurityAuthenticator authenticator(String store, Object userInfoService) {
		StaticApplicationContext context = new StaticApplicationContext();
		Properties props = new Properties();
		if (store != null) {
			props.setProperty("security.authenticator.store", store);
		}
		context.getBeanFactory().registerSingleton("props", props);
		if (userInfoService != null) {
			context.getBeanFactory().registerSingleton("userInfoService", userInfoService);
		}
		SecurityAuthenticator authenticator = new SecurityAuthenticator();
		authenticator.setApplicationContext(context);
		return authenticator;
	}

	/**
	 * The credentials are returned because validate attaches the user profile to them on success.
	 */
	private UsernamePasswordCredentials check(SecurityAuthenticator authenticator, String username, String password) throws Exception {
		UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(username, password, "test");
		// The web context is null; the authenticator signs users in without it.
		authenticator.validate(credentials, null);
		return credentials;
	}

	private void refused(SecurityAuthenticator authenticator, String username, String password) throws Exception {
		try {
			check(authenticator, username, password);
			// fail throws AssertionError, which the catch below does not swallow, so an accepted
			// login fails the test.
			fail("accepted " + username + ":" + password);
		} catch (CredentialsException expected) {
		}
	}

	@Test
	public void storeUsersWithRolesSignInAndOthersAreRefused() throws Exception {
		SecurityAuthenticator authenticator = authenticator("alice:a1,bob:secret:[a,b],carol:c3:[x]", null);
		// On success the profile id is the username.
		assertEquals("bob", check(authenticator, "bob", "secret").getUserProfile().getId());
		check(authenticator, "alice", "a1");
		check(authenticator, "carol", "c3");
		refused(authenticator, "bob", "wrong");
		refused(authenticator, "admin", "password");
	}

	@Test
	public void noStoreMeansNoUsers() throws Exception {
		SecurityAuthenticator authenticator = authenticator(null, null);
		refused(authenticator, "admin", "password");
	}

	@Test
	public void userInfoServiceDecides() throws Exception {
		final SecurityException refusal = new SecurityException("no", new IllegalStateException("cause"));
		SecurityAuthenticator authenticator = authenticator("alice:a1", new UserInfoService() {
			public void validate(String username, String password) {
				if (!"svc".equals(username)) {
					throw refusal;
				}
			}
		});
		// svc is not in the store yet is accepted, while alice, valid in the store, is refused
		// below.
		check(authenticator, "svc", "any");
		try {
			check(authenticator, "alice", "a1");
			fail();
		} catch (CredentialsException e) {
			assertEquals("no", e.getMessage());
			// The refusal's message and its cause, not the SecurityException itself, are carried
			// into the CredentialsException.
			assertSame(refusal.getCause(), e.getCause());
		}
	}
}
