/*
 * Serializes the envelope to UTF-8 bytes, POSTs them with a fixed length and a quoted SOAPAction
 * header, reads the whole reply, and has the envelope parse it. Both HTTP errors and SOAP Faults
 * reach the caller as IOException. A successful reply leaves the parsed body in envelope.bodyIn
 * for getResponse. Each call opens its own connection; the only state shared between calls is the
 * url and timeout.
 */
package com.AlraRia.ksoap2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import android.util.Xml;

/**
 * Sends a SOAP envelope to a URL with an HTTP POST (HttpURLConnection, which keeps connections
 * alive by default) and parses the reply into the same envelope.
 */
public class KeepAliveHttpTransportSE {
	private final String url;
	private final int timeout;

	/**
	 * timeout is in milliseconds and applies to both connecting and reading.
	 */
	public KeepAliveHttpTransportSE(String url, int timeout) {
		this.url = url;
		this.timeout = timeout;
	}

	/**
	 * Throws when the connection fails, the reply is a SOAP Fault, or the HTTP status is not 200.
	 */
	public void call(String soapAction, SoapSerializationEnvelope envelope) throws IOException, XmlPullParserException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		XmlSerializer s = Xml.newSerializer();
		s.setOutput(bos, "UTF-8");
		envelope.write(s);
		s.endDocument();
		// The request is built in memory first so that its length is known for
		// setFixedLengthStreamingMode.
		byte[] request = bos.toByteArray();

		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(timeout);
		conn.setReadTimeout(timeout);
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
		conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
		conn.setFixedLengthStreamingMode(request.length);
		OutputStream os = conn.getOutputStream();
		os.write(request);
		os.close();

		int status = conn.getResponseCode();
		// getInputStream throws for status 400 and above, so that body, often a Fault, is read
		// from getErrorStream, which is null when there is no body.
		InputStream is = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
		if (is == null)
			throw new IOException("HTTP " + status);
		// Read the whole reply so the connection can be reused.
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = is.read(buf)) > 0;)
			reply.write(buf, 0, n);
		is.close();

		XmlPullParser p = Xml.newPullParser();
		// A null encoding lets the parser take the encoding from the XML declaration.
		p.setInput(new ByteArrayInputStream(reply.toByteArray()), null);
		if (status == HttpURLConnection.HTTP_OK) {
			envelope.parse(p);
		} else {
			// For an error status, a Fault in the body becomes the thrown exception; an
			// unparseable or non-Fault body gives a plain "HTTP <status>" IOException.
			try {
				envelope.parse(p);
			} catch (XmlPullParserException e) {
				envelope.bodyIn = null;
			}
			if (!(envelope.bodyIn instanceof IOException))
				throw new IOException("HTTP " + status);
		}
		// A 200 reply carrying a Fault throws here too, as does an error status whose body was a
		// Fault.
		if (envelope.bodyIn instanceof IOException)
			throw (IOException) envelope.bodyIn;
	}
}
