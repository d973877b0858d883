/*
 * Captures microphone audio as 8 kHz mono 16-bit PCM and streams it over TCP as u-law frames. The
 * constructor starts a thread that retries connectSocket until it connects, then reads the
 * recorder every 100 ms and writes chunks through sendVoice. Other code steers that thread through
 * the public flags isEnable, needFlush and isTerminate. Setting isTerminate ends the loop, which
 * closes the stream and calls dispose.
 */
package com.almevio.voiceSender;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.almevio.common.LogManager;
import com.almevio.deviceList.DeviceList;
import com.almevio.p2pData.P2pManager;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class VoiceSender {

	private int sampleRate = 8000;
	private int channelConfig = AudioFormat.CHANNEL_IN_MONO;
	private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
	AudioRecord recorder;
	public boolean isEnable = false;
	public boolean needFlush = false;
	Socket socket;
	String ip, port;
	public boolean isTerminate = false;

	public VoiceSender(String ip, String port, boolean isEnable) {

		this.ip = ip;
		this.port = port;
		this.isEnable = isEnable;
		startStreaming();
	}

	public void startStreaming() {

		Thread streamThread = new Thread(new Runnable() {
			@Override
			public void run() {

				if (connectSocket(ip, port)) {

					OutputStream outPutStream = null;
					try {
						outPutStream = socket.getOutputStream();
					} catch (IOException e) {
						e.printStackTrace();
					}

					// The 16000-byte floor holds one second of audio at 8000 two-byte samples per
					// second. It also sizes the recorder's internal buffer.
					int minBufSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
					if (minBufSize < 16000)
						minBufSize = 16000;
					byte[] buffer = new byte[minBufSize];
					byte[] outBuffer = new byte[minBufSize];
					Log.d("VoiceSender", "Buffer created of size " + minBufSize);
					recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelConfig, audioFormat, minBufSize);
					Log.d("VoiceSender", "Recorder initialized");
					recorder.startRecording();
					// Before the first read, one full-size chunk is sent from the still
					// zero-filled buffer.
					sendVoice(minBufSize, outBuffer, buffer, outPutStream);
					
					while (!isTerminate) {
						int r = recorder.read(buffer, 0, buffer.length);
						// While disabled, needFlush lets exactly one chunk through and is then
						// cleared, so it must be set again for each further chunk.
						if (isEnable) {
							if (r > 0)
								sendVoice(r, outBuffer, buffer, outPutStream);
						}
						else if (r > 0 && needFlush) {
							// Send one pending chunk even while disabled
							sendVoice(r, outBuffer, buffer, outPutStream);
							needFlush = false;
						}
						
						try {
							Thread.sleep(100);
						}
						catch (InterruptedException ex) {
						}
					}

					if (outPutStream != null) {
						try {
							outPutStream.close();
						}
						catch (IOException e) {
						}
					}

					Log.d("VoiceSender", "Recorder finished");
					dispose();
					return;
				}
				Log.d("VoiceSender", "Connect socket failed");
			}

			// Each frame is "audio,<n>\r\n", then n u-law bytes, then "\r\n". n is r/2 because
			// each two-byte sample becomes one byte, so a 16000-byte read sends "audio,8000"
			// followed by 8000 bytes. Write errors are printed and the loop keeps reading.
			private void sendVoice(int r, byte[] outBuffer, byte[] buffer, OutputStream outPutStream) {

				// 16-bit PCM is encoded to u-law, halving the byte count
				TConversionTool.pcm162ulaw(buffer, 0, outBuffer, 0, r / 2, false);
				String s = "audio," + r / 2 + "\r\n";
				try {
					outPutStream.write(s.getBytes());
					outPutStream.write(outBuffer, 0, r / 2);
					outPutStream.write("\r\n".getBytes());
				}
				catch (IOException e) {
					e.printStackTrace();
				}

			}
		});
		streamThread.start();
	}

	private boolean connectSocket(String ip, String port) {

		int count = 0;
		// The timeout is divided by 1000 to give the number of failed attempts allowed. Each
		// failed attempt waits 3 s after a connect that may itself take up to 10 s.
		int liveConnectingTimeout = DeviceList.liveConnectingTimeout / 1000;
		while (count < liveConnectingTimeout) {

			if (isTerminate)
				break;

			// A connected socket is kept across passes. While P2pManager.isTerminate is set, the
			// pass goes back to the top without counting an attempt or sleeping.
			if (socket == null && !P2pManager.isTerminate) {

				socket = new Socket();
				InetSocketAddress isa = new InetSocketAddress(ip, Integer.parseInt(port));
				try {
					socket.connect(isa, 10000);
				}
				catch (IOException e) {
					e.printStackTrace();
					// A failed socket cannot connect again; the next attempt takes a new one.
					socket = null;
				}
			}
			else if (P2pManager.isTerminate)
				continue;

			if (socket == null || !socket.isConnected()) {
				count++;
				try {
					Thread.sleep(3000);
				}
				catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			else {
				LogManager.addLog("VoiceSender, socket is connected");
				return true;
			}
		}

		return false;
	}

	/**
	 * Expects both the recorder and the socket to exist, as they do once the streaming loop has
	 * ended.
	 */
	private void dispose() {

		recorder.release();
		recorder = null;
		try {
			socket.close();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		socket = null;
	}
}
