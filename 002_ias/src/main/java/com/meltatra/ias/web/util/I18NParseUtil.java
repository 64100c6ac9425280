package com.meltatra.ias.web.util;

import com.meltatra.ias.tools.common.dd.webapp.LocaleCharsetMap;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.catalina.util.RequestUtil;

/**
 * Chooses the charset of a request from the web module's locale-charset maps or its form hint,
 * and parses parameters with it.
 */
public class I18NParseUtil {

	/**
	 * The charset of the first map whose locale is the request's locale or its language, and whose
	 * agent, when it has one, is in the User-Agent header; null when none matches.
	 */
	public static String getLocaleCharsetEncoding(HttpServletRequest request, LocaleCharsetMap[] maps) {
		Locale locale = request.getLocale();
		String userAgent = request.getHeader("user-agent");
		for (int i = 0; i < maps.length; i++) {
			String mapLocale = maps[i].getLocale();
			String agent = maps[i].getAgent();
			if ((locale.toString().equalsIgnoreCase(mapLocale) || locale.getLanguage().equalsIgnoreCase(mapLocale))
				&& (agent == null || (userAgent != null && userAgent.indexOf(agent) >= 0)))
				return maps[i].getCharset();
		}
		return null;
	}

	/**
	 * Parses the query and the body into parameters with the charset that the form hint parameter
	 * names, else with the maps' charset for the request (ISO-8859-1 when neither gives one).
	 *
	 * @return the charset found, or null
	 */
	public static String parseParametersUsingLCInfo(Map parameters, byte[] query, byte[] body,
		LocaleCharsetMap[] maps, String formHint, HttpServletRequest request) throws UnsupportedEncodingException {
		// Charset names are ASCII, so a first pass in ISO-8859-1 reads the hint.
		Map hints = new HashMap();
		parseParameters(hints, query, body, "ISO-8859-1");
		String[] hint = (String[]) hints.get(formHint);
		String charset = hint != null ? hint[0] : maps == null ? null : getLocaleCharsetEncoding(request, maps);
		parseParameters(parameters, query, body, charset == null ? "ISO-8859-1" : charset);
		return charset;
	}

	/** RequestUtil decodes in place, so it is handed copies. */
	private static void parseParameters(Map parameters, byte[] query, byte[] body, String charset)
		throws UnsupportedEncodingException {
		if (query != null)
			RequestUtil.parseParameters(parameters, (byte[]) query.clone(), charset);
		if (body != null)
			RequestUtil.parseParameters(parameters, (byte[]) body.clone(), charset);
	}
}
