/*
 * A single shared receiver that maps the video handler's broadcasts onto the open
 * MediaPlayerActivity. With no player open, only a new URI has an effect: it asks the registered
 * home activity to open the player. The player registers itself through
 * setGenericMediaPlayerActivity, and onReceive reads that reference once per broadcast.
 */
package com.mm.TruAirPlay.BroadcastReceiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.mm.TruAirPlay.Activity.GenericHomeActivity;
import com.mm.TruAirPlay.MediaPlayer.MediaPlayerActivity;

/**
 * Turns the video handler's broadcasts into the media player's actions: a new URI opens the
 * player (or loads into the open one), scrub seeks, a rate change pauses or resumes, stop closes.
 */
public class ActivityBroadcastReceiver extends BroadcastReceiver {
	/**
	 * A single instance, so the home activity and the player share the same registration and
	 * player reference.
	 */
	private static final ActivityBroadcastReceiver instance = new ActivityBroadcastReceiver();
	/**
	 * The activity that last registered the receiver.
	 */
	private Activity activity;
	/**
	 * Volatile because the player sets it while broadcasts read it.
	 */
	private volatile MediaPlayerActivity mediaPlayerActivity;

	public static ActivityBroadcastReceiver getInstance() {
		return instance;
	}

	public void registerIntentFilters(Activity activity) {
		IntentFilter filter = new IntentFilter("airplay.video.received.uri");
		filter.addAction("airplay.video.received.scrub");
		filter.addAction("airplay.video.received.rateChange");
		filter.addAction("airplay.video.received.stop");
		filter.addAction("airplay.stop");
		// The activity is stored before registration so the first broadcast already finds it.
		this.activity = activity;
		activity.registerReceiver(this, filter);
	}

	public void unRegisterIntentFilters(Activity activity) {
		activity.unregisterReceiver(this);
		// Clears the reference only for the activity that registered, so a newer registration
		// survives an older one's unregister.
		if (this.activity == activity) {
			this.activity = null;
		}
	}

	/** The open media player, or null. */
	public MediaPlayerActivity getGenericMediaPlayerActivity() {
		return mediaPlayerActivity;
	}

	public void setGenericMediaPlayerActivity(MediaPlayerActivity mediaPlayerActivity) {
		this.mediaPlayerActivity = mediaPlayerActivity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Reads the player once so every branch below sees the same value.
		MediaPlayerActivity player = mediaPlayerActivity;
		if ("airplay.video.received.uri".equals(action)) {
			// An open player loads the new video itself; otherwise the home opens the player, but
			// only if it is a GenericHomeActivity.
			if (player != null) {
				player.loadVideo();
			} else if (activity instanceof GenericHomeActivity) {
				((GenericHomeActivity) activity).switchToMediaPlayerActivity();
			}
		} else if (player == null) {
			// Scrub, rate-change and stop actions need an open player and are ignored without one.
			return;
		} else if ("airplay.video.received.scrub".equals(action)) {
			player.seekToSenderPosition();
		} else if ("airplay.video.received.rateChange".equals(action)) {
			player.applyRate();
		} else {
			player.finish();
		}
	}
}
