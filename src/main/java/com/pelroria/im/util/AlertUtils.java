/*
 * Turns sound and vibration preferences into cached static state, then uses that state on each
 * sent or received message to decide whether to play a sound and whether to vibrate.
 * initializeSounds fills the sounds map and the SoundPool, and initializeVibrations fills the
 * vibrate flags and the pattern; playSound, vibrate and the should* methods read that state.
 * Bundled sounds are loaded into the SoundPool and played by pool id, while system or fallback
 * sounds are kept as a notification ringtone Uri and played through RingtoneManager. After
 * releaseSounds clears the pool, the next playSound reloads everything, and a load-complete
 * listener then plays the incoming foreground sound.
 */
package com.pelroria.im.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Vibrator;

import com.pelroria.im.PelroriaIM;
import com.pelroria.im.Constants;
import com.pelroria.im.preference.Preferences;

import java.util.HashMap;

public class AlertUtils implements Constants {
	
	/**
	 * Keyed by the three SOUND_TYPE constants; after initializeSounds each type has an entry, even
	 * if its Sound is empty.
	 */
	private static HashMap<Integer, Sound> sounds = new HashMap<Integer, Sound>(3);
	
	private static SoundPool pool;
	private static boolean rintone_null_alert_shown;
	
	private static long [] vibration_pattern;
	/**
	 * Epoch milliseconds of the last vibration; it starts at 0, so the first call to vibrate
	 * passes the refractory check.
	 */
	private static long lastVibrateTs;
	
	private static boolean vibrate_always;
	private static boolean vibrate_system;
	private static boolean vibrate_background_always;
	private static boolean vibrate_background_system;
	private static boolean vibrate_never;
	/**
	 * Minimum gap in milliseconds between vibrations; an alert inside this window skips vibrating
	 * but still plays its sound.
	 */
	private static final int VIBRATE_REFRACTORY_PERIOD = 5000;
	
	public static final int LED_DURATION_PERIOD = 350;
	public static final int LED_PAUSE_PERIOD = 3000;

	/**
	 * These are Vibrator patterns: the first entry is the delay before starting, then on and off
	 * durations alternate in milliseconds, so SHORT2 buzzes 300 ms, pauses 100 ms, then buzzes 300
	 * ms.
	 */
	public static final long [] VIBRATION_PATTERN_SHORT1 = new long [] {0, 300};
	public static final long [] VIBRATION_PATTERN_SHORT2 = new long [] {0, 300, 100, 300};
	public static final long [] VIBRATION_PATTERN_SHORT3 = new long [] {0, 300, 100, 300, 100, 300};

	public static final long [] VIBRATION_PATTERN_LONG1 = new long [] {0, 700};
	public static final long [] VIBRATION_PATTERN_LONG2 = new long [] {0, 700, 200, 700};
	
	private static final int SOUND_TYPE_INCOMING_FOREGROUND = 1;
	private static final int SOUND_TYPE_INCOMING_BACKGROUND = 2;
	private static final int SOUND_TYPE_OUTGOING_FOREGROUND = 3;

	public static void initializeSounds() {
		initializeSounds(false);
	}
	
	public static void initializeSounds(boolean redoSoundLoading) {
		
		// The pool takes up to three streams on the notification stream; it is created lazily so
		// playSound can rebuild it after releaseSounds.
		if (pool == null)
			pool = new SoundPool(3, AudioManager.STREAM_NOTIFICATION, 0);
		
		if (sounds == null) {
			sounds = new HashMap<Integer, AlertUtils.Sound>(3);
		}
		
		// Only the reload path from playSound installs the listener, so a sound can play once its
		// sample has finished loading.
		if (redoSoundLoading) {
			pool.setOnLoadCompleteListener(new LoadCompleteListener());
		}
		
		// Existing samples are unloaded before new ones load, so re-initialising does not pile up
		// samples in the pool.
		if (sounds.containsKey(SOUND_TYPE_OUTGOING_FOREGROUND) && sounds.get(SOUND_TYPE_OUTGOING_FOREGROUND).hasPoolId()) {
			pool.unload(sounds.get(SOUND_TYPE_OUTGOING_FOREGROUND).pool_id);
		}

		if (sounds.containsKey(SOUND_TYPE_INCOMING_FOREGROUND) && sounds.get(SOUND_TYPE_INCOMING_FOREGROUND).hasPoolId()) {
			pool.unload(sounds.get(SOUND_TYPE_INCOMING_FOREGROUND).pool_id);
		}

		if (sounds.containsKey(SOUND_TYPE_INCOMING_BACKGROUND) && sounds.get(SOUND_TYPE_INCOMING_BACKGROUND).hasPoolId()) {
			pool.unload(sounds.get(SOUND_TYPE_INCOMING_BACKGROUND).pool_id);
		}
		
		String pref_foreground = Preferences.getSound();
		String pref_background = Preferences.getSoundBackground();
		
		// The outgoing entry reuses the foreground preference name but loads its _sent resource
		// instead of _received.
		sounds.put(SOUND_TYPE_INCOMING_FOREGROUND, getSound(pref_foreground, false));
		sounds.put(SOUND_TYPE_INCOMING_BACKGROUND, getSound(pref_background, false));
		sounds.put(SOUND_TYPE_OUTGOING_FOREGROUND, getSound(pref_foreground, true));
		
		if (sounds.get(SOUND_TYPE_INCOMING_FOREGROUND) == null
			&& sounds.get(SOUND_TYPE_INCOMING_BACKGROUND) == null) {
			// no incoming sounds, free the pool
			releaseSounds();
		}
	}
	
	private static Sound getSound(String pref, boolean outgoing) {
		Sound sound;
		// "none", or an outgoing sound while the outgoing preference is off, gives an empty Sound;
		// "system" gives the default notification ringtone Uri. Any other name is looked up as a
		// raw resource: for example, an outgoing "chime" looks for raw/chime_sent. If that
		// resource is missing or loading throws, the default ringtone is used.
		if (!"none".equals(pref) && (!outgoing || Preferences.shouldUseOutgoingSound())) {
			if ("system".equals(pref) == false) {
				int res = PelroriaIM.getInstance().getResources().getIdentifier(pref + "_" + (outgoing ? "sent" : "received"), "raw", PelroriaIM.getInstance().getPackageName());

				if (res > 0) {
					try {
						Uri uri = Uri.parse("android.resource://" + PelroriaIM.getInstance().getPackageName() + "/" + res);
						// The Uri is kept next to the pool id, but playSound plays by pool id
						// whenever the id is positive.
						int sound_id = pool.load(PelroriaIM.getInstance(), res, 1);
						sound = new Sound(uri, sound_id);
					} catch (Exception e) {
						sound = new Sound(RingtoneManager
							.getActualDefaultRingtoneUri(PelroriaIM.getInstance(), RingtoneManager.TYPE_NOTIFICATION), 0);
					}
				} else {
					sound = new Sound(RingtoneManager
						.getActualDefaultRingtoneUri(PelroriaIM.getInstance(), RingtoneManager.TYPE_NOTIFICATION), 0);
				}
			} else {
				sound = new Sound(RingtoneManager
					.getActualDefaultRingtoneUri(PelroriaIM.getInstance(), RingtoneManager.TYPE_NOTIFICATION), 0);
			}
		} else {
			sound = new Sound();
		}
		return sound;
	}
	
	/**
	 * Plays the incoming foreground sound each time a sample finishes loading, whatever its id or
	 * status.
	 */
	static class LoadCompleteListener implements SoundPool.OnLoadCompleteListener {

		@Override
		public void onLoadComplete(SoundPool soundPool, int soundId, int status) {
			playSound(SOUND_TYPE_INCOMING_FOREGROUND);
		}
		
	}

	/**
	 * Requires a non-null pool; afterwards playSound sees null and rebuilds the pool instead of
	 * playing.
	 */
	public static void releaseSounds() {
		pool.release();
		pool = null;
	}

	private static void playSound(int soundType) {
		if (Log.debugEnabled()) {
			Log.d("AlertUtils", "playSound, type: " + soundType);
		}
		
		if (pool == null) {
			/*
			 * If pool is null, then we're lazy loading, and the first sound failed to play
			 * due to it having just been loaded.  Re-initialize and call again.
			 */
			initializeSounds(true);
		} else if (!sounds.containsKey(soundType)) {
			// no sound available for the type
			return;
		} else {
			final Sound sound = sounds.get(soundType);

			// shouldPlay checks the ringer mode, so nothing plays in silent or vibrate mode even
			// when a sound is configured.
			if (sound.shouldPlay()) {
				if (sound.hasPoolId()) {
					// Left and right volume 1, priority 1, no loop and normal playback rate.
					pool.play(sound.pool_id, 1, 1, 1, 0, 1);
				} else {
					Ringtone ringtone = RingtoneManager.getRingtone(PelroriaIM.getInstance(), sound.uri);

					if (ringtone != null) {
						ringtone.play();
					} else {
						// The copy-protection error is shown at most once per process.
						if (rintone_null_alert_shown == false) {
							PelroriaIM.getInstance().showError("Error playing alert sound, the ringtone may be copy protected.");
							rintone_null_alert_shown = true;
						}
					}
				}
			}
		}
	}
	
	// vibration
	public static void initializeVibrations() {
		// At most one flag becomes true; for any other value, foreground vibration is off and
		// background vibration falls back to the ringer check.
		final String vibrate = Preferences.getVibrate();
		final String pat;

		vibrate_always = "always".equals(vibrate);
		vibrate_never = "none".equals(vibrate);
		vibrate_background_always = "background".equals(vibrate);
		vibrate_system = "system".equals(vibrate);
		vibrate_background_system = "system_always".equals(vibrate);
		pat = Preferences.getVibrationPattern();

		if (Log.debugEnabled()) {
			Log.d("AlertUtils", "getVibrationPattern: " + pat);
		}

		// An unknown or missing pattern name falls back to SHORT1.
		if ("short2".equals(pat)) {
			vibration_pattern = VIBRATION_PATTERN_SHORT2;
		} else if ("short3".equals(pat)) {
			vibration_pattern = VIBRATION_PATTERN_SHORT3;		
		} else if ("long1".equals(pat)) {
			vibration_pattern = VIBRATION_PATTERN_LONG1;
		} else if ("long2".equals(pat)) {
			vibration_pattern = VIBRATION_PATTERN_LONG2;
		} else {
			vibration_pattern = VIBRATION_PATTERN_SHORT1;
		}
	}
	
	public static long[] getVibrationPattern() {
		return vibration_pattern;
	}

	private static void vibrate() {
		if (Log.debugEnabled()) {
			Log.d("AlertUtils", "Vibrate");
		}

		long ts = System.currentTimeMillis();
		
		// Example: after a vibration at ts 10000, a call at 13000 is only 3000 later and is
		// skipped, while one at 15000 vibrates.
		if (ts - lastVibrateTs >= VIBRATE_REFRACTORY_PERIOD) {
			final Vibrator vibrator = (Vibrator) PelroriaIM.getInstance().getSystemService(Context.VIBRATOR_SERVICE);

			// A repeat index of -1 plays the pattern once without looping.
			vibrator.vibrate(getVibrationPattern(), -1);
			lastVibrateTs = ts;
		}
	}

	public static void receivedMessageAlert() {
		// Does nothing unless the app is active; the background choices are exposed through
		// shouldVibrateInBackground and the background sound getters.
		if (PelroriaIM.getInstance().isActive()) {
			if (shouldVibrateInForeground()) {
				vibrate();
			}
			playSound(SOUND_TYPE_INCOMING_FOREGROUND);
		}
	}

	public static void sentMessageAlert() {
		playSound(SOUND_TYPE_OUTGOING_FOREGROUND);
	}
	
	/**
	 * "always" gives true; "system" gives true only when the ringer is in vibrate mode; every
	 * other setting gives false.
	 */
	public static boolean shouldVibrateInForeground() {
		boolean result = true;
		
		if (vibrate_always) {
			// always vibrate
		} else if (vibrate_system) {
			// vibrate only when the ringer is in vibrate mode
			AudioManager am = (AudioManager) PelroriaIM.getInstance().getSystemService(Context.AUDIO_SERVICE);
			
			if (am.getRingerMode() != AudioManager.RINGER_MODE_VIBRATE) {
				result = false;
			}
		} else {
			// default, vibrate should be disabled in the foreground
			result = false;
		}

		return result;
	}
	
	/**
	 * "none" gives false; "always" or "background" gives true; anything else, "system" included,
	 * gives true only when the ringer is in vibrate mode.
	 */
	public static boolean shouldVibrateInBackground() {
		boolean result = true;
		
		if (vibrate_never) {
			// never vibrate in the background
			result = false;
		} else if (vibrate_background_always || vibrate_always) {
			// always vibrate in background
			// if vibrate is "always", then it is also set in the background
		} else {
			// default system behavior
			AudioManager am = (AudioManager) PelroriaIM.getInstance().getSystemService(Context.AUDIO_SERVICE);
			
			if (am.getRingerMode() != AudioManager.RINGER_MODE_VIBRATE) {
				result = false;
			}
		}

		return result;
	}
	
	public static boolean shouldPlayIncomingBackgroundSound() {
		// Returns false until initializeSounds has filled the map.
		return sounds.containsKey(SOUND_TYPE_INCOMING_BACKGROUND) ? sounds.get(SOUND_TYPE_INCOMING_BACKGROUND).shouldPlay() : false;
	}
	
	public static Uri getIncomingBackgroundSoundUri() {
		// Also returns the Uri of a bundled sound, so the background sound can be played without
		// the SoundPool.
		return sounds.containsKey(SOUND_TYPE_INCOMING_BACKGROUND) ? sounds.get(SOUND_TYPE_INCOMING_BACKGROUND).uri : null;
	}
	
	/**
	 * Holds a SoundPool sample id, a ringtone Uri, both, or neither; an id of 0, as passed for
	 * ringtone fallbacks, means there is no pool sample.
	 */
	public static class Sound {
		
		Uri uri;
		int pool_id;
		
		Sound() {
		}
		
		Sound(Uri uri, int pool_id) {
			this.uri = uri;
			this.pool_id = pool_id;
		}
		
		/**
		 * True only when there is something to play and the ringer is in normal mode.
		 */
		boolean shouldPlay() {
			boolean result = false;
			
			if (hasSound()) {
				AudioManager am = (AudioManager) PelroriaIM.getInstance().getSystemService(Context.AUDIO_SERVICE);
				
				if (am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
					result = true;
				}
			}
			
			return result;
		}
		
		boolean hasSound() {
			return hasPoolId() || uri != null;
		}
		
		boolean hasPoolId() {
			return pool_id > 0;
		}
	}
}
