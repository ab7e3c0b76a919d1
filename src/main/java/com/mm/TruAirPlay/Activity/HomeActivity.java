/*
 * Builds the home screen, registers the shared media-data receiver, and starts the receiver
 * services when the licence check passes. The previous, play/pause, next and shuffle buttons send
 * DACP commands back to the streaming device. sendRemoteCommand reads the DACP-ID and
 * Active-Remote value from the active AirTunesHandler session. It finds the sender's control
 * service over mDNS through a JmDNS instance that lookup() creates lazily, then issues an HTTP
 * request on a background thread. That JmDNS instance is shared by all commands and closed in
 * onDestroy; the options menu starts or stops the services and opens SettingsActivity.
 */
package com.mm.TruAirPlay.Activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.LevelListDrawable;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.format.Formatter;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mm.TruAirPlay.Audio.R;
import com.mm.TruAirPlay.BroadcastReceiver.ActivityBroadcastReceiver;
import com.mm.TruAirPlay.Handler.AirTunesHandler;
import com.mm.TruAirPlay.Service.AirTuneService;
import com.mm.TruAirPlay.Service.StopAllServices;
import com.mm.TruAirPlay.Utility.ServiceController;
import com.mm.TruAirPlay.Utility.Status;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import horizon.HorizonRenderer;

/**
 * The launcher: the home screen with the help page while idle and the track, progress and
 * remote-control buttons while a session runs; it starts the receiver services.
 */
public class HomeActivity extends GenericHomeActivity {
	/**
	 * mDNS service type that is listed to find the sender's remote-control endpoint.
	 */
	private static final String DACP_TYPE = "_dacp._tcp.local.";
	/**
	 * Null until the first remote command, created once by lookup() and reused by every later
	 * command.
	 */
	private JmDNS remoteLookup;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home);
		initHorizonView();
		glSurfaceView.setRenderer(new HorizonRenderer());
		homeWebView = (WebView) findViewById(R.id.homeWebView);
		homeWebView.loadUrl("file:///android_asset/help.html");
		controlsview = findViewById(R.id.controls);
		trackName = (TextView) findViewById(R.id.trackName);
		trackArtist = (TextView) findViewById(R.id.trackArtist);
		trackAlbum = (TextView) findViewById(R.id.trackAlbum);
		artWork = (ImageView) findViewById(R.id.artWork);
		seekBar = (SeekBar) findViewById(R.id.seekBar);
		seekPosition = (TextView) findViewById(R.id.seekPosition);
		seekRemain = (TextView) findViewById(R.id.seekRemain);
		ratingBar = (RatingBar) findViewById(R.id.ratingBar);
		ratingBox = (RelativeLayout) findViewById(R.id.ratingBox);
		controlPrev = remoteButton(R.id.controlPrev, "previtem");
		controlPlayPause = remoteButton(R.id.controlPlayPause, "playpause");
		controlNext = remoteButton(R.id.controlNext, "nextitem");
		// Shuffle has no fixed command; passing null makes remoteButton build a toggling
		// setproperty request at click time.
		controlShuffle = remoteButton(R.id.controlShuffle, null);
		// The shuffle icon is a level-list drawable, so setting its level to Status.shuffleStatus
		// shows the last known shuffle state when the screen is created.
		shuffle = (LevelListDrawable) controlShuffle.getDrawable();
		shuffle.setLevel(Status.shuffleStatus);
		shuffleToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

		serviceController = new ServiceController(this);
		// The receiver is one shared instance; registering it with this activity lets a received
		// video URI switch this screen to the media player.
		mediaDataReceiver = ActivityBroadcastReceiver.getInstance();
		mediaDataReceiver.registerIntentFilters(this);
		// The same licence check guards the menu's start action, so without a licence the services
		// never start from either path.
		if (licensingService.shouldLaunch(getApplicationContext(), licensingService.get_FULL_LICENSE_URI())) {
			serviceController.startServices();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// remoteLookup exists only if a remote command was sent; a failure while closing is
		// dropped because the activity is going away.
		if (remoteLookup != null) {
			try {
				remoteLookup.close();
			} catch (IOException e) {
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.home, menu);
		// The controller must hold the start/stop item before handleStartStopButton runs against
		// it.
		serviceController.buttonStart = menu.findItem(R.id.menu_start_stop);
		handleStartStopButton();
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_start_stop) {
			// One item both stops and starts: it stops when the audio service runs, otherwise it
			// starts if the licence allows; the press is consumed either way.
			if (AirTuneService.isAirTuneServiceRunning()) {
				new StopAllServices(serviceController, getApplicationContext()).execute();
			} else if (licensingService.shouldLaunch(getApplicationContext(), licensingService.get_FULL_LICENSE_URI())) {
				serviceController.startServices();
			}
			return true;
		} else if (item.getItemId() == R.id.menu_settings) {
			startActivity(new Intent(this, SettingsActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** A control button that sends command (shuffle's when null) to the sender. */
	private ImageButton remoteButton(int id, final String command) {
		ImageButton button = (ImageButton) findViewById(id);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Shuffle is sent as the opposite of the known state: with shuffleStatus 1 it
				// sends shufflestate=0, and with any other value it sends 1.
				sendRemoteCommand(command != null ? command
						: "setproperty?dacp.shufflestate=" + (Status.shuffleStatus == 1 ? 0 : 1));
			}
		});
		return button;
	}

	/**
	 * Sends a DACP command to the session's sender, found by mDNS as "iTunes_Ctrl_" + its DACP-ID,
	 * with its Active-Remote header; then shows the command's effect on the buttons.
	 */
	private void sendRemoteCommand(final String command) {
		final AirTunesHandler session = AirTunesHandler.getActiveHandler();
		// Without an active session, or before any RTSP request carried a DACP-ID, there is no
		// sender to address, so the click does nothing.
		if (session == null || session.getDacpId() == null) {
			return;
		}
		// Runs off the UI thread because listing the services waits up to 5000 ms and the HTTP
		// call blocks.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					ServiceInfo info = null;
					for (ServiceInfo found : lookup().list(DACP_TYPE, 5000)) {
						// Names are compared case-insensitively; if several services match, the
						// last one listed wins.
						if (found.getName().equalsIgnoreCase("iTunes_Ctrl_" + session.getDacpId())) {
							info = found;
						}
					}
					if (info == null) {
						Log.w(TAG, "No remote control service for " + session.getDacpId());
						return;
					}
					URL url = new URL("http", info.getInetAddresses()[0].getHostAddress(), info.getPort(),
							"/ctrl-int/1/" + command);
					HttpURLConnection connection = (HttpURLConnection) url.openConnection();
					// Echoes the Active-Remote value taken from the session's RTSP requests.
					connection.setRequestProperty("Active-Remote", session.getActiveRemote());
					// getResponseCode is what actually sends the request and waits for the reply;
					// the code is not checked, so the buttons update on any response.
					connection.getResponseCode();
					connection.disconnect();
					// The buttons are views, so their update is posted back to the UI thread.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							updateRemoteButtons(command);
						}
					});
				} catch (IOException e) {
					// A failed lookup or request is only logged, and the buttons keep their
					// previous look.
					Log.w(TAG, "Remote command " + command + " failed", e);
				}
			}
		}).start();
	}

	/**
	 * Synchronized so that two commands sent at once cannot each create a JmDNS; it binds to the
	 * Wi-Fi IPv4 address that Formatter turns from WifiManager's int into dotted text.
	 */
	private synchronized JmDNS lookup() throws IOException {
		if (remoteLookup == null) {
			WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			remoteLookup = JmDNS.create(InetAddress.getByName(
					Formatter.formatIpAddress(wifiManager.getConnectionInfo().getIpAddress())));
		}
		return remoteLookup;
	}
}
