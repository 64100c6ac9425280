/*
 * Tests CookieTokenizer's splitting and I18NParseUtil's choice of charset, using a plain
 * HttpRequestBase whose locales and headers are added by hand. map builds one LocaleCharsetMap
 * from a locale, an agent and a charset.
 */
package com.meltatra.ias.web.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.meltatra.ias.tools.common.dd.webapp.LocaleCharsetMap;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.catalina.connector.HttpRequestBase;
import org.junit.Test;

public class WebUtilTest {

	static LocaleCharsetMap map(String locale, String agent, String charset) {
		LocaleCharsetMap map = new LocaleCharsetMap();
		map.setLocale(locale);
		map.setAgent(agent);
		map.setCharset(charset);
		return map;
	}

	@Test
	public void cookieTokensAreTrimmedAndUnquoted() {
		CookieTokenizer tokens = new CookieTokenizer();
		// " a = 1 " gives a and 1. The quoted value of b keeps its ; and loses its quotes. "c="
		// gives c and an empty value. " d" gives only the name. That makes seven tokens.
		tokens.tokenize(" a = 1 ;b=\"x;y\", c=; d");
		assertEquals(7, tokens.getNumTokens());
		assertEquals("a|1|b|x;y|c||d", tokens.tokenAt(0) + "|" + tokens.tokenAt(1) + "|" + tokens.tokenAt(2) + "|"
			+ tokens.tokenAt(3) + "|" + tokens.tokenAt(4) + "|" + tokens.tokenAt(5) + "|" + tokens.tokenAt(6));
		tokens.reset();
		// reset cleared the earlier seven tokens, and a null header adds none.
		tokens.tokenize(null);
		assertEquals(0, tokens.getNumTokens());
	}

	@Test
	public void theFirstMapOfTheLocaleOrLanguageAndAgentWins() {
		// Map order decides the result. With a Mozilla agent, the first map matches by the
		// language ja. Without the header that map is skipped, and ja_JP matches the full locale
		// before the plain ja map is reached. de_DE matches no map.
		LocaleCharsetMap[] maps = { map("ja", "Mozilla", "Shift_JIS"), map("ja_JP", null, "EUC-JP"), map("ja", null, "UTF-8") };
		HttpRequestBase request = new HttpRequestBase();
		request.addLocale(Locale.JAPAN);
		request.addHeader("User-Agent", "Mozilla/5.0");
		assertEquals("Shift_JIS", I18NParseUtil.getLocaleCharsetEncoding(request, maps));
		request.clearHeaders();
		assertEquals("EUC-JP", I18NParseUtil.getLocaleCharsetEncoding(request, maps));
		request.clearLocales();
		request.addLocale(Locale.GERMANY);
		assertNull(I18NParseUtil.getLocaleCharsetEncoding(request, maps));
	}

	@Test
	public void theFormHintNamesTheCharsetElseTheMapsOrNone() throws Exception {
		HttpRequestBase request = new HttpRequestBase();
		request.addLocale(Locale.FRENCH);
		LocaleCharsetMap[] maps = { map("fr", null, "UTF-8") };
		Map parameters = new HashMap();
		// The hint in the body names ISO-8859-15, in which %E9 is é. The hint takes precedence
		// over the map's UTF-8.
		assertEquals("ISO-8859-15", I18NParseUtil.parseParametersUsingLCInfo(parameters, "name=%E9".getBytes(),
			"enc=ISO-8859-15".getBytes(), maps, "enc", request));
		assertEquals("\u00e9", ((String[]) parameters.get("name"))[0]);
		parameters.clear();
		// Without the hint field, the French map supplies UTF-8.
		assertEquals("UTF-8", I18NParseUtil.parseParametersUsingLCInfo(parameters, "name=%C3%A9".getBytes(), null, maps, "enc", request));
		assertEquals("\u00e9", ((String[]) parameters.get("name"))[0]);
		parameters.clear();
		// With no hint and null maps, the method returns null, but the parameters are still
		// decoded as ISO-8859-1, so %E9 is still é.
		assertNull(I18NParseUtil.parseParametersUsingLCInfo(parameters, "name=%E9".getBytes(), null, null, "enc", request));
		assertEquals("\u00e9", ((String[]) parameters.get("name"))[0]);
	}
}
