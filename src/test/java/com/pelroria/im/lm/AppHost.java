package com.pelroria.im.lm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import com.pelroria.im.controller.SplashActivity;

/**
 * The host's part of a start, as Android does it: launch the launcher activity, run the main looper while the app's
 * threads work, and bring up each activity the app starts.
 */
public class AppHost {
	private final List<Activity> started = new ArrayList<Activity>();

	private Activity current;

	/** Launches the launcher activity, as the home screen does. */
	public Activity launch() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		current = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
		started.add(current);
		return current;
	}

	/** Runs the main looper for a while, bringing up each activity the app starts; returns the one in front. */
	public Activity run(long millis) throws Exception {
		// Bounded by wall-clock time, not by the looper's clock.
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			// Each round moves the looper clock 100 ms so delayed posts run. The sleep gives the
			// app's own threads time to work.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			// Only starts from the current activity are seen. Only intents with a component are
			// built; others are dropped.
			Intent next = shadowOf(current).getNextStartedActivity();
			if (next != null && next.getComponent() != null) {
				Class<?> cls = Class.forName(next.getComponent().getClassName());
				// The new activity becomes current; the previous one is left running, not
				// finished.
				current = (Activity) Robolectric.buildActivity(cls.asSubclass(Activity.class), next).setup().get();
				started.add(current);
			}
			Thread.sleep(20);
		}
		return current;
	}

	/** The dialog in front, if one shows. */
	public static AlertDialog dialog() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The latest dialog may already be dismissed; that counts as no dialog.
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	public List<Activity> getStarted() {
		// The live list, not a copy.
		return started;
	}

	/** The texts shown on the activity's screen, in layout order. */
	public static List<String> visibleTexts(Activity activity) {
		return visibleTexts(activity.getWindow().getDecorView());
	}

	public static List<String> visibleTexts(View root) {
		List<String> texts = new ArrayList<String>();
		collect(root, texts);
		return texts;
	}

	/** Drawn on screen: neither it nor a parent gone or invisible, unless an animation draws it (a fade-in). */
	public static boolean drawn(View v) {
		// Walks up while the parent is a View, stopping at the view root.
		for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
			// An invisible view with an animation attached still counts as drawn.
			if (p.getVisibility() == View.GONE || (p.getVisibility() == View.INVISIBLE && p.getAnimation() == null)) {
				return false;
			}
		}
		return true;
	}

	private static void collect(View v, List<String> texts) {
		// A hidden view hides its whole subtree. A parent's text is listed before its children's.
		if (!drawn(v)) {
			return;
		}
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			// Empty texts are skipped.
			if (t != null && t.length() > 0) {
				texts.add(t.toString());
			}
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collect(g.getChildAt(i), texts);
			}
		}
	}
}
