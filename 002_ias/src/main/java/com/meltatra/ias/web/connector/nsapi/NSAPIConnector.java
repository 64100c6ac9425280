package com.meltatra.ias.web.connector.nsapi;

import java.io.InputStream;

import org.apache.catalina.Connector;
import org.apache.catalina.Container;
import org.apache.catalina.Context;
import org.apache.catalina.Request;
import org.apache.catalina.Response;
import org.apache.catalina.Service;
import org.apache.catalina.connector.HttpResponseBase;
import org.apache.catalina.net.ServerSocketFactory;

/**
 * The connector of the web server's native side: for each request the native side calls
 * service with the request's arrays and body, and gets the request built from them.
 * Its container is the WebModule that the requests belong to.
 */
public class NSAPIConnector implements Connector {

	private Container container;
	private boolean enableLookups;
	private ServerSocketFactory factory;
	private int redirectPort;
	private String scheme = "http";
	private boolean secure;
	private Service service;
	/** The body that the native side handed over for the request of this thread. */
	final ThreadLocal body = new ThreadLocal();

	/**
	 * Called by the native side for each request: creates the request and fills it from the arrays
	 * (see NSAPIRequest for their slots); its body is read from the given stream.
	 */
	public NSAPIRequest service(String[] rqStrs, byte[][] rqBytes, int[] rqInts, InputStream rqBody) throws Exception {
		body.set(rqBody);
		NSAPIRequest request = (NSAPIRequest) createRequest();
		request.initialize(rqStrs, rqBytes, rqInts);
		return request;
	}

	public Request createRequest() {
		NSAPIRequest request = new NSAPIRequest();
		request.setConnector(this);
		request.setContext((Context) container);
		return request;
	}

	public Response createResponse() {
		HttpResponseBase response = new HttpResponseBase();
		response.setConnector(this);
		return response;
	}

	public Container getContainer() {
		return container;
	}

	public void setContainer(Container container) {
		this.container = container;
	}

	public boolean getEnableLookups() {
		return enableLookups;
	}

	public void setEnableLookups(boolean enableLookups) {
		this.enableLookups = enableLookups;
	}

	public ServerSocketFactory getFactory() {
		return factory;
	}

	public void setFactory(ServerSocketFactory factory) {
		this.factory = factory;
	}

	public String getInfo() {
		return "NSAPIConnector/1.0";
	}

	public int getRedirectPort() {
		return redirectPort;
	}

	public void setRedirectPort(int redirectPort) {
		this.redirectPort = redirectPort;
	}

	public String getScheme() {
		return scheme;
	}

	public void setScheme(String scheme) {
		this.scheme = scheme;
	}

	public boolean getSecure() {
		return secure;
	}

	public void setSecure(boolean secure) {
		this.secure = secure;
	}

	public Service getService() {
		return service;
	}

	public void setService(Service service) {
		this.service = service;
	}

	public void initialize() {
	}
}
