/*
 * Listens for call-state changes and applies them to the queue that Utility.getAudioServer
 * returns, remembering in mutedByCall whether this listener did the muting.
 */
package com.mm.TruAirPlay.Utility;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.mm.TruAirPlay.AirPlayLib.audio.AudioOutputQueue;
import com.mm.TruAirPlayOld.Activity.AudioAdvancedSettingsActivity;
import com.mm.TruAirPlayOld.Utility;

/**
 * Mutes the running audio output while a call rings or is taken, when the advanced setting asks
 * for it, and unmutes it when the call ends.
 */
public class PhoneStateHandler extends PhoneStateListener {
	private boolean mutedByCall = false;

	/** Made with the service it listens for. */
	public PhoneStateHandler(Context context) {
	}

	@Override
	public void onCallStateChanged(int state, String phoneNumber) {
		AudioOutputQueue queue = Utility.getAudioServer();
		if (queue == null) {
			// With no output running there is nothing to change, and mutedByCall keeps its value.
			return;
		}
		if (state != TelephonyManager.CALL_STATE_IDLE) {
			if (AudioAdvancedSettingsActivity.muteOnPhoneCall()) {
				queue.mute();
				mutedByCall = true;
			}
		} else if (mutedByCall) {
			queue.unmute();
			mutedByCall = false;
		}
	}
}
