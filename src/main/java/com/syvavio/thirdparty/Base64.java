package com.syvavio.thirdparty;

/**
 * Base64 encoding with the flags of android.util.Base64.
 */
public class Base64 {
	public static final int DEFAULT = 0;
	public static final int NO_PADDING = 1;
	public static final int NO_WRAP = 2;
	public static final int CRLF = 4;
	public static final int URL_SAFE = 8;

	private static final int LINE_LENGTH = 76;

	/**
	 * Without NO_WRAP the output is split into lines of 76 characters, each ended by "\n" (or
	 * "\r\n" with CRLF).
	 */
	public static byte[] encode(byte[] input, int flags) {
		java.util.Base64.Encoder encoder = (flags & URL_SAFE) != 0
				? java.util.Base64.getUrlEncoder() : java.util.Base64.getEncoder();
		if ((flags & NO_PADDING) != 0) {
			encoder = encoder.withoutPadding();
		}
		byte[] encoded = encoder.encode(input);
		if ((flags & NO_WRAP) != 0 || encoded.length == 0) {
			return encoded;
		}
		String lineEnd = (flags & CRLF) != 0 ? "\r\n" : "\n";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < encoded.length; i += LINE_LENGTH) {
			sb.append(new String(encoded, i, Math.min(LINE_LENGTH, encoded.length - i)));
			sb.append(lineEnd);
		}
		return sb.toString().getBytes();
	}
}
