package com.almevio.p2pData;

import android.content.Context;

import java.util.ArrayList;

/**
 * Keeps one tunnel per device of DeviceListStructure.deviceList and fills p2pDataList with their
 * local endpoints. Placeholder: the tunnel handling is not written yet.
 */
public class P2pManager extends Thread {
	public static ArrayList<P2pDataStructure> p2pDataList = new ArrayList<P2pDataStructure>();
	/** Set by screens that find a tunnel dead; DeviceList then restarts the manager. */
	public static boolean isP2PReset = false;
	/** Set while the manager is shutting down, so senders stop reconnecting. */
	public static boolean isTerminate = false;

	private Context context;

	public P2pManager(Context context) {
		this.context = context;
	}

	@Override
	public void run() {
		throw new UnsupportedOperationException("not written yet");
	}

	public void stopThread() {
		throw new UnsupportedOperationException("not written yet");
	}

	/** True once run() has ended after stopThread(). */
	public boolean getStopped() {
		throw new UnsupportedOperationException("not written yet");
	}

	public void updateMotionJpeg() {
		throw new UnsupportedOperationException("not written yet");
	}

	public boolean getConnectionStatus(String uid) {
		throw new UnsupportedOperationException("not written yet");
	}

	/** Index of uid in p2pDataList, -1 when absent. */
	public int getP2PIndex(String uid) {
		throw new UnsupportedOperationException("not written yet");
	}
}
