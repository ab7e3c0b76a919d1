/*
 * Runs the app as a receiver for a set time and prints what it shows, polling the host every 200
 * ms. Each round pumps services and binds the home's info connection to each new AirTuneService
 * instance. It then prints the home screen's description when it changes, opens started activities
 * and closes those that are finishing. The home is paused and stopped while any opened activity is
 * up, and restarted and resumed when the last one closes.
 */
package com.mm.TruAirPlay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.mm.TruAirPlay.Activity.HomeActivity;
import com.mm.TruAirPlay.MediaPlayer.MediaPlayerActivity;
import com.mm.TruAirPlay.Service.AirTuneService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

/**
 * The run command (see README): starts the app on Robolectric, serves 5006/7007/7100 on loopback
 * for -Drun.seconds seconds, opens the activities the app starts and prints what the home screen
 * and each of them show each time it changes.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeRun {
	@Test
	public void run() throws Exception {
		AndroidHost host = new AndroidHost();
		ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
		HomeActivity home = controller.get();
		AirTuneService bound = null;
		String shown = null;
		List<ActivityController<? extends Activity>> opened = new ArrayList<>();
		Map<Activity, String> shownBy = new HashMap<>();
		System.out.println("Receiver running on 127.0.0.1: AirTunes 5006, AirPlay 7007, mirroring 7100");
		// run.seconds defaults to 60; the 1000L keeps the millisecond product in long.
		for (long end = System.currentTimeMillis() + 1000L * Integer.getInteger("run.seconds", 60);
				System.currentTimeMillis() < end; Thread.sleep(200)) {
			host.pump();
			AirTuneService service = host.get(AirTuneService.class);
			// A service the app restarts is a new instance, so the identity check binds it again.
			if (service != null && service != bound) {
				bound = host.bind(home.serviceController.infoServiceConnection, AirTuneService.class);
			}
			String now = describe(home);
			if (!now.equals(shown)) {
				System.out.println(now);
				shown = now;
			}
			List<ActivityController<? extends Activity>> started = host.openStartedActivities();
			// Only the first opened activity sends the home behind; later ones just join the list.
			if (opened.isEmpty() && !started.isEmpty()) {
				controller.pause().stop(); // the home goes behind the opened activity
			}
			opened.addAll(started);
			for (Iterator<ActivityController<? extends Activity>> it = opened.iterator(); it.hasNext(); ) {
				ActivityController<? extends Activity> open = it.next();
				Activity activity = open.get();
				if (activity.isFinishing()) {
					open.pause().stop().destroy();
					it.remove();
					// Removed from shownBy too, so the map holds only open activities.
					shownBy.remove(activity);
					System.out.println(activity.getClass().getSimpleName() + ": closed");
					if (opened.isEmpty()) {
						controller.restart().resume(); // the home comes back to the front
					}
				} else {
					String showsNow = describeOpened(activity);
					// put returns the previous description, null the first time, so a newly opened
					// activity is always printed.
					if (!showsNow.equals(shownBy.put(activity, showsNow))) {
						System.out.println(showsNow);
					}
				}
			}
		}
		// Activities are destroyed before the home, and the services are stopped last.
		for (ActivityController<? extends Activity> open : opened) {
			open.pause().stop().destroy();
		}
		controller.destroy();
		host.stopAll();
	}

	/** The media player's URI and whether it plays; other activities only that they are open. */
	private static String describeOpened(Activity activity) {
		String name = activity.getClass().getSimpleName() + ": ";
		if (!(activity instanceof MediaPlayerActivity)) {
			return name + "open";
		}
		VideoView video = (VideoView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		return name + shadowOf(video).getVideoURIString() + " | " + (video.isPlaying() ? "playing"
				: shadowOf(video).getCurrentVideoState() == ShadowVideoView.PAUSE ? "paused" : "not started");
	}

	private static String describe(HomeActivity home) {
		if (home.homeWebView.getVisibility() == View.VISIBLE) {
			return "home: web view " + shadowOf(home.homeWebView).getLastLoadedUrl();
		}
		// The percent uses integer division: progress 2599 prints as 25%.
		return "home: controls | track " + home.trackName.getText() + " | artist " + home.trackArtist.getText()
				+ " | album " + home.trackAlbum.getText() + " | rating "
				+ (home.ratingBox.getVisibility() == View.VISIBLE ? home.ratingBar.getRating() : "hidden")
				+ " | progress " + home.seekPosition.getText() + " " + home.seekRemain.getText()
				+ " (" + home.seekBar.getProgress() / 100 + "%)";
	}
}
