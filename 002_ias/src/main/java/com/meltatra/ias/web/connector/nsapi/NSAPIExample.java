/*
 * Builds the arrays that the native side would pass for one form POST, with a versioned cookie, an
 * Accept-Language list and SSI parameters. It hands them and the body to NSAPIConnector.service.
 * It then prints what a servlet would read back: method, URI and paths, addresses, headers,
 * locales, session id, cookies, query and parameter values.
 */
package com.meltatra.ias.web.connector.nsapi;

import com.meltatra.ias.web.WebModule;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Collections;

import javax.servlet.http.Cookie;

/**
 * Does the native side's part for one POST: fills the request's arrays, hands them and the body
 * to the connector, and prints what a servlet reads from the request.
 */
public class NSAPIExample {

	public static void main(String[] args) throws Exception {
		NSAPIConnector connector = new NSAPIConnector();
		// createRequest casts the container to Context for each new request, so the container is
		// set before service is called.
		connector.setContainer(new WebModule());
		// The body is 30 characters long, and that length is passed twice: in the string slot
		// after the host and again in ints[3].
		String body = "name=Duke&greeting=Hello+there";
		// $Version applies to both cookies, and $Path=/app attaches to JSESSIONID, the cookie
		// before it. The same text also goes into the cookie byte slot, bytes[4].
		String cookie = "$Version=1; JSESSIONID=A1B2C3; $Path=/app; theme=dark";
		// Locales come back ordered by q: fr-CH first with the default of 1, then en at 0.8, then
		// de at 0.5.
		String accept = "de;q=0.5, fr-CH, en;q=0.8";
		// Fixed slots, then header name/value pairs up to a null, then SSI parameter pairs.
		String[] strs = { "127.0.0.1", "HTTP/1.1", "POST", "localhost:8080", String.valueOf(body.length()),
			cookie, "application/x-www-form-urlencoded", null, accept, null, null, null, null, "localhost",
			"Host", "localhost:8080", "Content-Type", "application/x-www-form-urlencoded", "Cookie", cookie,
			"Accept-Language", accept, "Accept", "text/html, \"text/x-a,b\"", null,
			"include", "footer.html" };
		// The byte slots hold the request URI, the servlet path, the path info, the query, the
		// cookie bytes, and the error URI, which is null here.
		byte[][] bytes = { "/app/hello".getBytes(), "/hello".getBytes(), "/extra".getBytes(), "lang=en&name=World".getBytes(),
			cookie.getBytes(), null };
		// The int slots hold port 8080, a not-secure flag, no key size, the body length, and -1
		// for no error status.
		int[] ints = { 8080, 0, 0, body.length(), -1 };
		// service stores the body stream in the connector's ThreadLocal before it builds the
		// request, so the body can be read only on this thread.
		NSAPIRequest request = connector.service(strs, bytes, ints, new ByteArrayInputStream(body.getBytes()));

		System.out.println(request.getMethod() + " " + request.getRequestURI() + " " + request.getProtocol()
			+ " (servlet path " + request.getServletPath() + ", path info " + request.getPathInfo() + ")");
		System.out.println("from " + request.getRemoteAddr() + " (" + request.getRemoteHost() + ") to "
			+ request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort());
		System.out.println("headers: " + Collections.list(request.getHeaderNames()));
		// The quoted "text/x-a,b" stays one value, because values are split only at commas outside
		// quotes.
		System.out.println("Accept values: " + Collections.list(request.getHeaders("Accept")));
		System.out.println("locales: " + Collections.list(request.getLocales()));
		// Prints A1B2C3, which was taken from the JSESSIONID cookie.
		System.out.println("session id: " + request.getRequestedSessionId() + " (from cookie: "
			+ request.isRequestedSessionIdFromCookie() + ")");
		Cookie[] cookies = request.getCookies();
		for (int i = 0; i < cookies.length; i++)
			System.out.println("cookie " + cookies[i].getName() + "=" + cookies[i].getValue()
				+ " version " + cookies[i].getVersion() + " path " + cookies[i].getPath());
		System.out.println("query: " + request.getQueryString());
		String[] names = { "lang", "name", "greeting", "include" };
		// Values come from the query first, then the body, then the SSI pairs. For example, name
		// gives World and then Duke, and greeting decodes + to a space.
		for (int i = 0; i < names.length; i++)
			System.out.println("parameter " + names[i] + " = " + Arrays.asList(request.getParameterValues(names[i])));
	}
}
