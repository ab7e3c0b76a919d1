/*
 * Declares one callback, sendEvent, that takes and returns nothing.
 */
package com.mm.TruAirPlay.Handler;

public interface MediaplayerActivityListener {
	public void sendEvent();
}
