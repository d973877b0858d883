/*
 * This interface lets callers ask a player which PlayerState it is in.
 */
package com.syvavio.android.media;

public interface StatefulPlayer {
	PlayerState getPlayerState();
}
