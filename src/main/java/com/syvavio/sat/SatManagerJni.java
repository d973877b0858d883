package com.syvavio.sat;

/**
 * Interfaces of the SAT SDK's native layer. No native method is called from Java.
 */
public class SatManagerJni {

	/**
	 * Reports a Google Drive file listing. Names arrive comma-joined, possibly in several parts;
	 * the listing ends with done, an error, or stop (after a stop request).
	 */
	public interface GoogleDriveGetListCallback {
		void onNewListGet(String list);

		void onGetListDone();

		void onGetListEncounteredError(String errorMessage, int errorCode);

		void onGetListStop();
	}
}
