package com.meltatra.ias.web.connector.nsapi;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

/**
 * Reads the client certificates that the native side hands over.
 */
final class NSAPICertificatesValve {

	/**
	 * The certificate whose text is the base64 of its DER bytes, with or without the PEM BEGIN and
	 * END lines; null when it cannot be read.
	 */
	static X509Certificate getX509Certificate(String text) {
		try {
			byte[] der = Base64.getMimeDecoder().decode(text.replaceAll("-----[A-Z ]+-----", ""));
			return (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(der));
		} catch (Exception e) {
			return null;
		}
	}
}
