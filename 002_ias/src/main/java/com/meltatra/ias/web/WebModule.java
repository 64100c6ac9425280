package com.meltatra.ias.web;

import com.meltatra.ias.tools.common.dd.webapp.LocaleCharsetMap;

import org.apache.catalina.core.StandardContext;

/**
 * A web module: the catalina context of one web application, with the request settings of its
 * deployment descriptor.
 */
public class WebModule extends StandardContext {

	private boolean encodeCookies = false;
	private LocaleCharsetMap[] localeCharsetMap = null;
	private String formHintField = null;

	/** True when the module's cookie names and values are URL-encoded. */
	public boolean getEncodeCookies() {
		return encodeCookies;
	}

	public void setEncodeCookies(boolean encodeCookies) {
		this.encodeCookies = encodeCookies;
	}

	/** The locale-charset maps that choose the charset of a request, or null. */
	public LocaleCharsetMap[] getLocaleCharsetMap() {
		return localeCharsetMap;
	}

	public void setLocaleCharsetMap(LocaleCharsetMap[] localeCharsetMap) {
		this.localeCharsetMap = localeCharsetMap;
	}

	/** The name of the form field that names the charset of a form, or null. */
	public String getFormHintField() {
		return formHintField;
	}

	public void setFormHintField(String formHintField) {
		this.formHintField = formHintField;
	}
}
