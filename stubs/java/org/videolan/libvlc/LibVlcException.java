// Stand-in for libVLC (outside code that can't be had here): libVLC could not be set up.
package org.videolan.libvlc;

public class LibVlcException extends Exception {
	public LibVlcException(String message) {
		super(message);
	}
}
