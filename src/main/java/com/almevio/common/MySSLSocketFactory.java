/*
 * Supplies the https scheme for httpclient's DefaultHttpClient. createMyHttpClient registers an
 * instance for port 443, and the connection manager then calls createSocket and connectSocket for
 * direct connections, or createLayeredSocket to put TLS over a socket that is already open. Every
 * socket comes from the one javax SSLSocketFactory built in the constructor. Timeouts are read
 * from the HttpParams of each call, so the client's own settings apply.
 */
package com.almevio.common;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeLayeredSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * The https socket factory for the SAT server, whose certificate is not signed by a public
 * authority: every certificate and host name is accepted. (httpclient's own SSLSocketFactory is
 * not used because android.jar carries an older class of that name.)
 */
public class MySSLSocketFactory implements SchemeLayeredSocketFactory {

	private static final X509TrustManager TRUST_ALL = new X509TrustManager() {
		public void checkClientTrusted(X509Certificate[] chain, String authType) {
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType) {
		}

		public X509Certificate[] getAcceptedIssuers() {
			return new X509Certificate[0];
		}
	};

	/**
	 * Built once per instance, so all sockets this scheme opens share one SSLContext.
	 */
	private final SSLSocketFactory factory;

	public MySSLSocketFactory() throws GeneralSecurityException {
		SSLContext sslContext = SSLContext.getInstance("TLS");
		// Null key managers mean no client certificate is offered; a null SecureRandom leaves the
		// random source to the provider.
		sslContext.init(null, new TrustManager[] { TRUST_ALL }, null);
		factory = sslContext.getSocketFactory();
	}

	/** A DefaultHttpClient whose https scheme goes through this factory. */
	public static DefaultHttpClient createMyHttpClient() {
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			client.getConnectionManager().getSchemeRegistry().register(new Scheme("https", 443, new MySSLSocketFactory()));
		} catch (GeneralSecurityException e) {
			// The client is still returned after this failure, with its default https registration
			// left in place.
			LogManager.addLog("MySSLSocketFactory, " + e.toString());
			e.printStackTrace();
		}
		return client;
	}

	public Socket createSocket(HttpParams params) throws IOException {
		return factory.createSocket();
	}

	public Socket connectSocket(Socket socket, InetSocketAddress remoteAddress, InetSocketAddress localAddress, HttpParams params) throws IOException {
		// The connection manager normally passes the socket it got from createSocket, which is an
		// unconnected SSL socket, so the plain connect below already yields a TLS connection.
		Socket sock = (socket != null) ? socket : createSocket(params);
		if (localAddress != null)
			sock.bind(localAddress);
		// The read timeout is set before connecting; connect() gets the separate connection
		// timeout in milliseconds, where 0 means wait without limit.
		sock.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
		sock.connect(remoteAddress, HttpConnectionParams.getConnectionTimeout(params));
		return sock;
	}

	public Socket createLayeredSocket(Socket socket, String target, int port, HttpParams params) throws IOException {
		// autoClose true: closing the TLS socket also closes the socket it wraps.
		return factory.createSocket(socket, target, port, true);
	}

	/**
	 * Every socket made here is an SSL socket, so the answer does not depend on the argument.
	 */
	public boolean isSecure(Socket sock) {
		return true;
	}
}
