/*
 * Wraps one TCP socket to a host and port, connecting at construction and sending text commands as
 * lines. Each sendMsg variant reconnects when the socket is null, writes the message, then polls
 * the input for a reply, treating three idle polls in a row as its end. The variants differ in
 * when they stop early: never, once the text parses as JSON, or once a count of JSON elements has
 * arrived. Errors are logged and swallowed, so callers get an empty or partial reply rather than
 * an exception.
 */
package com.almevio.socket;

import android.util.Log;

import com.almevio.common.LogManager;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MySocket {

	Socket socket;
	/**
	 * Guards connect so only one thread attempts a connection at a time.
	 */
	AtomicBoolean isConnecting = new AtomicBoolean(false);
	String server;
	int port;

	public MySocket(String server, int port) {
		this.server = server;
		this.port = port;
		connect();
	}

	public boolean isConnect() {
		if (socket == null) {
			return false;
		} else if (!socket.isConnected()) {
			return false;
		} else {
			return true;
		}
	}

	public void connect() {
		// A caller that loses the race returns at once without waiting, so socket may still be
		// null afterwards.
		if (getToken()) {
			try {
				InetAddress serverAddr = InetAddress.getByName(server);
				Log.d("MySocket", "Connecting to " + server + ":" + port);
				try {
					socket = new Socket(serverAddr, port);
				} catch (Exception e) {
					Log.e("MySocket", "connect error: " + e.toString());
					LogManager.addLog("socket connection error: " + e.toString());
				}
			} catch (UnknownHostException e1) {
				Log.e("MySocket", "connect error: " + e1.toString());
				LogManager.addLog("socket connection, host error: " + e1.toString());
			}
			// Released whether or not the connection succeeded, so a later call can retry.
			isConnecting.set(false);
		}
	}

	private boolean getToken() {
		return isConnecting.compareAndSet(false, true);
	}

	public String sendMsg(String msg, boolean needReturn) {
		if (socket == null) {
			connect();
		}
		String reply = "";
		byte[] buffer = new byte[1024];
		InputStream in;
		// If connect failed, socket is still null here and the resulting exception lands in the
		// catch, so an empty reply is returned.
		try {
			in = socket.getInputStream();
			// Autoflush is on, so println pushes the line out immediately.
			PrintWriter out = new PrintWriter(new BufferedWriter(
					new OutputStreamWriter(socket.getOutputStream())), true);
			out.println(msg);
			Log.d("MySocket", "sendMsg=" + msg);
			int count=0;
			if (needReturn) {
				// count tracks consecutive empty polls and resets on each read; with a one-second
				// sleep per empty poll, the loop ends about three seconds after the last data
				// arrived.
				while (count < 3) {
					if (in.available() != 0) {
						int l = in.read(buffer);
						reply = reply + new String(buffer, 0, l);
						count=0;
					} else {
						count++;
						Thread.sleep(1000);
					}
				}

			}
		} catch (Exception e) {
			Log.e("MySocket", "sendMsg Error: ", e);
			LogManager.addLog("socket connection, send message error: " + e.toString());
		}
		return reply;
	}
	
	public String sendMsg(String msg,int jsonType) {
		if (socket == null) {
			connect();
		}
		String reply = "";
		byte[] buffer = new byte[1024];
		InputStream in;
		try {
			in = socket.getInputStream();
			PrintWriter out = new PrintWriter(new BufferedWriter(
					new OutputStreamWriter(socket.getOutputStream())), true);
			out.println(msg);
			Log.d("MySocket", "sendMsg=" + msg);
			int count=0;
			while (count < 3) {
				if(in!=null){
					if (in.available() != 0) {
						int l = in.read(buffer);
						reply = reply + new String(buffer, 0, l);
						count=0;
						// Returns as soon as the text so far is complete JSON of the requested
						// kind; otherwise it keeps reading until the idle limit and returns what
						// it has, which may not parse.
						if(testJson(reply,jsonType))
							return reply;
					} else {
						count++;
						Thread.sleep(1000);
					}
				}else{
					Log.d("MySocket", "in = null");
				}
			}
		} catch (Exception e) {
			Log.e("MySocket", "sendMsg Error: ", e);
			LogManager.addLog("socket connection, send message error: " + e.toString());
		}
		return reply;
	}
	
	// type 0: JSON array, type 1: JSON object
	private boolean testJson(String reply, int type) {
		boolean check=true;
		if(type==0){
			JSONArray jo;
			try {
				jo = new JSONArray(reply);
			 } catch (JSONException e) {
				check=false;
			}
		}else if(type==1){
			JSONObject jo;
			try {
				jo = new JSONObject(reply);
			 } catch (JSONException e) {
				check=false;
			}
		}else{
			check =false;
		}
		return check;
	}

	public String sendMsg(String msg, boolean needReturn,int dataLimit) {
		if (socket == null) {
			connect();
		}
		String reply = "";
		byte[] buffer = new byte[1024];
		InputStream in;
		try {
			in = socket.getInputStream();
			PrintWriter out = new PrintWriter(new BufferedWriter(
					new OutputStreamWriter(socket.getOutputStream())), true);
			out.println(msg);
			Log.d("MySocket", "sendMsg=" + msg);
			int count=0;
			if (needReturn) {
				while (count < 3) {
					if (in.available() != 0) {
						int l = in.read(buffer);
						reply = reply + new String(buffer, 0, l);
						count=0;
						String temp[] = reply.split("\\},");
						// Each "}," ends one element, so more pieces than dataLimit means enough
						// elements arrived. Example: "[{a},{b},{c}" with dataLimit 2 splits into
						// three pieces, the first two are rejoined as "[{a},{b},", the trailing
						// comma is dropped and "]" is appended, giving "[{a},{b}]".
						if(temp.length>dataLimit){
							reply="";
							for(int i=0;i<dataLimit;i++){
								reply = reply + temp[i]+"},";
							}
							reply = (reply.substring(0,reply.length()-1))+"]";
							Log.d("sendMsg",reply);
							// Closing and reconnecting discards any part of the response still
							// arriving, so it cannot show up in the next reply on this object.
							in.close();
							socket.close();
							socket = null;
							connect();
							break;
						}
					} else {
						count++;
						Thread.sleep(1000);
					}
				}

			}
		} catch (Exception e) {
			Log.e("MySocket", "sendMsg Error: ", e);
			LogManager.addLog("socket connection, send message error: " + e.toString());
		}
		return reply;
	}

	public void close() {
		if (socket != null) {
			try {
				LogManager.addLog("socket connection, close");
				socket.close();
				// Nulling the field makes the next sendMsg reconnect.
				socket = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
