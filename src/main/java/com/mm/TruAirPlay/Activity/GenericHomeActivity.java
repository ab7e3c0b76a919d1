/*
 * Runs the home screen of the AirPlay receiver app. On start it checks the license and either
 * shows the playback UI or tears down the receiver's services. When playback state is playing or
 * paused, updateMetadata shows the controls and fills them with track data from AudioInfoService;
 * otherwise it shows the home web view. While the controls are shown, a one-second scheduler
 * drives progress updates. Hardware media keys are routed to the on-screen buttons. The view
 * fields and serviceController must hold objects before onStart and onResume run, because both
 * dereference them without null checks.
 */
package com.mm.TruAirPlay.Activity;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.drawable.LevelListDrawable;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mm.TruAirPlay.AirPlayLib.daap.DAAPEntry;
import com.mm.TruAirPlay.Audio.R;
import com.mm.TruAirPlay.BroadcastReceiver.ActivityBroadcastReceiver;
import com.mm.TruAirPlay.MediaPlayer.AirPlayApplication;
import com.mm.TruAirPlay.MediaPlayer.MediaPlayerActivity;
import com.mm.TruAirPlay.Service.AirTuneService;
import com.mm.TruAirPlay.Service.AudioInfoService;
import com.mm.TruAirPlay.Service.RestartAirplayServices;
import com.mm.TruAirPlay.Service.StopAllServices;
import com.mm.TruAirPlay.Utility.LicensingService;
import com.mm.TruAirPlay.Utility.ProgressCalculationThread;
import com.mm.TruAirPlay.Utility.ServiceController;
import com.mm.TruAirPlay.Utility.Status;
import com.mm.TruAirPlayOld.Utility;

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class GenericHomeActivity extends Activity {
	public static final String TAG = GenericHomeActivity.class.getName();

	public static final int STATE_UNDEFINED = 0;
	public static final int STATE_WAITING = 1;
	public static final int STATE_STOPPED = 2;
	public static final int STATE_PAUSED = 3;
	public static final int STATE_PLAYING = 4;
	/**
	 * Static, so every instance of the activity reads and writes the same playback state; holds
	 * one of the STATE_ constants above.
	 */
	private static int state;
	/**
	 * Non-null only while the progress task is scheduled; the start and stop helpers use null as
	 * the "not running" marker.
	 */
	private ScheduledExecutorService scheduledExecutorService;

	public GLSurfaceView glSurfaceView;

	public WebView homeWebView;
	public AudioInfoService audioInfoService;
	public View controlsview;

	public TextView trackName, trackArtist, trackAlbum;
	public ImageView artWork;
	public SeekBar seekBar;
	public TextView seekPosition, seekRemain;
	public RatingBar ratingBar;
	protected ImageButton controlPrev, controlShuffle, controlPlayPause, controlNext;
	public ImageView muteImageView;
	public RelativeLayout ratingBox;
	public long startTimeStamp, currentTimeStamp, endTimeStamp;
	protected static final int RECORDER_ENCODING_BIT = 16;
	protected static final int RECORDER_CHANNELS = 1;
	protected static final int RECORDER_SAMPLE_RATE = 44100;
	protected static final int MAX_DECIBELS = 140;

	protected Toast volumeToast, shuffleToast;
	protected ProgressBar volumeBar;
	protected View volume;

	/**
	 * True when the UI mode manager reports a television, or the device model and manufacturer
	 * match the checked pair in onCreate.
	 */
	public boolean isTv = false;
	private AirPlayApplication mMyApp;
	LicensingService licensingService = LicensingService.getInstance();
	public ServiceController serviceController;
	protected ActivityBroadcastReceiver mediaDataReceiver;
	protected LevelListDrawable shuffle;
	protected Vibrator vibrator;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Registers this instance as the application's current activity; onResume repeats this so
		// the most recently resumed activity is the registered one.
		mMyApp = (AirPlayApplication) this.getApplicationContext();
		mMyApp.setCurrentActivity(this);

		/**
		 * Write Activation Code
		 */
		try {
			// The license start timestamp is written before super.onCreate; if writing fails, the
			// IOException is only printed and creation continues.
			licensingService.saveStartTimeStamp(getApplicationContext());
		} catch (IOException e) {
			e.printStackTrace();
		}

		super.onCreate(savedInstanceState);

		Utility.setAppContext(getApplicationContext());

		/**
		 * Checks for tv type of devices
		 */
		UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
		if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
			isTv = true;
		} else if ("AFT".equals(Build.MODEL) && "Amazon".equals(Build.MANUFACTURER)) {
			isTv = true;
		}

	}

	/**
	 * Looks up the GL surface from the current layout and configures it for drawing on top of the
	 * window. The tag switch has no effect yet on any layout variant. Configuration failures are
	 * swallowed, leaving the surface with its defaults.
	 */
	public void initHorizonView() {
		glSurfaceView = (GLSurfaceView) findViewById(R.id.gl_surface);
		if (glSurfaceView != null) {
			// Layout variant of the surface, set as its tag
			switch ((String) glSurfaceView.getTag()) {
				case "portrait":

					break;
				case "land":

					break;
				case "tv":

					break;
				case "sw600dp":

					break;
				case "sw600dp-land":

					break;
				default:

					break;

			}
			try {
				// A surface on top of the window, combined with an 8-bit alpha EGL config (16-bit
				// depth, no stencil) and an RGBA_8888 holder format, lets transparent pixels show
				// the views underneath.
				glSurfaceView.setZOrderOnTop(true);
				glSurfaceView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
				glSurfaceView.getHolder().setFormat(PixelFormat.RGBA_8888);
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Inside the licensed branch, an unpurchased full license shows the remaining trial time
		// as a toast. If the AirTune service is not running, only the home web view is shown.
		if (licensingService.shouldLaunch(getApplicationContext(),
				licensingService.get_FULL_LICENSE_URI())) {
			if (!licensingService.isLicensePurchased(
					licensingService.get_FULL_LICENSE_URI(),
					getApplicationContext())) {
				Toast.makeText(this,
						licensingService.timeRemaining(getApplicationContext()),
						Toast.LENGTH_LONG).show();

			}
			if (!AirTuneService.isAirTuneServiceRunning()) {
				// display webview
				controlsview.setVisibility(View.GONE);
				glSurfaceView.setVisibility(View.GONE);
				homeWebView.setVisibility(View.VISIBLE);
			}
		} else {
			// Trial expired: the user is notified, the info service is unbound if
			// handleStartStopButton last marked it bound, the receiver is unregistered, and all
			// services are stopped in the background.
			licensingService.trialExpired(getApplicationContext(), this);
			licensingService.notifyTrialExpired(getApplicationContext());
			if (serviceController.savedInstance) {
				unbindService(serviceController.infoServiceConnection);
			}
			try {
				// unregisterReceiver throws if the receiver was never registered, so that failure
				// is ignored.
				unregisterReceiver(mediaDataReceiver);
			} catch (Exception e) {
			}
			StopAllServices stopAllServices = new StopAllServices(
					serviceController, getApplicationContext());
			stopAllServices.execute();

		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The surface reference is dropped on every configuration change. initHorizonView must run
		// again before onStart or updateMetadata, both of which dereference it.
		glSurfaceView = null;

		/* Calls the original */
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onResume() {
		super.onResume();
		mMyApp.setCurrentActivity(this);
		// Refreshes the UI from the current shared state each time the activity returns to the
		// foreground.
		updateMetadata();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The progress task is stopped first so it does not keep running after destruction.
		// Unbinding and unregistering failures are then swallowed together.
		stopAudioProgressScheduler(this);

		try {
			if (serviceController.savedInstance){
				unbindService(serviceController.infoServiceConnection);
			}
			if (mediaDataReceiver != null) {
				mediaDataReceiver.unRegisterIntentFilters(GenericHomeActivity.this);
			}
		} catch (Exception e) {
		}

	}

	public void updateRemoteButtonsFromStatus() {

		// A Status.playStatus of 2 shows the pause image; any other value shows the play image.
		if (Status.playStatus == 2) {
			controlPlayPause
					.setImageResource(R.drawable.btn_pause);

		} else {
			controlPlayPause
					.setImageResource(R.drawable.btn_play);
		}

	}

	/**
	 * Applies a remote-control command string to the buttons. Only the play/pause command and the
	 * two exact shuffle-state strings are handled; any other string changes nothing.
	 */
	public void updateRemoteButtons(String command) {
		switch (command) {
			case "playpause":
				if (Status.playStatus == 2) {
					controlPlayPause
							.setImageResource(R.drawable.btn_pause);

				} else {
					controlPlayPause
							.setImageResource(R.drawable.btn_play);
				}
				break;

			case "setproperty?dacp.shufflestate=1":
				// Shuffle level 1 or 0 selects the matching image in the level-list drawable and
				// updates the shared shuffle status before the toast is shown.
				Status.shuffleStatus = 1;
				shuffleToast.setText(R.string.control_menu_shuffle_on);
				shuffle.setLevel(1);
				shuffleToast.show();
				break;

			case "setproperty?dacp.shufflestate=0":
				Status.shuffleStatus = 0;
				shuffleToast.setText(R.string.control_menu_shuffle_off);
				shuffle.setLevel(0);
				shuffleToast.show();
				break;

		}

	}

	/**
	 * shutdownNow interrupts the running task. The field is then cleared so a later
	 * startAudioProgressScheduler can create a fresh executor.
	 */
	public static void stopAudioProgressScheduler(GenericHomeActivity activity) {
		if (activity.scheduledExecutorService != null) {
			activity.scheduledExecutorService.shutdownNow();
			activity.scheduledExecutorService = null;
		}
	}

	/**
	 * Does nothing if a scheduler already exists, so repeated calls from updateMetadata never
	 * stack tasks. A new task runs at once, then every 1000 ms on one thread.
	 */
	public static void startAudioProgressScheduler(GenericHomeActivity activity) {
		if (activity.scheduledExecutorService == null) {
			activity.scheduledExecutorService = Executors
					.newScheduledThreadPool(1);
			activity.scheduledExecutorService.scheduleAtFixedRate(
					new ProgressCalculationThread(activity), 0, 1000,
					TimeUnit.MILLISECONDS);
		}

	}

	/**
	 * Parses "start/current/end" timestamps, stores them in the fields, and returns elapsed over
	 * total scaled to 10000. For "100/150/300": elapsed 50, total 200, 50/200*10000 = 2500. A null
	 * input returns 0. The string must contain three numeric parts, or parsing throws.
	 */
	public int calculateProgress(String metadata) {
		if (metadata == null) {
			return 0;
		}
		String[] array = metadata.split("/");
		startTimeStamp = Long.parseLong(array[0].trim());
		currentTimeStamp = Long.parseLong(array[1].trim());
		endTimeStamp = Long.parseLong(array[2].trim());
		float completed = (currentTimeStamp - startTimeStamp);
		float total = (endTimeStamp - startTimeStamp);
		return (int) (completed / total * 10000);
	}

	public void RestartAirplayService() {

		new RestartAirplayServices(serviceController, this).execute();

	}

	public static int getState() {
		return state;
	}

	public static void setState(int state) {
		GenericHomeActivity.state = state;
	}

	public void updateMetadata() {
		// Show the controls view while playing or paused, otherwise the home web view
		if (getState() == STATE_PLAYING || getState() == STATE_PAUSED) {
			controlsview.setVisibility(View.VISIBLE);
			if (!SettingsActivity.shouldShowRating()) {
				ratingBox.setVisibility(View.GONE);
			} else {
				ratingBox.setVisibility(View.VISIBLE);
			}
			if (SettingsActivity
					.shouldShowVisualization()) {
				glSurfaceView.setVisibility(View.VISIBLE);
			} else {
				glSurfaceView.setVisibility(View.GONE);
			}
			homeWebView.setVisibility(View.GONE);

		} else {
			controlsview.setVisibility(View.GONE);
			glSurfaceView.setVisibility(View.GONE);
			homeWebView.setVisibility(View.VISIBLE);
		}

		// The menu button is updated even when no track is shown, so its icon matches the service
		// state after every refresh.
		handleStartStopButton();
		if (audioInfoService != null
				&& (getState() == STATE_PLAYING || getState() == STATE_PAUSED)) {
			DAAPEntry daapEntry = audioInfoService.getDaapMetadata();
			if (daapEntry != null) {
				trackName.setText(daapEntry.getItemName());
				trackArtist.setText(daapEntry.getSongArtist());
				trackAlbum.setText(daapEntry.getSongAlbum());
				// The DAAP user rating is mapped to five stars, e.g. 80 / 100 * 5 = 4.0 stars.
				ratingBar.setRating((daapEntry.getSongUserrating() / 100f) * 5);
				ratingBar.setVisibility(View.VISIBLE);
			}

			Bitmap coverArt = audioInfoService.getCoverArtwork();
			if (coverArt != null) {
				artWork.setImageBitmap(coverArt);
			}
			String metadata = audioInfoService.getPlaybackProgress();
			// Sets the seek bar from the service's progress string, then makes sure the
			// once-per-second task is running to keep it current.
			seekBar.setProgress(calculateProgress(metadata));
			GenericHomeActivity.startAudioProgressScheduler(this);
		}

	}

	/**
	 * Sets the start/stop menu item to match whether the AirTune service runs, and records that in
	 * savedInstance, which onStart and onDestroy use to decide whether to unbind. Nothing changes
	 * while the menu item is null.
	 */
	protected void handleStartStopButton() {
		if (serviceController.buttonStart != null && AirTuneService.isAirTuneServiceRunning()) {
			serviceController.buttonStart
					.setIcon(getResources().getDrawable(R.drawable.ic_action_stop));
			serviceController.buttonStart.setTitle(R.string.menu_stop);
			serviceController.savedInstance = true;
		} else if (serviceController.buttonStart != null && !AirTuneService.isAirTuneServiceRunning()) {
			serviceController.buttonStart
					.setIcon(getResources().getDrawable(R.drawable.ic_action_start));
			serviceController.buttonStart.setTitle(R.string.menu_start);
			serviceController.savedInstance = false;
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		// Each handled media key clicks the matching button and shows it pressed for 800 ms. The
		// key is consumed even when that button is null. Play and pause both toggle the same
		// button; fast-forward and rewind act as next and previous.
		switch (keyCode) {
			case KeyEvent.KEYCODE_MEDIA_PLAY:
			case KeyEvent.KEYCODE_MEDIA_PAUSE:
				if (controlPlayPause != null) {
					controlPlayPause.performClick();
					controlPlayPause.setPressed(true);
					controlPlayPause.invalidate();
					final ImageButton button = controlPlayPause;
					button.postDelayed(new Runnable() {
						public void run() {
							button.setPressed(false);
							button.invalidate();
						}
					}, 800);
				} return true;
			case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
				if (controlPlayPause != null) {
					controlPlayPause.performClick();
					controlPlayPause.setPressed(true);
					controlPlayPause.invalidate();
					final ImageButton button = controlPlayPause;
					button.postDelayed(new Runnable() {
						public void run() {
							button.setPressed(false);
							button.invalidate();
						}
					}, 800);
				} return true;
			case KeyEvent.KEYCODE_MEDIA_NEXT:
			case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
				if (controlNext != null) {
					controlNext.performClick();
					controlNext.setPressed(true);
					controlNext.invalidate();
					final ImageButton button = controlNext;
					button.postDelayed(new Runnable() {
						public void run() {
							button.setPressed(false);
							button.invalidate();
						}
					}, 800);
				} return true;
			case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
			case KeyEvent.KEYCODE_MEDIA_REWIND:
				if (controlPrev != null) {
					controlPrev.performClick();
					controlPrev.setPressed(true);
					controlPrev.invalidate();
					final ImageButton button = controlPrev;
					button.postDelayed(new Runnable() {
						public void run() {
							button.setPressed(false);
							button.invalidate();
						}
					}, 800);
				} return true;
			default:
				return super.onKeyUp(keyCode, event);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The licensing service gets the result first; the framework only sees results it did not
		// handle.
		if(!licensingService.receivedActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	public void switchToMediaPlayerActivity(){
		Intent i = new Intent(GenericHomeActivity.this,
				MediaPlayerActivity.class);
		startActivity(i);
	}

	public static void updateHorizonView(byte[] horizonData){
	}
}
