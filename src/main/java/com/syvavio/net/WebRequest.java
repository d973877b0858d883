/*
 * Builds and sends single HTTP requests with a fluent setup: create(), an optional method and
 * Basic credentials, then one of the send methods. buildHttpUrlConnection opens and configures the
 * connection and writes any POST body. sendHttpRequestForInputStream checks the status and hands
 * back the body stream, which sendHttpRequestForResponse reads into a string. A static socket
 * factory built by setCaFilePath is shared by every later https request, and errors are logged and
 * turned into null.
 */
package com.syvavio.net;

import com.syvavio.thirdparty.Base64;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One HTTP request over HttpURLConnection, GET by default. GET and HEAD append the query to the
 * URL; POST sends it as a form body. Failures give null instead of throwing.
 */
public class WebRequest {
	private static final Logger logger = LoggerFactory.getLogger(WebRequest.class);
	/**
	 * Timeouts in milliseconds: 10 s to connect, 30 s between reads.
	 */
	private static final int CONNECT_TIMEOUT = 10000;
	private static final int READ_TIMEOUT = 30000;

	public static enum HttpMethod {GET, POST, HEAD};

	private static SSLSocketFactory caSocketFactory = null;

	private HttpMethod httpMethod = HttpMethod.GET;
	private String authorization = null;

	public static WebRequest create() {
		return new WebRequest();
	}

	/**
	 * Https requests then trust the certificates in this file (PEM or DER) instead of the
	 * system ones. A null or unreadable file restores the system trust.
	 */
	public static synchronized void setCaFilePath(String caFilePath) {
		// Cleared first, so any failure below leaves requests on the system trust store.
		caSocketFactory = null;
		if (caFilePath == null) {
			return;
		}
		InputStream in = null;
		try {
			in = new FileInputStream(caFilePath);
			KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			// Loading with null creates an empty key store, which then holds only the certificates
			// from the file.
			keyStore.load(null, null);
			int i = 0;
			for (Certificate certificate : CertificateFactory.getInstance("X.509").generateCertificates(in)) {
				// Each certificate gets its own alias (ca0, ca1, ...), so a file with several
				// certificates keeps them all.
				keyStore.setCertificateEntry("ca" + i++, certificate);
			}
			TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trustManagerFactory.init(keyStore);
			SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
			caSocketFactory = sslContext.getSocketFactory();
		} catch (IOException e) {
			logger.warn("Cannot read CA file {}: {}", caFilePath, e.getMessage());
		} catch (GeneralSecurityException e) {
			logger.warn("Cannot use CA file {}: {}", caFilePath, e.getMessage());
		} finally {
			closeQuietly(in);
		}
	}

	private WebRequest() {
	}

	public WebRequest setHttpMethod(HttpMethod httpMethod) {
		this.httpMethod = httpMethod;
		return this;
	}

	public WebRequest setBasicAuth(String id, String password) {
		String text = id + ":" + password;
		// NO_WRAP keeps the encoded credentials on one line, as a header value needs.
		authorization = "Basic " + new String(Base64.encode(text.getBytes(), Base64.NO_WRAP));
		return this;
	}

	/**
	 * The body of a 2xx reply as UTF-8 text, or null.
	 */
	public String sendHttpRequestForResponse(String url, String query) {
		InputStream in = sendHttpRequestForInputStream(url, query);
		if (in == null) {
			return null;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			// The whole body is buffered in memory before it is decoded.
			return out.toString("UTF-8");
		} catch (IOException e) {
			logger.warn("Read response of {} failed: {}", url, e.getMessage());
			return null;
		} finally {
			closeQuietly(in);
		}
	}

	/**
	 * The body stream of a 2xx reply, or null. The caller closes it.
	 */
	public InputStream sendHttpRequestForInputStream(String url, String query) {
		HttpURLConnection connection = buildHttpUrlConnection(url, query);
		if (connection == null) {
			return null;
		}
		try {
			int responseCode = connection.getResponseCode();
			// Integer division accepts codes 200 through 299.
			if (responseCode / 100 == 2) {
				return connection.getInputStream();
			}
			logger.warn("{} {} returned HTTP {}", httpMethod, url, responseCode);
		} catch (IOException e) {
			logger.warn("{} {} failed: {}", httpMethod, url, e.getMessage());
		}
		// Reached for non-2xx codes and for read failures; the connection is released before null
		// is returned.
		connection.disconnect();
		return null;
	}

	/**
	 * A connection with the request sent as far as the body, or null for an empty or bad url or
	 * a failed connect. Reading the response code completes the request.
	 */
	public HttpURLConnection buildHttpUrlConnection(String url, String query) {
		if (url == null || url.length() == 0) {
			logger.warn("Empty request url");
			return null;
		}
		boolean hasQuery = query != null && query.length() > 0;
		String fullUrl = url;
		if (hasQuery && httpMethod != HttpMethod.POST) {
			// Example: a url ending in ?a=1 with query b=2 gets &b=2 appended, while a url with no
			// ? gets ?b=2.
			fullUrl += (url.indexOf('?') == -1 ? "?" : "&") + query;
		}
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(fullUrl).openConnection();
			// Read into a local once, so a concurrent setCaFilePath cannot change it between the
			// check and the use.
			SSLSocketFactory socketFactory = caSocketFactory;
			if (socketFactory != null && connection instanceof HttpsURLConnection) {
				((HttpsURLConnection) connection).setSSLSocketFactory(socketFactory);
			}
			connection.setConnectTimeout(CONNECT_TIMEOUT);
			connection.setReadTimeout(READ_TIMEOUT);
			connection.setRequestMethod(httpMethod.name());
			if (authorization != null) {
				connection.setRequestProperty("Authorization", authorization);
			}
			if (httpMethod == HttpMethod.POST) {
				byte[] body = hasQuery ? query.getBytes("UTF-8") : new byte[0];
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				// Fixed-length mode declares the exact body size, so an empty query posts a
				// zero-length body.
				connection.setFixedLengthStreamingMode(body.length);
				OutputStream out = connection.getOutputStream();
				out.write(body);
				out.close();
			} else {
				// Opening the link here makes connect failures come back as null now; the response
				// itself is read later through getResponseCode.
				connection.connect();
			}
			return connection;
		} catch (IOException e) {
			logger.warn("{} {} failed: {}", httpMethod, url, e.getMessage());
		} catch (RuntimeException e) {
			// Other runtime failures, such as a value the URL or connection setup rejects, are
			// logged as a bad url.
			logger.warn("Bad request url {}: {}", url, e.getMessage());
		}
		if (connection != null) {
			connection.disconnect();
		}
		return null;
	}

	/**
	 * Errors on close are ignored, and a null stream is skipped.
	 */
	private static void closeQuietly(InputStream in) {
		if (in != null) {
			try {
				in.close();
			} catch (IOException ignored) {
			}
		}
	}
}
