package com.syvavio.sat.code;

/**
 * Text scanned from a device's QR code, used to bind the device to the signed-in account.
 * Placeholder: activation is not written yet.
 */
public class ActivationCode {
	private String code;

	public ActivationCode(String code) {
		this.code = code;
	}

	/**
	 * Binds the device; true on success. Runs the web request, so call it off the UI thread.
	 */
	public boolean activate() {
		throw new UnsupportedOperationException("not written yet");
	}
}
