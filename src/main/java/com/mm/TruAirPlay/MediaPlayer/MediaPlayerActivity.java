/*
 * Shows a full-screen VideoView and binds to AirPlayService; once the binder arrives it loads the
 * sender's URI, and when the view is prepared it seeks to the start fraction, plays and reports
 * the duration to the sender. ActivityBroadcastReceiver holds this activity from onCreate to
 * onDestroy, so sender requests reach loadVideo, seekToSenderPosition and applyRate. The prepared
 * flag is reset by every load and set by onPrepared; until it is set, seeks are skipped and
 * getDuration and getCurrentPosition return UNKNOWN_TIME. Every method tolerates a service that is
 * not bound yet.
 */
package com.mm.TruAirPlay.MediaPlayer;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.VideoView;

import com.mm.TruAirPlay.BroadcastReceiver.ActivityBroadcastReceiver;
import com.mm.TruAirPlay.Handler.AirPlayHandler;
import com.mm.TruAirPlay.Handler.MediaplayerActivityListener;
import com.mm.TruAirPlay.Service.AirPlayInfoService;
import com.mm.TruAirPlay.Service.AirPlayService;

/**
 * Plays the video a sender pushed to AirPlayService, from the start position it gave; it is the
 * player whose duration and position answer the sender's scrub requests.
 */
public class MediaPlayerActivity extends Activity implements MediaplayerActivityListener {
	/** The value the handlers read as "unknown". */
	public static final long UNKNOWN_TIME = -9223372036854775807L;

	private VideoView videoView;
	private AirPlayInfoService airPlayInfoService;
	/**
	 * Volatile so that threads other than the main one, reading getDuration or getCurrentPosition,
	 * see the value onPrepared last wrote.
	 */
	private volatile boolean prepared = false;

	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			airPlayInfoService = (AirPlayInfoService) service;
			// The URI is loaded here rather than in onCreate because the service can only be
			// reached once the binding completes.
			loadVideo();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			airPlayInfoService = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		videoView = new VideoView(this);
		setContentView(videoView);
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mediaPlayer) {
				prepared = true;
				Float start = airPlayInfoService == null ? null : airPlayInfoService.getSeekToStartPosition();
				if (start != null && start > 0) {
					// The start position is a fraction of the duration: 0.25 on a 120000 ms video
					// seeks to 30000 ms, while null or 0 starts at the beginning.
					videoView.seekTo((int) (start * videoView.getDuration()));
				}
				videoView.start();
				// Runs after prepared is set, so the duration sent is the real one and not
				// UNKNOWN_TIME.
				sendEvent();
			}
		});
		ActivityBroadcastReceiver.getInstance().setGenericMediaPlayerActivity(this);
		bindService(new Intent(this, AirPlayService.class), connection, BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		// Unregistered first, so broadcasts that arrive while the activity tears down no longer
		// reach it.
		ActivityBroadcastReceiver.getInstance().setGenericMediaPlayerActivity(null);
		unbindService(connection);
		videoView.stopPlayback();
		super.onDestroy();
	}

	/** Plays the URI the sender pushed last. */
	public void loadVideo() {
		if (airPlayInfoService == null || airPlayInfoService.getVideoUri() == null) {
			return;
		}
		// Cleared before the new URI is set, so positions and seeks wait for this video's
		// onPrepared instead of using the previous video.
		prepared = false;
		videoView.setVideoURI(Uri.parse(airPlayInfoService.getVideoUri()));
	}

	/** Seeks to the position of the sender's last scrub. */
	public void seekToSenderPosition() {
		if (airPlayInfoService != null && prepared) {
			videoView.seekTo(airPlayInfoService.getSeekPosition().intValue());
		}
	}

	/** A rate of 0 pauses, any other resumes. */
	public void applyRate() {
		if (airPlayInfoService == null) {
			return;
		}
		if (airPlayInfoService.getSeekPosition() == 0) {
			videoView.pause();
		} else {
			videoView.start();
		}
	}

	/** The video's duration in ms, or UNKNOWN_TIME before it is prepared. */
	public long getDuration() {
		return prepared ? videoView.getDuration() : UNKNOWN_TIME;
	}

	/** The position in ms, or UNKNOWN_TIME before it is prepared. */
	public long getCurrentPosition() {
		return prepared ? videoView.getCurrentPosition() : UNKNOWN_TIME;
	}

	@Override
	public void sendEvent() {
		final AirPlayHandler handler = airPlayInfoService == null ? null : airPlayInfoService.getAirplayHandler();
		if (handler != null && handler.getRemoteAddress() != null) {
			// Read on the calling thread and captured, so the worker sends the duration as it was
			// when the event was raised.
			final int duration = (int) getDuration();
			new Thread(new Runnable() {
				@Override
				public void run() {
					handler.sendVideoUpdateEvent(duration, handler.getRemoteAddress());
				}
			}).start();
		}
	}
}
