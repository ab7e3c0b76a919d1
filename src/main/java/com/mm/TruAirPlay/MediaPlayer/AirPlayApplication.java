/*
 * Holds one mutable reference to the activity in front, null until setCurrentActivity is first
 * called; getCurrentActivity returns whatever was set last.
 */
package com.mm.TruAirPlay.MediaPlayer;

import android.app.Activity;
import android.app.Application;

/**
 * The application; it holds the activity in front, which the broadcast receivers refresh.
 */
public class AirPlayApplication extends Application {
	private Activity currentActivity = null;

	public Activity getCurrentActivity() {
		return currentActivity;
	}

	public void setCurrentActivity(Activity currentActivity) {
		this.currentActivity = currentActivity;
	}
}
