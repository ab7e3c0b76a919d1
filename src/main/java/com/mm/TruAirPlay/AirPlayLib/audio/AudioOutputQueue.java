/*
 * Wraps one streaming AudioTrack that is opened, given audio focus and started in the constructor.
 * enqueue writes PCM into the track and records the frame's timestamp. Volume and mute are kept
 * apart and combined in applyVolume, so each can change without losing the other. A denied or lost
 * focus is only reported by broadcast, and close must be the last call.
 */
package com.mm.TruAirPlay.AirPlayLib.audio;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.mm.TruAirPlayOld.Activity.AudioSettingsActivity;

/**
 * Plays the decoded PCM (44100 Hz, stereo, 16 bit) through an AudioTrack, holding the audio
 * focus while open. It starts muted when the old settings screen's mute option is on.
 */
public class AudioOutputQueue implements AudioManager.OnAudioFocusChangeListener {
	public static final int SAMPLE_RATE = 44100;

	private final Context context;
	private final AudioManager audioManager;
	private final AudioTrack audioTrack;
	private volatile boolean muted;
	private volatile float volume = 1f;
	private volatile long nowFrameTime;

	public AudioOutputQueue(Context context) {
		this.context = context;
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// The buffer is at least 44100 bytes, which is 44100 / 4 = 11025 stereo 16-bit frames, a
		// quarter second, even where the platform minimum is smaller.
		int bufferSize = Math.max(AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_STEREO,
				AudioFormat.ENCODING_PCM_16BIT), SAMPLE_RATE);
		audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_STEREO,
				AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
		if (audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
				!= AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			// Playback still starts when focus is refused; the broadcast leaves the reaction to
			// its receivers.
			context.sendBroadcast(new Intent("airplay.audio.AUDIOFOCUS_REQUEST_FAILED"));
		}
		muted = AudioSettingsActivity.mute();
		applyVolume();
		audioTrack.play();
	}

	/** Writes the PCM of the frame that starts at the given RTP timestamp. */
	public void enqueue(long frameTime, byte[] pcm) {
		nowFrameTime = frameTime;
		// In stream mode write blocks until the PCM fits, so the caller is paced by playback;
		// nowFrameTime is the timestamp of the last frame handed over, set before the write.
		audioTrack.write(pcm, 0, pcm.length);
	}

	/** The RTP timestamp of the frame now playing. */
	public long getNowFrameTime() {
		return nowFrameTime;
	}

	/** The sender's volume in dB: -144 mutes, -30 to 0 is the range. */
	public void setVolume(float decibels) {
		// Converts dB to a linear gain: -20 gives 10^(-1) = 0.1, 0 gives 1, and -30 or lower,
		// including -144, gives 0, which is silence.
		volume = decibels <= -30f ? 0f : (float) Math.pow(10, decibels / 20);
		applyVolume();
	}

	public void mute() {
		muted = true;
		applyVolume();
	}

	public void unmute() {
		muted = false;
		applyVolume();
	}

	public boolean isMuted() {
		return muted;
	}

	private void applyVolume() {
		audioTrack.setVolume(muted ? 0f : volume);
	}

	public void flush() {
		// Pausing first lets flush discard the queued data; play then resumes so later frames are
		// heard.
		audioTrack.pause();
		audioTrack.flush();
		audioTrack.play();
	}

	public void close() {
		// The track is released, so no other method may be called after this.
		audioTrack.stop();
		audioTrack.release();
		audioManager.abandonAudioFocus(this);
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		// Only a permanent loss is reported; transient losses leave playback as it is.
		if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
			context.sendBroadcast(new Intent("airplay.audio.AUDIOFOCUS_LOSS"));
		}
	}
}
