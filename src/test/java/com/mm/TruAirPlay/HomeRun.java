package com.mm.TruAirPlay;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.mm.TruAirPlay.Activity.HomeActivity;
import com.mm.TruAirPlay.Service.AirTuneService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The run command (see README): starts the app on Robolectric, serves 5006/7007/7100 on loopback
 * for -Drun.seconds seconds and prints what the home screen shows each time it changes.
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
		System.out.println("Receiver running on 127.0.0.1: AirTunes 5006, AirPlay 7007, mirroring 7100");
		for (long end = System.currentTimeMillis() + 1000L * Integer.getInteger("run.seconds", 60);
				System.currentTimeMillis() < end; Thread.sleep(200)) {
			host.pump();
			AirTuneService service = host.get(AirTuneService.class);
			if (service != null && service != bound) {
				bound = host.bind(home.serviceController.infoServiceConnection, AirTuneService.class);
			}
			String now = describe(home);
			if (!now.equals(shown)) {
				System.out.println(now);
				shown = now;
			}
		}
		controller.destroy();
		host.stopAll();
	}

	private static String describe(HomeActivity home) {
		if (home.homeWebView.getVisibility() == View.VISIBLE) {
			return "home: web view " + shadowOf(home.homeWebView).getLastLoadedUrl();
		}
		return "home: controls | track " + home.trackName.getText() + " | artist " + home.trackArtist.getText()
				+ " | album " + home.trackAlbum.getText() + " | rating "
				+ (home.ratingBox.getVisibility() == View.VISIBLE ? home.ratingBar.getRating() : "hidden")
				+ " | progress " + home.seekPosition.getText() + " " + home.seekRemain.getText()
				+ " (" + home.seekBar.getProgress() / 100 + "%)";
	}
}
