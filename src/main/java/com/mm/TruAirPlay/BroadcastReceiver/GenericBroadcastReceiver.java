/*
 * Maps audio-session broadcasts onto GenericHomeActivity's static state and Status.playStatus,
 * then refreshes the home screen if it is in front. Focus problems and licence expiry are handled
 * and then return early, without the refresh. Every other audio or UI action, such as progress,
 * metadata, artwork or a settings change, only triggers the refresh.
 */
package com.mm.TruAirPlay.BroadcastReceiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mm.TruAirPlay.Activity.GenericHomeActivity;
import com.mm.TruAirPlay.MediaPlayer.AirPlayApplication;
import com.mm.TruAirPlay.Service.StopAllServices;
import com.mm.TruAirPlay.Utility.LicensingService;
import com.mm.TruAirPlay.Utility.Status;

/**
 * Turns the audio session's broadcasts into the home's state and refreshes the activity in front;
 * a lost audio focus restarts the audio service, an expired licence stops the services.
 */
public class GenericBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// String.valueOf turns a null action into "null", which matches no branch and is ignored.
		String action = String.valueOf(intent.getAction());
		Activity current = ((AirPlayApplication) context.getApplicationContext()).getCurrentActivity();
		// home is null when no GenericHomeActivity is in front; state is still updated, but no
		// view is touched.
		final GenericHomeActivity home = current instanceof GenericHomeActivity ? (GenericHomeActivity) current : null;
		if (action.equals("airplay.audio.setup")) {
			GenericHomeActivity.setState(GenericHomeActivity.STATE_PLAYING);
			// playStatus is 2 while playing, 1 when paused and 0 when stopped.
			Status.playStatus = 2;
		} else if (action.equals("airplay.audio.pause")) {
			GenericHomeActivity.setState(GenericHomeActivity.STATE_PAUSED);
			Status.playStatus = 1;
		} else if (action.equals("airplay.audio.stop")) {
			GenericHomeActivity.setState(GenericHomeActivity.STATE_STOPPED);
			Status.playStatus = 0;
			if (home != null) {
				GenericHomeActivity.stopAudioProgressScheduler(home);
			}
		} else if (action.equals("airplay.audio.AUDIOFOCUS_LOSS")
				|| action.equals("airplay.audio.AUDIOFOCUS_REQUEST_FAILED")) {
			if (home != null) {
				// The restart runs only through a home activity in front; otherwise the focus
				// event is dropped.
				home.RestartAirplayService();
			}
			return;
		} else if (action.equals("license.expired")) {
			LicensingService.getInstance().notifyTrialExpired(context);
			// With no home in front, StopAllServices gets a null controller.
			new StopAllServices(home == null ? null : home.serviceController, context.getApplicationContext()).execute();
			return;
		} else if (!action.startsWith("airplay.audio.") && !action.startsWith("airplay.ui.")) {
			return;
		}
		if (home != null) {
			// The refresh touches views, so it is posted to the UI thread.
			home.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					home.updateMetadata();
					home.updateRemoteButtonsFromStatus();
				}
			});
		}
	}
}
