package com.meltatra.ias.web.connector.nsapi;

import java.io.IOException;
import java.io.InputStream;

/**
 * The body of one request: at most contentLength bytes of the body that the native side handed
 * the connector for it (none when the length is unknown).
 */
final class NSAPIRequestStream extends InputStream {

	private final InputStream body;
	private int remaining;

	NSAPIRequestStream(NSAPIConnector connector, int contentLength) {
		body = (InputStream) connector.body.get();
		remaining = contentLength;
	}

	public int read() throws IOException {
		if (remaining <= 0 || body == null)
			return -1;
		int b = body.read();
		if (b >= 0)
			remaining--;
		return b;
	}

	public int read(byte[] buf, int off, int len) throws IOException {
		if (remaining <= 0 || body == null)
			return -1;
		int n = body.read(buf, off, Math.min(len, remaining));
		if (n > 0)
			remaining -= n;
		return n;
	}
}
