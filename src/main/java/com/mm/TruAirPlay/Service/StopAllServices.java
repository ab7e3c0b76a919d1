/*
 * Stops the receiver off the main thread. It unbinds the home's info connection, stops the four
 * services, then polls up to 20 times at 250 ms, at most five seconds, for AirTuneService to
 * report that it has ended. It then refreshes the home on the main thread in onPostExecute.
 */
package com.mm.TruAirPlay.Service;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.mm.TruAirPlay.Utility.ServiceController;

/**
 * Unbinds the home from AirTuneService and stops the four receiver services.
 */
public class StopAllServices extends AsyncTask {
	private final ServiceController serviceController;
	private final Context context;

	public StopAllServices(ServiceController serviceController, Context context) {
		this.serviceController = serviceController;
		this.context = context;
	}

	@Override
	protected Object doInBackground(Object[] objects) {
		if (serviceController != null) {
			try {
				// Fails when the connection is not bound; the services are stopped all the same.
				context.unbindService(serviceController.infoServiceConnection);
			} catch (Exception e) {
			}
			// Cleared even when unbinding threw, so the flag always says the home is no longer
			// bound.
			serviceController.savedInstance = false;
		}
		context.stopService(new Intent(context, AirTuneService.class));
		context.stopService(new Intent(context, AirPlayService.class));
		context.stopService(new Intent(context, AirPlayMirrorService.class));
		context.stopService(new Intent(context, BonjourService.class));
		// Waits a while, as RestartAirplayServices does, for AirTuneService to end, so that the
		// refresh shows it stopped.
		for (int i = 0; i < 20 && AirTuneService.isAirTuneServiceRunning(); i++) {
			try {
				Thread.sleep(250);
			} catch (InterruptedException e) {
				// An interrupt ends the wait early; the refresh still runs.
				break;
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(Object o) {
		if (serviceController != null) {
			serviceController.refresh();
		}
	}
}
