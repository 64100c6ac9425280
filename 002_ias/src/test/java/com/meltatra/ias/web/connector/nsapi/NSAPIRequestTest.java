/*
 * Drives NSAPIRequest through NSAPIConnector.service, using arrays laid out as the native side
 * gives them. It checks the request line, connection data, headers, locale order, session id,
 * cookies, parameter charsets, body length handling, certificate and error attributes, and
 * refilling after recycle. Each test changes slots in fixed, headers, ssi, bytes and ints,
 * starting from what setUp fills in, then calls request(), which joins the string lists and wraps
 * body as the stream. module is the connector's container and holds the cookie-encoding,
 * locale-charset map and form-hint settings that some tests change.
 */
package com.meltatra.ias.web.connector.nsapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.meltatra.ias.tools.common.dd.webapp.LocaleCharsetMap;
import com.meltatra.ias.web.WebModule;

import java.io.ByteArrayInputStream;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.Cookie;

import org.junit.Before;
import org.junit.Test;

public class NSAPIRequestTest {

	/**
	 * PEM body of the certificate that the tests expect to have subject CN=client. One test passes
	 * it bare, another wraps it in BEGIN and END lines.
	 */
	static final String CERT = "MIIBdzCCAR2gAwIBAgIUQCDPpFRyOVrQWD3ON0DujJ/5eA0wCgYIKoZIzj0EAwIw\n"
		+ "ETEPMA0GA1UEAwwGY2xpZW50MB4XDTI2MTIxNjEzMzU1NVoXDTI2MTIxNzEzMzU1\n"
		+ "NVowETEPMA0GA1UEAwwGY2xpZW50MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE\n"
		+ "XsR2qnQiU3yRbE/h+RgS48VOUlHRf1GZFi1gXbKQUbAo6qizJE6t3AJu6kDhnwqK\n"
		+ "OKHcacX+1VhmpHGhLvfHMaNTMFEwHQYDVR0OBBYEFIPnxI/rBcxIqZdyVVvYTaXF\n"
		+ "Xp+HMB8GA1UdIwQYMBaAFIPnxI/rBcxIqZdyVVvYTaXFXp+HMA8GA1UdEwEB/wQF\n"
		+ "MAMBAf8wCgYIKoZIzj0EAwIDSAAwRQIgPL5JFGvS8McMCIMwSkXAU2IOMv+daBRR\n"
		+ "1oCUjgF9k3UCIQC+MW9mN+sF0hOpAegYybbPJek8dmicphMxuCUn0kNA6A==\n";

	WebModule module = new WebModule();
	NSAPIConnector connector = new NSAPIConnector();
	/** The native side's arrays: fixed string slots, header and SSI pairs, byte slots, int slots. */
	String[] fixed = new String[14];
	/**
	 * Header names and values alternate here. strs() ends them with a null before the SSI pairs.
	 */
	List headers = new ArrayList();
	List ssi = new ArrayList();
	byte[][] bytes = new byte[6][];
	/**
	 * Slot 0 is the port. Slots 1 and 2 are the secure flag and key size set in
	 * requestLineAndConnection. Slot 4 is the error status, where -1 means none.
	 */
	int[] ints = { 8080, 0, 0, 0, -1 };
	/**
	 * Empty by default. Tests that post a body also put its length into fixed[4].
	 */
	String body = "";

	@Before
	public void setUp() {
		connector.setContainer(module);
		fixed[0] = "10.0.0.1";
		fixed[1] = "HTTP/1.1";
		fixed[2] = "GET";
		fixed[3] = "www.example.com:8080";
		// The remote host name, which getRemoteHost returns next to fixed[0]'s address.
		fixed[13] = "client.example.com";
		bytes[0] = "/app/page".getBytes();
	}

	String[] strs() {
		// Produces fourteen fixed slots, then the header pairs, a null, then the SSI pairs. With
		// no headers the null comes right after slot 13.
		List strs = new ArrayList(Arrays.asList(fixed));
		strs.addAll(headers);
		strs.add(null);
		strs.addAll(ssi);
		return (String[]) strs.toArray(new String[0]);
	}

	NSAPIRequest request() throws Exception {
		// The body is encoded as UTF-8, so body.length() matches the byte count only for ASCII
		// bodies, which every body here is.
		return connector.service(strs(), bytes, ints, new ByteArrayInputStream(body.getBytes("UTF-8")));
	}

	static LocaleCharsetMap[] frenchInUtf8() {
		LocaleCharsetMap map = new LocaleCharsetMap();
		map.setLocale("fr");
		map.setCharset("UTF-8");
		return new LocaleCharsetMap[] { map };
	}

	@Test
	public void requestLineAndConnection() throws Exception {
		// bytes[2] is the path info. bytes[1] stays null, so the servlet path reads as empty.
		bytes[2] = "/info".getBytes();
		fixed[10] = "TLS_AES_128_GCM_SHA256";
		fixed[12] = "route7";
		// ints[1]=1 makes isSecure true, and ints[2] becomes the key size attribute, boxed as
		// Integer 128. The scheme comes from the connector, not the arrays.
		ints[1] = 1;
		ints[2] = 128;
		connector.setScheme("https");
		NSAPIRequest request = request();
		assertEquals("GET HTTP/1.1 /app/page", request.getMethod() + " " + request.getProtocol() + " " + request.getRequestURI());
		assertEquals("", request.getServletPath());
		assertEquals("/info", request.getPathInfo());
		assertEquals("10.0.0.1 client.example.com", request.getRemoteAddr() + " " + request.getRemoteHost());
		assertEquals("https://www.example.com:8080", request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort());
		assertTrue(request.isSecure());
		assertEquals("TLS_AES_128_GCM_SHA256", request.getAttribute("javax.servlet.request.cipher_suite"));
		assertEquals(Integer.valueOf(128), request.getAttribute("javax.servlet.request.key_size"));
		assertEquals("route7", request.getJrouteId());
	}

	@Test
	public void headers() throws Exception {
		// X-Multi and x-multi count as one header name, so with X-Added there are three names in
		// total. Accept splits only at the comma outside quotes, and the quotes around a,b are
		// dropped.
		headers.addAll(Arrays.asList(new String[] { "Accept", "text/html, \"a,b\"", "X-Multi", "one", "x-multi", "two" }));
		NSAPIRequest request = request();
		request.addHeader("X-Added", "yes");
		assertEquals("text/html, \"a,b\"", request.getHeader("accept"));
		assertEquals(Arrays.asList(new String[] { "text/html", "a,b" }), Collections.list(request.getHeaders("Accept")));
		assertEquals(Arrays.asList(new String[] { "one", "two" }), Collections.list(request.getHeaders("X-Multi")));
		assertFalse(request.getHeaders("X-None").hasMoreElements());
		assertEquals(3, Collections.list(request.getHeaderNames()).size());
		// Removes the native headers as well as the added one.
		request.clearHeaders();
		assertNull(request.getHeader("Accept"));
	}

	@Test
	public void localesByQuality() throws Exception {
		// de;q=0 and the * range are dropped. The rest sort by q: fr with no q ranks as 1, then
		// it-IT-x at 0.8 (a locale with variant x), then en at 0.5. addLocale appends after them.
		fixed[8] = "en;q=0.5, fr, de;q=0, *;q=0.3, it-IT-x;q=0.8";
		NSAPIRequest request = request();
		request.addLocale(Locale.JAPANESE);
		assertEquals(Arrays.asList(new Locale[] { Locale.FRENCH, new Locale("it", "IT", "x"), Locale.ENGLISH, Locale.JAPANESE }),
			Collections.list(request.getLocales()));
		request.clearLocales();
		request.addLocale(Locale.GERMAN);
		assertEquals(Arrays.asList(new Locale[] { Locale.GERMAN }), Collections.list(request.getLocales()));
	}

	@Test
	public void sessionIdFromTheUriOrACookie() throws Exception {
		// The ;jsessionid segment is cut from the URI, and its id is the text before the colon.
		// The other path parameter, ;x=1, stays.
		bytes[0] = "/app/page;jsessionid=abc:route1;x=1".getBytes();
		NSAPIRequest request = request();
		assertEquals("/app/page;x=1", request.getRequestURI());
		assertEquals("abc", request.getRequestedSessionId());
		assertTrue(request.isRequestedSessionIdFromURL());
		// A JSESSIONID cookie takes precedence over the URI id, and isRequestedSessionIdFromURL
		// becomes false, but the URI is still stripped.
		fixed[5] = "JSESSIONID=fromcookie";
		bytes[4] = fixed[5].getBytes();
		request = request();
		assertEquals("/app/page;x=1", request.getRequestURI());
		assertEquals("fromcookie", request.getRequestedSessionId());
		assertTrue(request.isRequestedSessionIdFromCookie());
		assertFalse(request.isRequestedSessionIdFromURL());
	}

	@Test
	public void cookiesWithTheirAttributes() throws Exception {
		// $Version applies to both cookies, while $Path and $Domain attach to the cookie just
		// before them. The quoted value keeps its space.
		fixed[5] = "$Version=1; name=\"a b\"; $Path=/app; other=x; $Domain=.example.com";
		bytes[4] = fixed[5].getBytes();
		Cookie[] cookies = request().getCookies();
		assertEquals(2, cookies.length);
		assertEquals("name=a b 1 /app", cookies[0].getName() + "=" + cookies[0].getValue() + " " + cookies[0].getVersion() + " " + cookies[0].getPath());
		assertEquals("other=x 1 .example.com", cookies[1].getName() + "=" + cookies[1].getValue() + " " + cookies[1].getVersion() + " " + cookies[1].getDomain());
	}

	@Test
	public void cookiesEncodedByTheModuleAreUrlDecoded() throws Exception {
		// With encoding on, names and values are URL-decoded: %2D becomes - and %3D becomes =.
		module.setEncodeCookies(true);
		fixed[5] = "na%2Dme=v%3D1";
		Cookie cookie = request().getCookies()[0];
		assertEquals("na-me=v=1", cookie.getName() + "=" + cookie.getValue());
	}

	@Test
	public void cookieBytesAreDecodedWithTheLocaleCharset() throws Exception {
		// The string slot and the byte slot hold different values, so the asserts show which one
		// is read. With the French map, the bytes decode as UTF-8 into café. With no map, the
		// string slot's plain value is used.
		fixed[5] = "name=plain";
		fixed[8] = "fr";
		bytes[4] = "name=caf\u00e9".getBytes("UTF-8");
		module.setLocaleCharsetMap(frenchInUtf8());
		assertEquals("caf\u00e9", request().getCookies()[0].getValue());
		module.setLocaleCharsetMap(null);
		assertEquals("plain", request().getCookies()[0].getValue());
	}

	@Test
	public void parametersWithTheRequestEncoding() throws Exception {
		// The content type's charset decodes %C3%A9 as UTF-8, giving é.
		fixed[6] = "text/plain; charset=UTF-8";
		bytes[3] = "name=%C3%A9".getBytes();
		assertEquals("\u00e9", request().getParameter("name"));
	}

	@Test
	public void parametersWithTheLocaleCharsetMap() throws Exception {
		// The content type has no charset, so Accept-Language fr selects the map. Its UTF-8 both
		// decodes the query and becomes the character encoding.
		fixed[8] = "fr";
		bytes[3] = "name=%C3%A9".getBytes();
		module.setLocaleCharsetMap(frenchInUtf8());
		NSAPIRequest request = request();
		assertEquals("\u00e9", request.getParameter("name"));
		assertEquals("UTF-8", request.getCharacterEncoding());
	}

	@Test
	public void parametersWithTheFormHintFromAPostBody() throws Exception {
		// The enc field is in the POST body, yet its charset also decodes the query's name.
		module.setFormHintField("enc");
		fixed[2] = "POST";
		fixed[6] = "application/x-www-form-urlencoded";
		body = "enc=UTF-8&city=%C3%A9vian";
		fixed[4] = String.valueOf(body.length());
		bytes[3] = "name=%C3%A9".getBytes();
		NSAPIRequest request = request();
		assertEquals("\u00e9", request.getParameter("name"));
		assertEquals("\u00e9vian", request.getParameter("city"));
		assertEquals("UTF-8", request.getCharacterEncoding());
	}

	@Test
	public void aPostFormBodyAndSsiParametersLast() throws Exception {
		fixed[2] = "POST";
		fixed[6] = "application/x-www-form-urlencoded";
		body = "name=Duke";
		// A length of "9, 9" is still read as 9. The name values come in order: query, then body,
		// then SSI.
		fixed[4] = "9, 9";
		bytes[3] = "name=query".getBytes();
		ssi.addAll(Arrays.asList(new String[] { "name", "ssi", "page", "footer" }));
		NSAPIRequest request = request();
		assertArrayEquals(new String[] { "query", "Duke", "ssi" }, request.getParameterValues("name"));
		assertEquals("footer", request.getParameter("page"));
	}

	@Test(expected = RuntimeException.class)
	public void aPostBodyShorterThanItsLengthFails() throws Exception {
		fixed[2] = "POST";
		fixed[6] = "application/x-www-form-urlencoded";
		body = "name=Duke";
		fixed[4] = "20";
		request().getParameter("name");
	}

	@Test
	public void theClientCertificateBecomesAnAttribute() throws Exception {
		// The PEM text in slot 9 becomes an X509Certificate array under the servlet attribute.
		fixed[9] = "-----BEGIN CERTIFICATE-----\n" + CERT + "-----END CERTIFICATE-----\n";
		X509Certificate[] certs = (X509Certificate[]) request().getAttribute("javax.servlet.request.X509Certificate");
		assertEquals("CN=client", certs[0].getSubjectX500Principal().getName());
	}

	@Test
	public void certificateTextIsReadWithOrWithoutPemLinesElseNull() throws Exception {
		// Bare base64 parses as well. A cut-off string gives null, and text that is not a
		// certificate leaves the attribute unset.
		assertEquals("CN=client", NSAPICertificatesValve.getX509Certificate(CERT).getSubjectX500Principal().getName());
		assertNull(NSAPICertificatesValve.getX509Certificate(CERT.substring(20)));
		fixed[9] = "not a certificate";
		assertNull(request().getAttribute("javax.servlet.request.X509Certificate"));
	}

	@Test
	public void errorPageAttributes() throws Exception {
		// An error status other than -1, together with bytes[5], becomes the servlet error
		// attributes, with the status boxed as an Integer.
		ints[4] = 404;
		bytes[5] = "/missing".getBytes();
		NSAPIRequest request = request();
		assertEquals(Integer.valueOf(404), request.getAttribute("javax.servlet.error.status_code"));
		assertEquals("/missing", request.getAttribute("javax.servlet.error.request_uri"));
	}

	@Test
	public void recycledAndBuiltAgain() throws Exception {
		fixed[8] = "fr";
		headers.addAll(Arrays.asList(new String[] { "X-First", "1" }));
		bytes[3] = "a=1".getBytes();
		NSAPIRequest request = request();
		assertEquals("1", request.getParameter("a"));
		assertEquals(Locale.FRENCH, request.getLocale());
		assertEquals("1", request.getHeader("X-First"));
		// The same object is refilled by initialize after setContext, as createRequest does for a
		// new one. The old parameter, locale and header must not survive.
		request.recycle();
		fixed[2] = "PUT";
		fixed[8] = "de";
		headers.clear();
		bytes[0] = "/app/other".getBytes();
		bytes[3] = "b=2".getBytes();
		request.setContext(module);
		request.initialize(strs(), bytes, ints);
		assertEquals("PUT /app/other", request.getMethod() + " " + request.getRequestURI());
		assertNull(request.getParameter("a"));
		assertEquals("2", request.getParameter("b"));
		assertEquals(Locale.GERMAN, request.getLocale());
		assertNull(request.getHeader("X-First"));
	}
}
