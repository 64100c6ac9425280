package com.meltatra.ias.web.util;

import java.util.Vector;

/**
 * Splits a Cookie header into tokens: each cookie or attribute gives its name, then its value when
 * it has one.
 */
public class CookieTokenizer {

	private Vector tokens = new Vector();

	/**
	 * Adds the tokens of the header, which is split on ';' and ',' outside double quotes; names and
	 * values are trimmed, and quotes around a value dropped. A null header gives no tokens.
	 */
	public void tokenize(String header) {
		if (header == null)
			return;
		int n = header.length();
		for (int start = 0, end = 0; start < n; start = ++end) {
			boolean quoted = false;
			while (end < n && (quoted || (header.charAt(end) != ';' && header.charAt(end) != ','))) {
				if (header.charAt(end) == '"')
					quoted = !quoted;
				end++;
			}
			String piece = header.substring(start, end);
			int eq = piece.indexOf('=');
			String name = (eq < 0 ? piece : piece.substring(0, eq)).trim();
			if (name.length() == 0)
				continue;
			tokens.add(name);
			if (eq >= 0) {
				String value = piece.substring(eq + 1).trim();
				if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\""))
					value = value.substring(1, value.length() - 1);
				tokens.add(value);
			}
		}
	}

	public int getNumTokens() {
		return tokens.size();
	}

	public String tokenAt(int i) {
		return (String) tokens.get(i);
	}

	public void reset() {
		tokens.clear();
	}
}
