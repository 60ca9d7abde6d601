package com.pelroria.im.util;

/** A stopwatch: Clock.start() and then the time elapsed since. */
public class Clock {
	private final long startTime;

	private Clock() {
		startTime = System.currentTimeMillis();
	}

	public static Clock start() {
		return new Clock();
	}

	public long elapsedInMilliseconds() {
		return System.currentTimeMillis() - startTime;
	}

	/** The elapsed time as m:ss. */
	public String elapsedSecondsTime() {
		long seconds = elapsedInMilliseconds() / 1000;
		return String.format("%d:%02d", seconds / 60, seconds % 60);
	}
}
