/*
 * Plays the Android system's part under Robolectric for tests that need the app's services
 * running. The constructor resets the app's static status fields and reports a connected Wi-Fi on
 * loopback. pump then drains Robolectric's queues of started and stopped services into service
 * controllers, kept in a map by class name that bind, get and openStartedActivities read. Call
 * pump before bind or get, since both find only services pump has started. End with stopAll, which
 * destroys what is left and waits for queued background work.
 */
package com.mm.TruAirPlay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Looper;

import com.mm.TruAirPlay.Activity.GenericHomeActivity;
import com.mm.TruAirPlay.Utility.Status;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Does the Android host's part that Robolectric leaves out: the Wi-Fi the device reports,
 * creating, starting, binding and destroying the services the app asks for, and creating the
 * activities it starts, and no more.
 */
public class AndroidHost {
	/**
	 * The Wi-Fi MAC address every host's constructor reports.
	 */
	public static final String MAC = "02:1a:2b:3c:4d:5e";

	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowApplication shadowApp = shadowOf(app);
	/**
	 * Service controllers by class name; a class has at most one entry, from its first start in
	 * pump until a stop or stopAll removes it.
	 */
	private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
	/**
	 * Start id passed to each new service's onStartCommand; it is pre-incremented, so the first
	 * service gets 1 and the next 2, across all classes.
	 */
	private int startId = 0;

	/** A new process (the app's static state as it starts), Wi-Fi connected on 127.0.0.1 with MAC. */
	public AndroidHost() throws Exception {
		// These static fields belong to no activity or service built here, so each host sets the
		// home state and the play and shuffle status back itself.
		GenericHomeActivity.setState(GenericHomeActivity.STATE_UNDEFINED);
		Status.playStatus = 0;
		Status.shuffleStatus = 0;
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
		shadowOf(info).setMacAddress(MAC);
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		// The connectivity manager reports a Wi-Fi network (subtype 0, available) as connected, so
		// checks for a Wi-Fi connection pass.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
				ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
						ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** Starts each service the app started and destroys each it stopped; true when any was. */
	@SuppressWarnings("unchecked")
	public boolean pump() throws Exception {
		// Runs posted main-thread work first, so services it starts or stops are in the queues
		// before they are read.
		shadowOf(Looper.getMainLooper()).idle();
		boolean changed = false;
		// The update clause sets changed after each intent, so a true result means at least one
		// start or stop intent was taken.
		for (Intent intent; (intent = shadowApp.getNextStartedService()) != null; changed = true) {
			// Robolectric lists a bind of a service as a start too: a running service is left as it is.
			String name = intent.getComponent().getClassName();
			if (!running.containsKey(name)) {
				running.put(name, Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent)
						.create().startCommand(0, ++startId));
			}
		}
		for (Intent intent; (intent = shadowApp.getNextStoppedService()) != null; changed = true) {
			ServiceController<? extends Service> service = running.remove(intent.getComponent().getClassName());
			// Null when the stopped class was never started here or is already gone; the intent
			// still counts as a change.
			if (service != null) {
				service.destroy();
			}
		}
		// Runs what the created or destroyed services posted to the main thread before returning.
		shadowOf(Looper.getMainLooper()).idle();
		return changed;
	}

	/** Pumps until done holds, for what the app does on its background threads; false after 10 s. */
	public boolean pumpUntil(BooleanSupplier done) throws Exception {
		// Polls every 50 ms for at most 10000 ms; done is read only after a pump, so a pump runs
		// even if done already holds.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			pump();
			if (done.getAsBoolean()) {
				return true;
			}
		}
		return false;
	}

	/** Connects a connection the app bound to the running service of that class. */
	public <T extends Service> T bind(ServiceConnection connection, Class<T> serviceClass) {
		// Precondition: pump has started serviceClass; otherwise get gives null and the onBind
		// call below throws a NullPointerException.
		T service = get(serviceClass);
		// Hands the connection the binder from onBind directly, with no bindService call involved.
		connection.onServiceConnected(new ComponentName(app, serviceClass),
				service.onBind(new Intent(app, serviceClass)));
		shadowOf(Looper.getMainLooper()).idle();
		return service;
	}

	/** Creates each activity the app started from its intent; its binds reach the running services. */
	@SuppressWarnings("unchecked")
	public List<ActivityController<? extends Activity>> openStartedActivities() throws Exception {
		List<ActivityController<? extends Activity>> opened = new ArrayList<>();
		for (Intent intent; (intent = shadowApp.getNextStartedActivity()) != null; ) {
			// Registered again before each activity, so its bindService calls during setup get the
			// running service's binder for an intent naming that class; classes not in the map
			// stay unbound.
			for (ServiceController<? extends Service> service : running.values()) {
				Intent bind = new Intent(app, service.get().getClass());
				shadowApp.setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
						service.get().onBind(bind));
			}
			// setup takes the activity through create, start and resume with its launching intent.
			opened.add(Robolectric.buildActivity((Class<? extends Activity>) Class.forName(
					intent.getComponent().getClassName()), intent).setup());
		}
		shadowOf(Looper.getMainLooper()).idle();
		return opened;
	}

	public <T extends Service> T get(Class<T> serviceClass) {
		ServiceController<? extends Service> service = running.get(serviceClass.getName());
		return service == null ? null : serviceClass.cast(service.get());
	}

	/** Destroys every running service, as the system does when the app ends. */
	public void stopAll() {
		for (ServiceController<? extends Service> service : running.values()) {
			service.destroy();
		}
		// Cleared after destroying, so later get calls give null and a later pump starts fresh
		// instances.
		running.clear();
		shadowOf(Looper.getMainLooper()).idle();
		// Waits for the tasks the services queued as they ended (BonjourService's withdrawal).
		FutureTask<Void> drained = new FutureTask<>(() -> null);
		// SERIAL_EXECUTOR runs tasks one at a time in order, so this empty task finishes only
		// after every task queued before it; a wait over 20 s, or a failure, becomes an
		// AssertionError.
		AsyncTask.SERIAL_EXECUTOR.execute(drained);
		try {
			drained.get(20, TimeUnit.SECONDS);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
