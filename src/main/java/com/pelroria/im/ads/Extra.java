/*
 * Holds display and cycling settings: foreground and background colours as separate red, green and
 * blue values plus an alpha each, along with a cycle time, a location flag and a transition value.
 */
package com.pelroria.im.ads;

public class Extra {
	public int fgRed;
	public int fgGreen;
	public int fgBlue;
	public int fgAlpha;

	public int bgRed;
	public int bgGreen;
	public int bgBlue;
	public int bgAlpha;

	public int cycle_time;
	public int location_on;
	public int transition;

	/**
	 * Defaults are a white foreground on a black background, both with alpha 1, a cycle time of
	 * 30, and location and transition both set to 1.
	 */
	public Extra() {
		fgRed = 255;
		fgGreen = 255;
		fgBlue = 255;
		fgAlpha = 1;

		bgRed = 0;
		bgGreen = 0;
		bgBlue = 0;
		bgAlpha = 1;

		cycle_time = 30;
		location_on = 1;
		transition = 1;
	}

	public String toString() {
		return "Extra{" +
				"fgRed=" + fgRed +
				", fgGreen=" + fgGreen +
				", fgBlue=" + fgBlue +
				", fgAlpha=" + fgAlpha +
				", bgRed=" + bgRed +
				", bgGreen=" + bgGreen +
				", bgBlue=" + bgBlue +
				", bgAlpha=" + bgAlpha +
				", cycleTime=" + cycle_time +
				", locationOn=" + location_on +
				", transition=" + transition +
				'}';
	}
}
