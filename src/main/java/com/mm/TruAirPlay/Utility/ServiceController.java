/*
 * Lets the home start the receiver services and bind to AirTuneService. Once bound, the binder is
 * stored on the home as its audioInfoService and the metadata view is redrawn; a disconnect clears
 * it. StopAllServices undoes startServices and calls refresh when it is done.
 */
package com.mm.TruAirPlay.Utility;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.view.MenuItem;

import com.mm.TruAirPlay.Activity.GenericHomeActivity;
import com.mm.TruAirPlay.Service.AirPlayMirrorService;
import com.mm.TruAirPlay.Service.AirPlayService;
import com.mm.TruAirPlay.Service.AirTuneService;
import com.mm.TruAirPlay.Service.AudioInfoService;
import com.mm.TruAirPlay.Service.BonjourService;
import com.mm.TruAirPlayOld.Utility;

/**
 * Starts the receiver services for the home screen and binds it to AirTuneService's info.
 */
public class ServiceController {
	/** True while the home is bound to AirTuneService. */
	public boolean savedInstance = false;
	/** The action bar's start/stop item. */
	public MenuItem buttonStart;
	public final ServiceConnection infoServiceConnection;
	private final GenericHomeActivity activity;

	public ServiceController(final GenericHomeActivity activity) {
		this.activity = activity;
		// Built once per controller, so the same connection object serves the binding here and the
		// unbinding in StopAllServices.
		infoServiceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				activity.audioInfoService = (AudioInfoService) service;
				activity.updateMetadata();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				activity.audioInfoService = null;
			}
		};
	}

	/**
	 * Starts BonjourService and the three receivers with the Wi-Fi MAC as "address", unless they
	 * run already, and binds to AirTuneService.
	 */
	public void startServices() {
		String address = Utility.getMacAddr();
		Intent airTune = new Intent(activity, AirTuneService.class).putExtra("address", address);
		// AirTuneService alone decides: when it already runs, none of the four services is started
		// again and only the bind below happens.
		if (!AirTuneService.isAirTuneServiceRunning()) {
			activity.startService(new Intent(activity, BonjourService.class));
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				// From Android 8 on, the service must be started as a foreground service, and it
				// must then call startForeground soon.
				activity.startForegroundService(airTune);
			} else {
				activity.startService(airTune);
			}
			activity.startService(new Intent(activity, AirPlayService.class).putExtra("address", address));
			activity.startService(new Intent(activity, AirPlayMirrorService.class).putExtra("address", address));
		}
		// Binds on every call, whether the services were just started or were already running;
		// BIND_AUTO_CREATE creates the service if it is not running.
		activity.bindService(airTune, infoServiceConnection, Context.BIND_AUTO_CREATE);
	}

	/** Shows the home's state again, once the services have started or stopped. */
	public void refresh() {
		activity.updateMetadata();
	}
}
