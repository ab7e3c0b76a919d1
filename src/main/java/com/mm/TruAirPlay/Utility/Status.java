package com.mm.TruAirPlay.Utility;

/**
 * The session's play state as the remote-control buttons show it.
 */
public class Status {
	/** 2 while playing (the pause icon shows), 1 while paused, 0 when stopped. */
	public static int playStatus = 0;
	/** 1 while the sender shuffles, else 0. */
	public static int shuffleStatus = 0;
}
