/*
 * Loads the device list off the main thread and reports the outcome to a caller-supplied callback.
 * The background step stores the manager's integer result in resultCode, and onPostExecute reads
 * it back on the main thread, where zero means success.
 */
package com.syvavio.android.ha.web;

import android.os.AsyncTask;

import com.syvavio.sat.SatManager;

import java.lang.ref.WeakReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetDeviceListAsyncTask extends AsyncTask<Void, Void, Void> {
	private static final Logger logger = LoggerFactory.getLogger(GetDeviceListAsyncTask.class);

	public interface Callback {
		public void onGetListSuccess();

		public void onGetListFail();
	}

	private int resultCode;
	/**
	 * Held weakly so that a pending task does not keep its callback, such as a screen, from being
	 * collected.
	 */
	private WeakReference<Callback> callbackRef;

	public GetDeviceListAsyncTask(Callback cb) {
		super();
		setCallback(cb);
	}

	@Override
	protected Void doInBackground(Void... params) {
		// Written on the worker thread. AsyncTask makes this write visible to onPostExecute, so
		// the field needs no synchronization.
		resultCode = SatManager.getInstance().loadDevices("gateway", false);
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		Callback callback = getCallback();
		// the callback is weakly held and may already be gone
		if (callback == null) {
			return;
		}
		// Any nonzero code, negative or positive, counts as failure and is logged before the fail
		// callback.
		if (resultCode == 0) {
			callback.onGetListSuccess();
		} else {
			logger.debug("Get device list failed. Error code = {}", resultCode);
			callback.onGetListFail();
		}
	}

	public void setCallback(Callback cb) {
		callbackRef = new WeakReference<Callback>(cb);
	}
	
	public Callback getCallback() {
		return callbackRef!=null ? callbackRef.get() : null;
	}
}
