/*
 * Adapts a request handed over as three parallel arrays (strings, raw byte forms and ints) into a
 * Catalina HttpRequestBase. initialize stores the arrays and setupRequestFields copies the fixed
 * slots into the base class at once: the URI and session id, content length and stream, cookies,
 * server name, error and TLS attributes. Headers, locales, the query string and parameters are
 * built lazily on first use, each guarded by a flag that recycle resets. Header name/value pairs
 * follow the fixed string slots up to a null name; the pairs after that null are extra parameters
 * that parseSSIParameters merges into the parameter map. setupRequestFields casts connector and
 * context, so both must be set before initialize is called.
 */
package com.meltatra.ias.web.connector.nsapi;

import com.meltatra.ias.tools.common.dd.webapp.LocaleCharsetMap;
import com.meltatra.ias.web.WebModule;
import com.meltatra.ias.web.util.CookieTokenizer;
import com.meltatra.ias.web.util.I18NParseUtil;
import com.sun.logging.LogDomains;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;

import org.apache.catalina.connector.HttpRequestBase;
import org.apache.catalina.connector.RequestBase;
import org.apache.catalina.util.Enumerator;
import org.apache.catalina.util.ParameterMap;
import org.apache.catalina.util.RequestUtil;
import org.apache.catalina.util.StringParser;

/**
 * All per-request state lives in the three arrays, the parsed values in the base class and the
 * lazy-load flags; recycle clears them so one instance can serve many requests.
 */
final class NSAPIRequest 
    extends HttpRequestBase {

    /**
     * Layout: slots 0 to 13 hold the fixed fields named below, then header name/value pairs ending
     * at a null name slot, then parameter name/value pairs running to the end of the array.
     */
    String[] _rqStrs;
    /**
     * Raw bytes for the URI, servlet path, path info, query string, cookie and error URI, indexed
     * by the second group of constants; decoding is deferred so the charset can be chosen per
     * field.
     */
    byte[][] _rqBytes;
    /**
     * Indexed by the third group of constants; an error status code of -1 means no error status is
     * present.
     */
    int[] _rqInts;
    /**
     * Index of the first parameter name, one past the null that ends the header pairs; set in
     * setupRequestFields and read by parseSSIParameters.
     */
    int _iParamStrs;
    /**
     * Null unless the proxy jroute slot was filled for this request.
     */
    private String _jrouteId;

    
    /**
     * Indexes into _rqStrs for the fixed fields.
     */
    private final static int REQ_REMOTE_ADDRESS       = 0;
    private final static int REQ_PROTOCOL             = 1;
    private final static int REQ_METHOD               = 2;
    private final static int SERVER_NAME              = 3;
    private final static int REQ_CONTENT_LENGTH       = 4;
    private final static int REQ_COOKIE               = 5;
    private final static int REQ_CONTENT_TYPE         = 6;
    private final static int REQ_AUTH_TYPE            = 7;
    private final static int REQ_ACCEPT_LANG          = 8;
    private final static int REQ_CLIENT_CERT          = 9;
    private final static int REQ_HTTPS_CIPHER         = 10;
    private final static int REQ_AUTHORIZATION        = 11;
    private final static int REQ_PROXY_JROUTE         = 12;
    private final static int REQ_REMOTE_HOST          = 13;
    /**
     * Header pairs begin in the slot right after this one, index 14.
     */
    private final static int LAST_DEFINED_HEADER      = REQ_REMOTE_HOST;

    
    /**
     * Indexes into _rqBytes.
     */
    private final static int REQ_URI                  = 0;
    private final static int REQ_SERVLET_PATH         = 1;
    private final static int REQ_PATH_INFO            = 2;
    private final static int REQ_QUERY_STRING         = 3;
    private final static int MB_REQ_COOKIE            = 4;
    private final static int REQ_ERROR_REQUEST_URI    = 5;
  
    
    /**
     * Indexes into _rqInts.
     */
    private final static int REQ_SERVER_PORT          = 0;
    private final static int REQ_IS_SECURE            = 1;
    private final static int REQ_HTTPS_KEY_SIZE       = 2;
    private final static int REQ_NATIVE_STREAM_SIZE   = 3;
    private final static int REQ_ERROR_STATUS_CODE    = 4;    
  
    /**
     * Path parameter marker searched for in the raw request URI to pull out a URL-encoded session
     * id.
     */
    private final static String _match = ";jsessionid=";
    /**
     * Reused by parseAcceptLanguage; setString resets it for each new header value.
     */
    private StringParser _parser = new StringParser();
    /**
     * Holds alternating name and value tokens from the Cookie header; filled during setup and
     * reset in recycle.
     */
    private CookieTokenizer _cookieTokens = new CookieTokenizer();
    private static Logger _logger = null;
    /**
     * Captured once when the shared logger is created, so a later change of log level is not seen
     * by this flag.
     */
    private static boolean _debugLog ;  // save an operation for every log
    private boolean _headersLoaded = false;
    private boolean _localeParsed  = false;
    /**
     * Set once decoding from the raw query bytes has been attempted, even if it failed.
     */
    private boolean _queryStringSet = false;  // avoids pointless recalcing
  
    /**
     * The logger is static and shared; the first instance constructed creates it and samples the
     * FINE level.
     */
    public NSAPIRequest() { 
        if( _logger == null ) {
            _logger = LogDomains.getLogger("javax.enterprise.system.container.web");
            _debugLog = _logger.isLoggable( Level.FINE );
        }
    }

    public void initialize(String[] rqStrs, byte[][] rqBytes, int[] rqInts) 
        throws Exception {
        _rqStrs  = rqStrs;
        _rqBytes = rqBytes;
        _rqInts  = rqInts;
        // Must run after the three fields above are set, because setupRequestFields reads all of
        // them.
        setupRequestFields();
    }

    public String getJrouteId() {
        return _jrouteId;
    }

    /**
     * Loading native headers first means the added value is appended after them instead of being
     * followed later by a lazy load.
     */
    public void addHeader(String name, String value) {
        if( ! _headersLoaded ) {
            loadHeaders();
        }
        super.addHeader(name,value);
    }

    public void clearHeaders() {
        // Marking headers as loaded stops a later getter from reloading the native headers that
        // this call cleared.
        _headersLoaded = true;
        super.clearHeaders();
    }

    public void addLocale(Locale locale) {
        // Locales are parsed first so the added locale follows those from Accept-Language.
        if( ! _localeParsed ) {
            parseAcceptLanguage();
        }
        super.addLocale(locale);
    }

    public void clearLocales() {
        // Setting the flag keeps cleared locales from being parsed back in on the next getLocale
        // call.
        _localeParsed = true;
        super.clearLocales();
    }

    public void recycle() {
        // Resets the lazy flags as well as the arrays, so the next initialize starts with headers,
        // locales and query string unloaded.
        super.recycle();
        _rqStrs  = null;
        _rqBytes = null;
        _rqInts  = null;
        _jrouteId = null;
        _headersLoaded = false;
        _localeParsed = false;
        _queryStringSet = false;
        _cookieTokens.reset();
    }
    
    public Locale getLocale() {
        if( ! _localeParsed ) {
            parseAcceptLanguage();
        }
        return super.getLocale();
    }


    public Enumeration getLocales() {
        if( ! _localeParsed ) {
            parseAcceptLanguage();
        }
        return super.getLocales();
    }
    
    public String getHeader(String name) {
        if( ! _headersLoaded ) {
            loadHeaders();
        }
        return super.getHeader(name);
    }
    

    /**
     * Unlike getHeader, splits every stored value on commas outside double quotes; for the value
     * a, "b,c" the enumeration yields a and then b,c.
     */
    public Enumeration getHeaders(String name) {
        if( ! _headersLoaded ) {
            loadHeaders();
        }
        String lowerName = name.toLowerCase();
        // Locks the base class header map while reading its list of values for the lower-cased
        // name.
        synchronized(headers) {
            ArrayList list = (ArrayList) headers.get(lowerName);
            if (list != null && list.size() > 0 ) {
                return( parseHeaders(list) );
            }
        }
        // No values for the name gives an empty enumeration rather than null.
        return new Enumerator(HttpRequestBase.empty);
    }


    public Enumeration getHeaderNames() {
        if( ! _headersLoaded ) {
            loadHeaders();
        }
        return super.getHeaderNames();
    }

    /*
     * Parses the Accept-Language header, including the quality value
     * of each locale, and adds the locales sorted by descending quality.
     */
    private void parseAcceptLanguage() {

	// Guard against a second parse even though every caller checks the flag first.
	if( _localeParsed ) {
	    return;
	}

        String accept = _rqStrs[REQ_ACCEPT_LANG];
        // Set before the null check so a request without Accept-Language is not checked again.
        _localeParsed = true;

        if (accept == null) {
            return;
        }

        TreeMap localeMap = new TreeMap();
        String acceptLanguage = accept;
        int     len           = acceptLanguage.length();
        // Whitespace is removed only if a space or tab is present; the loop below then removes
        // every space and tab, not just the first one found.
        int firstSpaceIndx = acceptLanguage.indexOf( ' ' );
        if (firstSpaceIndx < 0) {
            // if ' ' wasn't found, look for '\t'
            firstSpaceIndx = acceptLanguage.indexOf( '\t' );
        }
        // if ' ' or '\t' found, strip all whitespace from the string
        if ( firstSpaceIndx >= 0 ) {
            // make a buffer big enough to hold the acceptLanguage String,
            // without whitespace
            StringBuffer sb = new StringBuffer(len);
            // bypass whitespace
            for ( int i = 0 ; i < len ; i ++) {
                char c = acceptLanguage.charAt(i);
                if ((c != ' ') && (c != '\t')) {
                    sb.append(c);
                }
            }
            acceptLanguage = sb.toString();
        }

        _parser.setString(acceptLanguage);
        String token;

        int start = 0;
        double quality = 1.0;
	// Each pass takes the text up to the next comma as one entry and advances past that comma,
	// ending when the index reaches the length.
	while ((start = _parser.getIndex()) < _parser.getLength()) {
            // Reset for each entry so an entry without ;q= gets full weight even after an entry
            // that had a lower one.
            quality = 1.0;
	    int stop = _parser.findChar(',');
	    token = _parser.extract(start, stop).trim();
	    _parser.advance(); //, to next language

            // For fr-CA;q=0.8 the quality is 0.8 and the token becomes fr-CA; an unparsable number
            // gives 0.0, which drops the entry below.
            int qIndx = token.indexOf(";q=");
            if( qIndx >= 0 ) {
                try {
                    quality = Double.parseDouble(token.substring(qIndx+3));
                } catch( NumberFormatException e ) {
                    quality = 0.0d;
                }
                token = token.substring(0,qIndx);
            }

            // don't add with quality .0 and skip '*' entries
            if( !(quality < 0.00005d) && !"*".equals(token) ) {
		String country = null;
		String language = null;
		String variant = null;
		// For en-US-x the language is en, the country US and the variant x; without a dash both
		// country and variant are empty strings.
		int dash = token.indexOf('-');

		if (dash < 0) {
		    language = token;
		    country = "";
		    variant = "";
		} else {
		    language = token.substring(0, dash);
		    country = token.substring(dash + 1);
		    int vDash = country.indexOf('-');
		    // Only a dash after the first character of the remainder splits off a variant;
		    // otherwise the whole remainder is the country.
		    if (vDash > 0) {
			String cTemp = country.substring(0, vDash);
			variant = country.substring(vDash + 1);
			country = cTemp;
		    } else {
			variant = "";
		    }
		}

                Locale locale = new Locale(language, country, variant);
                // The key is the negated quality so the TreeMap's ascending order yields the
                // highest quality first; locales with equal quality share one list in header
                // order.
                Double qKey   = new Double(-quality);
                ArrayList qList = (ArrayList) localeMap.get(qKey);
                if( qList == null ) {
                    qList = new ArrayList();
                    localeMap.put(qKey, qList);
                }
                qList.add(locale);
	    }
	}

        // For da, en-gb;q=0.8, en;q=0.7 the keys come out as -1.0, -0.8 and -0.7, so da is added
        // first and en last.
        Iterator qKeys = localeMap.keySet().iterator();
        while( qKeys.hasNext() ) {
            Double qKey   = (Double) qKeys.next();
            Iterator loc = ((ArrayList) localeMap.get(qKey)).iterator();
            while( loc.hasNext() ) {
                // The flag is already true here, so the base method is called directly to add each
                // locale.
                super.addLocale((Locale)loc.next());
            }
        }
    }

    private void setJrouteId(String jrouteId) {
        _jrouteId = jrouteId;
    }

    private void setupRequestFields() throws Exception {

        // Fixed slots are copied into the base class setters; the port and security data come from
        // the int array.
        setServerPort(_rqInts[REQ_SERVER_PORT]);
        
        int secure = _rqInts[REQ_IS_SECURE];
        
        // Only the value 1 means secure; any other value leaves out the cipher attributes and sets
        // the request as not secure at the end.
        if (secure == 1) {
            setAttribute(
                         "javax.servlet.request.cipher_suite",
                         _rqStrs[REQ_HTTPS_CIPHER]);
            setAttribute(
                         "javax.servlet.request.key_size",
                         new Integer(_rqInts[REQ_HTTPS_KEY_SIZE]));
        }
      
        if (_rqStrs[REQ_AUTHORIZATION] != null) {
            setAuthorization(_rqStrs[REQ_AUTHORIZATION]);
        }

        if (_rqStrs[REQ_PROXY_JROUTE] != null) {
            setJrouteId(_rqStrs[REQ_PROXY_JROUTE]);
        }

        // Steps over header pairs by checking only name slots until a null one; with three pairs
        // in slots 14 to 19 and null at 20, _iParamStrs becomes 21. The array must contain that
        // null name slot.
        int i = LAST_DEFINED_HEADER + 1;
        while (_rqStrs[i] != null) {
            i+=2;
        }
        // Headers and locales return to the lazy state for the new request.
        _headersLoaded = false;
        _localeParsed  = false;
        _iParamStrs = i + 1;
        setRemoteAddr(_rqStrs[REQ_REMOTE_ADDRESS]);
        setRemoteHost(_rqStrs[REQ_REMOTE_HOST]);
        setProtocol(_rqStrs[REQ_PROTOCOL]);
        setMethod(_rqStrs[REQ_METHOD]);
        String requestURIString = null;
        String servletPathString = null;
        String pathInfoString = null;
        String errorRequestURIString = null;
        try {
            // ISO-8859-1 maps each byte to exactly one char, so the raw bytes survive for later
            // decoding; the URI slot is decoded without a null check, the servlet path defaults to
            // an empty string and path info stays null.
            requestURIString = new String(_rqBytes[REQ_URI], "ISO-8859-1");
            if (_rqBytes[REQ_SERVLET_PATH] != null) {
                servletPathString = 
                    new String(_rqBytes[REQ_SERVLET_PATH], "ISO-8859-1");
            } else {
                servletPathString = new String("");
            }
            if (_rqBytes[REQ_PATH_INFO] != null) {
                pathInfoString = 
                    new String(_rqBytes[REQ_PATH_INFO], "ISO-8859-1");
            }
            if (_rqBytes[REQ_ERROR_REQUEST_URI] != null) {
                errorRequestURIString = 
                    new String(_rqBytes[REQ_ERROR_REQUEST_URI], "ISO-8859-1");
            }
        } catch (UnsupportedEncodingException ex) {
            _logger.log(Level.WARNING, "nsapi_req.setupRequestFields.unsupported_enc", ex);

            // ISO-8859-1 support is required of every Java platform, so this branch is not
            // expected to run.
            throw new RuntimeException(
                "NSAPIRequest.setupRequestFields.unsupported_enc");
        }
        int semi;
        // For /app/a;jsessionid=ABC:r1;v=2 the id is ABC:r1, trimmed to ABC at the colon, and the
        // URI becomes /app/a;v=2.
        int idx = requestURIString.indexOf(_match);
        if (idx >= 0) {
            String rest = 
                requestURIString.substring(idx + _match.length());
            semi = rest.indexOf(';');
            String sessionId;
            if (semi >= 0) {
                sessionId = rest.substring(0, semi);
                rest = rest.substring(semi);
            } else {
                sessionId = rest;
                rest = "";
            }
            // Everything from the first colon on is dropped; a colon at position 0 leaves the id
            // unchanged.
            int colon = sessionId.indexOf(':');
            if (colon > 0) {
                sessionId = sessionId.substring(0, colon);
            }
            setRequestedSessionId(sessionId);
            setRequestedSessionURL(true);
            requestURIString = requestURIString.substring(0, idx) + rest;
        } else {
            setRequestedSessionId(null);
            setRequestedSessionURL(false);
        }
        setRequestURI(requestURIString);
        setServletPath(servletPathString);
        setPathInfo(pathInfoString);
        
        // Stays -1 when the header is missing or not a number; setContentLength is only called
        // when the header exists.
        int contentLength = -1;

        if (_rqStrs[REQ_CONTENT_LENGTH] != null) {
            try {
                // Check for multiple values. In that case, use the first
                semi = _rqStrs[REQ_CONTENT_LENGTH].indexOf(',');
                if (semi > 0) {
                    contentLength =
                        Integer.parseInt(
                                         _rqStrs[REQ_CONTENT_LENGTH].substring(0, semi).trim());
                } else {
                    contentLength =
                        Integer.parseInt(_rqStrs[REQ_CONTENT_LENGTH]);
                }
            } catch (NumberFormatException ex) {}
            setContentLength(contentLength);
        }
        // The stream is given the content length, which is -1 when unknown.
        setStream(
                  new NSAPIRequestStream(
                                         (NSAPIConnector) connector, contentLength));
        if (_rqStrs[REQ_CONTENT_TYPE] != null) {
            setContentType(_rqStrs[REQ_CONTENT_TYPE]);
        }

        // Without cookie encoding, the raw cookie bytes are decoded with a chosen charset; with
        // it, the plain string is tokenized and getCookies URL-decodes each token as UTF-8.
        if( ! ((WebModule)context).getEncodeCookies() ) {
            tokenizeMultibyteCookies();
        } else {
            _cookieTokens.tokenize(_rqStrs[REQ_COOKIE]);
        }

        // Scans name tokens for JSESSIONID, which is compared case-sensitively; the bound keeps i
        // + 1 in range, and the first match wins because the from-cookie flag is then set.
        for (i = 0; i < _cookieTokens.getNumTokens() - 1; i = i + 2) {            
            if( _cookieTokens.tokenAt(i).equals("JSESSIONID") ) {
                if( ! isRequestedSessionIdFromCookie() ) {
                    // A cookie session id replaces one taken from the URL, and the URL flag is
                    // cleared to match.
                    setRequestedSessionId(_cookieTokens.tokenAt( i + 1 ));
                    setRequestedSessionCookie(true);
                    setRequestedSessionURL(false);
                }
            }
        }
        if (_rqStrs[SERVER_NAME] != null) {
            // For host:8080 the server name becomes host; the port itself comes from the int
            // array, not from this string.
            semi = _rqStrs[SERVER_NAME].indexOf(':');
            if (semi > 0) {
                setServerName(_rqStrs[SERVER_NAME].substring(0, semi).trim());
            } else {
                setServerName(_rqStrs[SERVER_NAME]);
            }
        }        

        // -1 is the marker for no error status, so only real codes become the attribute.
        if (_rqInts[REQ_ERROR_STATUS_CODE] != -1) {
            setAttribute(
                         "javax.servlet.error.status_code",
                         new Integer(_rqInts[REQ_ERROR_STATUS_CODE]));
        }

        // Reuses the string decoded at the top of this method, so the attribute is only set when
        // those bytes were present.
        if (_rqBytes[REQ_ERROR_REQUEST_URI] != null) {
            setAttribute(
                         "javax.servlet.error.request_uri", errorRequestURIString);
        }

        if (_rqStrs[REQ_CLIENT_CERT] != null) {
            // The certificate slot is turned into a single-entry chain; the attribute is left
            // unset when conversion yields null.
            X509Certificate[] certs = new X509Certificate[1];
            
            certs[0] = 
                NSAPICertificatesValve.getX509Certificate(
                                                          _rqStrs[REQ_CLIENT_CERT]);
            if (certs[0] != null) {
                setAttribute("javax.servlet.request.X509Certificate", certs);
            }
        }

      // Set last, from the same flag that decided the cipher attributes above.
      if( secure == 1 ) {
  			  setSecure(true);
      } else {
      			setSecure(false);
      }
    } 

    /** Take a collection of strings related to one header, and
     *  return an enumeration of string values. Parses for "," and
     *  correctly deals with quoted strings.
     *
     *  @param oneHeader a Collection instance containing all the values
     *  for one header item.
     *  @return an enumeration of string values for that
     *  header item.
     */
    private java.util.Enumeration parseHeaders(ArrayList oneHeader) {
        final int  numvalues  = oneHeader.size();
        final Vector  outvector = new Vector();
        StringBuffer  sb        = new StringBuffer();
        String        next;

        for (int cntvalue = 0; cntvalue < numvalues; cntvalue++) {
            // Reset for each value so an unbalanced quote in one value does not affect the next.
            boolean inQuote = false;
            sb.setLength(0);
            next = (String)oneHeader.get(cntvalue);
            final int lensrc = next.length();
        
            // for each char in this source
            for (int idx=0; idx < lensrc; idx++) {
                final char achar = next.charAt(idx);
                if (achar == ',') {
                    if (!inQuote) {
                        // We have reached the end of a field,
                        // use the string in sb
                        String temp = trimHeaderString(sb);
                        if (temp != null) {
                            outvector.add(temp);
                        }
                        sb.setLength(0);
                    } else {
                        sb.append(achar);
                    }
                } else if (achar == '\"') {
                    // Quote characters are kept in the field; trimHeaderString removes only a pair
                    // wrapping the whole field.
                    sb.append(achar);
                    inQuote = !inQuote;
                } else {
                    sb.append(achar);
                }
            }
            // now check we didn't just end before a comma
            String temp = trimHeaderString(sb);
            if (temp != null) {
                outvector.add(temp);
            }
        
        }
        return outvector.elements();
    }

    /** Trim a string of leading and trailing whitespace and of
     *  surrounding double quotes; returns null if nothing remains.
     */
    private String trimHeaderString(StringBuffer sb) {
        // With surrounding spaces and quotes around x the result is x; a pair of quotes with
        // nothing inside yields null; a lone quote has length 1 and is returned as it is.
        String str= sb.toString().trim();
    
        // if all whitespace, return zilch
        final int len = str.length();
        if (len <= 0) {
            return null;
        }
        final int lastidx = len-1;
    
        // if first and last chars are double-quotes,
        // chop them off
        if ((len > 1) &&
            (str.charAt(0)      == '"') &&
            (str.charAt(lastidx)== '"')) {
            str = str.substring(1,lastidx);
        }
        if (str.length() <= 0) {
            return null;
        } else {
            return str;
        }
    }

    /** Take a String and split it into it's logical
      * substrings, parsing by the comma, and add the
      * non-empty trimmed substrings to the given vector.
      */
    private void parseCommas(Vector outvector, String str) {

        // StringTokenizer merges adjacent commas, so a,,b gives a and b; unlike parseHeaders,
        // quotes get no special handling.
        final String thestr = str.trim();
        if (thestr.equals("")) {
            // don't add nothing
            return;
        }

        StringTokenizer  st = new StringTokenizer(thestr,",");
        String        next ;
        while (st.hasMoreTokens()) {
            next = st.nextToken().trim();
            if (next == null||
                next.length()==0) {
                continue;
            }
            outvector.add(next);
        }
    }

    
    /**
     *  Parse the Cookie: headers
     */
    public Cookie [] getCookies() {

        // Cookie objects are built only once; after that the base list is non-empty and is reused.
        Cookie[] cookies = null;
        synchronized( this.cookies) {
            if (this.cookies.size() < 1) {
                int version = 0;
                Cookie cookie = null;
                final int numtoks = _cookieTokens.getNumTokens();
                // Tokens come in name/value pairs; an odd trailing token is ignored.
                for (int i = 0; i + 1 < numtoks ; i = i + 2) {
                    String attrName;
                    String attrvalue;
                    if( ((WebModule)context).getEncodeCookies() ) {
                        attrName = RequestUtil.URLDecode(_cookieTokens.tokenAt(i),
                                                         "UTF-8");
                        attrvalue = RequestUtil.URLDecode(_cookieTokens.tokenAt(i + 1),
                                                          "UTF-8");
                    } else {
                        attrName = _cookieTokens.tokenAt(i);
                        attrvalue = _cookieTokens.tokenAt(i + 1);
                    }
                    // $Version sets the version for the cookies that follow, for example 1 from
                    // the value 1; $Path and $Domain apply to the most recent cookie and are
                    // ignored before any cookie is seen.
                    if (attrName.charAt(0) == '$') {
                        if (attrName.equalsIgnoreCase(
                                                      "$Version")) {
                            version = attrvalue.charAt(0) - '0';
                        } else if (cookie != null) {
                            if (attrName.equalsIgnoreCase(
                                                          "$Path")) {
                                cookie.setPath(attrvalue);
                            } else if (attrName.equalsIgnoreCase(
                                                                 "$Domain")) {
                                cookie.setDomain(attrvalue);
                            }
                        } // else, a deviant server?
                    } else {
                        cookie = new Cookie(attrName, attrvalue);
                        cookie.setVersion(version);
                        this.cookies.add(cookie);
                    }
                }
            }

            // Returns null rather than an empty array when the request carried no cookies.
            if (this.cookies.size() < 1) {
                // no cookies were found, return null instead
                return ( null );
            } else {
                cookies = new Cookie[this.cookies.size()];
                cookies = (Cookie[])this.cookies.toArray(cookies);
                return( cookies );
            }
        }
    }            


    /** Returns the query string, decoding it from the raw
     *  bytes as UTF-8 on first use.
     */
    
    public String getQueryString() {
        // Decoded once as UTF-8 from the raw bytes; the flag is set even when decoding fails so it
        // is not retried. With no raw bytes the flag stays unset and the base value is returned.
        if (!_queryStringSet && _rqBytes[REQ_QUERY_STRING] != null) {
            try {
                setQueryString(new String(_rqBytes[REQ_QUERY_STRING], "UTF-8"));
            } catch (java.io.UnsupportedEncodingException ex) {
                // If it's unsupported, we can't do anything really
                _logger.log(Level.WARNING, "nsapi_req.getqueryString.exception", ex);
            }
            _queryStringSet = true;
        }
        
        return queryString;
    }
    
    
    /**
     * Three paths: an explicit character encoding, no form hint field (encoding taken from the
     * locale-charset map when there is one), or a form hint handled by I18NParseUtil.
     */
    protected void parseParameters() {
	if (parsed)
	    return;

        if( ! _queryStringSet ) {
            // The query string is materialized first, though the paths below parse from the raw
            // query bytes.
            getQueryString();
        }

        String charEnc = getCharacterEncoding();
        
        if( charEnc != null ) {
            if( _debugLog ) {
                _logger.fine( "Using encoding from getCharacterEncoding(): " + charEnc );
            }
            // The SSI parameters are merged after the standard parse on every path.
            parseMultiByteParameters();
            parseSSIParameters();
            return;
        }

        WebModule wm =  (WebModule) context;
        LocaleCharsetMap[] localeCharsetMap = wm.getLocaleCharsetMap();
        String formHint = wm.getFormHintField();
        if( formHint == null ) {
            if( localeCharsetMap != null ) {
                charEnc = I18NParseUtil.getLocaleCharsetEncoding(this, localeCharsetMap );
                if( charEnc != null ) {
                    try {
                        // An unsupported encoding from the map is ignored and parsing continues
                        // with the default.
                        setCharacterEncoding(charEnc);
                    }catch( UnsupportedEncodingException e ) {
                    }
                }
            }
            parseMultiByteParameters();
            parseSSIParameters();
            return;
        }

        ParameterMap parameters = this.parameters;
        if( parameters == null ) {
            parameters = new ParameterMap();
        }
        parameters.setLocked(false);
          
        String contentType = getContentType();
        if (contentType == null) {
            contentType = "";
        }
        int semicolon = contentType.indexOf(';');
        if (semicolon >= 0) {
	    contentType = contentType.substring(0, semicolon).trim();
        }
        
        try {
            byte[] entityBody = null;
            // The body is read only for a POST with a positive length, a null stream field and a
            // form-urlencoded MIME type.
            if ("POST".equals(getMethod())
                && (getContentLength() > 0)
                && (stream == null)
                && "application/x-www-form-urlencoded".equals(contentType)) {
                int len = getContentLength();
                ServletInputStream inputStream = getInputStream();
                entityBody = readEntityBody(inputStream, len);
                inputStream.close();
            }
            // The raw query bytes and any body are handed over with the map and hint; a returned
            // encoding becomes the request's character encoding.
            String lcInfoEncoding = 
                I18NParseUtil.parseParametersUsingLCInfo(parameters,
                                                         _rqBytes[REQ_QUERY_STRING],
                                                         entityBody,
                                                         localeCharsetMap, formHint, this);
            if (lcInfoEncoding != null) {
                setCharacterEncoding(lcInfoEncoding);
            }
        } catch (UnsupportedEncodingException ex) {
            _logger.log(Level.WARNING, "nsapi_req.parseparam.unsupported_enc", ex);
        } catch( IOException ioex ) {
            _logger.log(Level.WARNING, "nsapi_req.parseparam.ioexception", ioex);
        }

        // Locks the map, marks parsing done and publishes it before the extra parameters are
        // added.
        parameters.setLocked(true);
        parsed = true;
	this.parameters = parameters;
        
        parseSSIParameters();
    }

    protected int getNativeStreamSize() {
        return _rqInts[REQ_NATIVE_STREAM_SIZE];
    }

    public String getScheme() {
        return ((NSAPIConnector) connector).getScheme();
    }

    /**
     * Runs after the query and body parse, so each extra value is appended last; with a already
     * mapped to 1, an extra pair a=2 gives the array 1, 2.
     */
    private void parseSSIParameters() {

        // SSI params follow the headers as name/value pairs
        if( parameters == null ) {
            parameters = new ParameterMap();
        }
        parameters.setLocked(false);

        int len = _rqStrs.length;
        // Runs from _iParamStrs to the end in steps of two, so the array must hold whole
        // name/value pairs from that index.
        for( int i = _iParamStrs; i < len ; i+=2 ) {
            String[] existingVals = (String[]) parameters.get(_rqStrs[i]);
            String[] newVals      = null;
            if( existingVals == null ) {
                newVals = new String[1];
            } else {
                newVals = new String[existingVals.length + 1];
                System.arraycopy(existingVals, 0, newVals, 0, existingVals.length); 
            }
            newVals[newVals.length-1] = _rqStrs[ i + 1 ]; // add in new value!
            parameters.put( _rqStrs[i], newVals);
        }

        parameters.setLocked(true);
    }
    
    /**
     * Uses the same null-terminated scan as setupRequestFields.
     */
    private void loadHeaders() {
        if (_headersLoaded) {
            return;
        }

        int i = LAST_DEFINED_HEADER + 1;
        while( _rqStrs[i] != null ) {
            // Calls the base method because this class's addHeader would call loadHeaders again
            // while the flag is still false and recurse without end.
            super.addHeader(_rqStrs[i], _rqStrs[i+1]);
            i += 2;
        }
        _headersLoaded = true;
    }
    
    private void parseMultiByteParameters() {

	// Returns at once when parameters were already parsed, so calling it twice does no harm.
	if (parsed)
	    return;

        ParameterMap parameters = this.parameters;
        if (parameters == null)
            parameters = new ParameterMap();
        parameters.setLocked(false);

        String  encoding = getCharacterEncoding();
        // ISO-8859-1 is the default when no encoding is set.
        if (encoding == null)
            encoding = "ISO-8859-1";  // charset default connector standard data encoding


        // Parse any parameters specified in the query string
        try {
            if (_rqBytes[REQ_QUERY_STRING] != null) {
                // An unsupported encoding skips the query parameters silently instead of failing
                // the request.
                RequestUtil.parseParameters(parameters, _rqBytes[REQ_QUERY_STRING], encoding);
            }
        } catch (UnsupportedEncodingException e) {}

        // Parse any parameters specified in the input stream
            
        String contentType = getContentType();
        if (contentType == null)
            contentType = "";
        // Only the MIME part before any parameters, such as a charset, is compared.
        int semicolon = contentType.indexOf(';');
        String contentTypeMime;
        if (semicolon >= 0) {
	    contentTypeMime = contentType.substring(0, semicolon).trim();
        } else {
	    contentTypeMime = contentType.trim();
        }

        if ("POST".equals(getMethod()) &&  (getContentLength() > 0) && (stream == null)
            && "application/x-www-form-urlencoded".equals(contentTypeMime)) {
            try {
                int max = getContentLength();
                ServletInputStream is = getInputStream();
                byte buf[] = readEntityBody(is, max);
                int len = buf.length;
                is.close();
                // A body shorter than the declared length means the stream ended early, which
                // fails the request.
                if (len < max) {
                    throw new RuntimeException(RequestBase.sm.getString
                                               ("httpRequestBase.contentLengthMismatch"));
                }
                RequestUtil.parseParameters(parameters, buf, encoding);
            } catch (UnsupportedEncodingException ue) {
            } catch (IOException e) {
                throw new RuntimeException(RequestBase.sm.getString
                                           ("httpRequestBase.contentReadFail") + e.getMessage());
            }
        }

        parameters.setLocked(true);
        parsed = true;
	this.parameters = parameters;
    }

    /**
     *  Reads up to len bytes of the request body, growing the buffer
     *  only as data actually arrives.
     */
    private byte[] readEntityBody(ServletInputStream is, int len)
        throws IOException {
        // Reads in chunks of at most 4096 bytes, so a large declared length does not allocate its
        // full size up front; 10000 bytes arrive as 4096, 4096 and 1808.
        byte[] chunk = new byte[4096];
        ByteArrayOutputStream body =
            new ByteArrayOutputStream(Math.min(len, chunk.length));
        int remaining = len;
        while (remaining > 0) {
            int next = is.read(chunk, 0, Math.min(chunk.length, remaining));
            // Stops at end of stream, so the result may be shorter than len; callers compare
            // lengths when that matters.
            if (next < 0) {
                break;
            }
            body.write(chunk, 0, next);
            remaining -= next;
        }
        return body.toByteArray();
    }


    /**
     *  Method responsible for properly converting byte array of cookies
     *  as per advanced multibyte/international spec.
     */
    private void tokenizeMultibyteCookies() {
        // Does nothing when the raw cookie bytes are missing, so the token list stays empty after
        // recycle.
        if( _rqBytes[MB_REQ_COOKIE] != null ) {
            // try getCharacterEncoding first
            String cookieEnc = getCharacterEncoding();
            // Encoding is chosen in order: the request encoding, then the locale-charset map, then
            // none.
            if( cookieEnc == null ) {
                // otherwise try the configured locale-charset mappings
                LocaleCharsetMap[] localeCharsetMap = ((WebModule)context)
                    .getLocaleCharsetMap();
                if( localeCharsetMap != null ) {
                    cookieEnc = I18NParseUtil.getLocaleCharsetEncoding(this, localeCharsetMap);
                }
            }
            if( cookieEnc == null ) {
                // no encoding found, fall back to the plain cookie string
                _cookieTokens.tokenize( _rqStrs[REQ_COOKIE] );
            } else {
                try {
                    String cookieData = new String(_rqBytes[MB_REQ_COOKIE], cookieEnc);
                    _cookieTokens.tokenize( cookieData );
                    
                } catch( UnsupportedEncodingException e ) {
                    // unknown encoding, fall back to the plain cookie string
                    _cookieTokens.tokenize( _rqStrs[REQ_COOKIE] );
                }
            }
        }
    }
    
}
