/*
 * Connects over TCP with 10-second connect and read timeouts and exchanges a text request for a
 * text reply. sendRequest writes and flushes the request, polls for data, then reads until the
 * reply looks complete; close and closeQuietly release the socket.
 */
package com.syvavio.net;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;

public class SocketClient {
	private static final int SOCKET_CLIENT_CONNECT_TIMEOUT = 10000; //10 seconds
	private static final int SOCKET_CLIENT_READ_TIMEOUT = 10000; 
	private static final int SOCKET_RETRY_COUNT_LIMIT = 30;
	
	private Socket socket;
	private InputStream in;
	private BufferedWriter out;
	
	public SocketClient(String ip, int port) throws IOException {
		socket = new Socket();
		socket.connect(new InetSocketAddress(ip, port), SOCKET_CLIENT_CONNECT_TIMEOUT);
		socket.setSoTimeout(SOCKET_CLIENT_READ_TIMEOUT);
       	out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
       	in = socket.getInputStream();		
	}
	
	public String sendRequest(String request) throws IOException {
		out.write(request);
		out.flush();	
		String response = "";
		int retryCount = 0;

		// Polls available() once a second; after 30 empty polls the read is skipped and an empty
		// string is returned.
		while (retryCount < SOCKET_RETRY_COUNT_LIMIT) {
			if (in.available() <= 0) {
				retryCount++;
				try {
					Thread.sleep(1000L);
				} catch (InterruptedException e) {
					//just ignore
				}
				continue;
			} else {
				break;
			}
		}

		if (retryCount < SOCKET_RETRY_COUNT_LIMIT) {
			byte[] buf = new byte[1024];
			int size = 0;
			while ( ( size = in.read(buf) ) != -1) {
				response += (new String(buf, 0, size)); 
				// A reply counts as complete when it is a bracketed JSON array or object or ends
				// in a newline. Otherwise reading continues until end of stream, or until the read
				// timeout throws.
				if ((response.startsWith("[") && response.endsWith("]"))
					|| (response.startsWith("{") && (response.endsWith("}")))
					|| response.endsWith("\n")) {
					break;
				}
			}
		}

		return response;
	}

	public void close() throws IOException {
		if (socket != null){
			socket.close();
		}
	}
	
	public void closeQuietly() {
		try {
			if (socket != null){
				socket.close();
			}
		} catch (IOException e) {
		}
	}
}
