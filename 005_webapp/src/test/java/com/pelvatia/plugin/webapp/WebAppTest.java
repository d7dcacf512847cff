/*
 * Starts one Jetty server on a free port serving src/main/webapp twice; only /webapp gets
 * override-web.xml. Requests use real HTTP with Basic credentials and a fresh cookie jar per test,
 * so a session from one test does not sign in the next. Tests cover sign-in and session reuse,
 * refusal of bad or missing credentials, both request checks, the UserInfoService replacing the
 * built-in users, and the CAS callback URL.
 */
package com.pelvatia.plugin.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Scanner;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Runs the real web.xml in Jetty twice: /plain as it ships, /webapp with the application beans of test-beans.xml.
 */
public class WebAppTest {
	private static Server server;
	private static WebAppContext checked;

	private static WebAppContext webApp(String contextPath) {
		WebAppContext context = new WebAppContext("src/main/webapp", contextPath);
		// Parent loader first, so the web apps use the test classpath's classes, TestBeans
		// included.
		context.setParentLoaderPriority(true);
		return context;
	}

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 picks any free port; get reads the actual port from the first connector.
		server = new Server(0);
		checked = webApp("/webapp");
		checked.setOverrideDescriptor("src/test/resources/override-web.xml");
		server.setHandler(new ContextHandlerCollection(webApp("/plain"), checked));
		server.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	@Before
	public void newCookieJar() {
		// Resetting the default cookie handler before each test makes HttpURLConnection forget the
		// previous session.
		CookieHandler.setDefault(new CookieManager());
	}

	/** Answers status and body, following redirects with the credentials as curl -L -u does. */
	private static String get(String path, String credentials) throws Exception {
		int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
		if (credentials != null) {
			// Preemptive Basic header: Base64 of the UTF-8 bytes of name:password.
			connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
		}
		int status = connection.getResponseCode();
		// For statuses of 400 and above the body is on getErrorStream, which may be null; that
		// case becomes an empty stream below.
		InputStream body = status < 400 ? connection.getInputStream() : connection.getErrorStream();
		// The \A delimiter makes next() return the whole body at once.
		Scanner scanner = new Scanner(body == null ? new java.io.ByteArrayInputStream(new byte[0]) : body, "UTF-8").useDelimiter("\\A");
		return status + " " + (scanner.hasNext() ? scanner.next() : "");
	}

	@Test
	public void echoesForSignedInUser() throws Exception {
		assertEquals("200 Echo:&lt;b&gt;hi&lt;/b&gt;:admin", get("/plain/rest/echo.do?message=%3Cb%3Ehi%3C/b%3E", "admin:password"));
		// This call sends no credentials yet succeeds through the session cookie set by the first;
		// the message comes back HTML-escaped.
		assertEquals("200 Echo:again:admin", get("/plain/rest/echo.do?message=again", null));
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		assertTrue(get("/plain/rest/echo.do?message=x", "admin:wrong").startsWith("401 "));
		assertTrue(get("/plain/rest/echo.do?message=x", null).startsWith("401 "));
	}

	@Test
	public void applicationChecksStopTheRequest() throws Exception {
		assertEquals("403 stopped before", get("/webapp/rest/echo.do?message=x&stop=before", null));
		// The after check only runs for a signed-in user, hence svc:any; the before check runs
		// without credentials.
		assertEquals("403 stopped after", get("/webapp/rest/echo.do?message=x&stop=after", "svc:any"));
	}

	@Test
	public void userInfoServiceDecides() throws Exception {
		assertEquals("200 Echo:x:svc", get("/webapp/rest/echo.do?message=x", "svc:any"));
		// A fresh cookie jar keeps the svc session from carrying over. admin:password, which signs
		// in on /plain, is refused here by the user service.
		newCookieJar();
		assertTrue(get("/webapp/rest/echo.do?message=x", "admin:password").startsWith("401 "));
	}

	@Test
	public void casCallbackUrlGetsBaseUrl() throws Exception {
		// Read from the /webapp Spring context. Unlike the context-relative URL of the other
		// client in UrlFactoryBeanTest, this callback carries the base URL.
		String url = WebApplicationContextUtils.getWebApplicationContext(checked.getServletContext()).getBean("casCallbackUrl", String.class);
		assertTrue(url, url.matches("http://localhost:8080/webapp/callback\\?client_name=casClient&rnd=\\d+"));
	}
}
