/*
 * Reads the playing frame from the home's AudioInfoService off the UI thread, clamps it into the
 * session's range, and posts the seek bar and time labels to the UI thread.
 */
package com.mm.TruAirPlay.Utility;

import com.mm.TruAirPlay.Activity.GenericHomeActivity;
import com.mm.TruAirPlay.Service.AudioInfoService;

import java.util.Locale;

/**
 * One tick of the home's progress: the seek bar and the elapsed and remaining times, from the
 * frame now playing against the session's start and end timestamps (44100 frames a second).
 */
public class ProgressCalculationThread implements Runnable {
	private static final int FRAMES_PER_SECOND = 44100;
	private final GenericHomeActivity activity;

	public ProgressCalculationThread(GenericHomeActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		AudioInfoService info = activity.audioInfoService;
		final long start = activity.startTimeStamp, end = activity.endTimeStamp;
		long frameTime = info == null ? 0 : info.getPlaybackProgressNow();
		// 0: no frame has played yet.
		if (frameTime == 0 || end <= start) {
			return;
		}
		// Clamped so that a frame outside the session never shows below 0 or beyond the end.
		final long now = Math.max(start, Math.min(end, frameTime));
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Example: start 88200, end 529200, now 132300 gives 44100 * 10000 / 441000 = 1000
				// of 10000, elapsed 0:01 and remaining -0:09.
				activity.seekBar.setProgress((int) ((now - start) * 10000 / (end - start)));
				activity.seekPosition.setText(format((now - start) / FRAMES_PER_SECOND));
				activity.seekRemain.setText("-" + format((end - now) / FRAMES_PER_SECOND));
			}
		});
	}

	private static String format(long seconds) {
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
