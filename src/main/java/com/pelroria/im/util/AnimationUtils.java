/*
 * Builds Android view animations: fades between full opacity and transparency, and translations.
 * Each kind has a short overload that passes null and a full overload that sets the duration,
 * keeps the end state, and optionally attaches a listener. That listener calls the given
 * `Runnable` when the animation ends and ignores start and repeat events. The caller must still
 * start the returned animation on a view.
 */
package com.pelroria.im.util;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public class AnimationUtils {
	
	public static Animation fadeOut(int duration) {
		return fadeOut(duration, null);
	}
	
	public static Animation fadeOut(int duration, final Runnable onFinished) {
		final Animation animation = new AlphaAnimation(1.0f, 0.0f);

		animation.setDuration(duration);
		// With `fillAfter` set, a faded-out view stays transparent after the animation instead of
		// snapping back to opaque. Its visibility flag is not changed.
		animation.setFillAfter(true);

		// A null callback skips the listener, so nothing runs at the end.
		if (onFinished != null) {
			animation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					onFinished.run();
				}
			});
		}
		
		return animation;
	}

	public static Animation fadeIn(int duration) {
		return fadeIn(duration, null);
	}

	public static Animation fadeIn(int duration, final Runnable onFinished) {
		final Animation animation = new AlphaAnimation(0.0f, 1.0f);

		animation.setDuration(duration);
		animation.setFillAfter(true);

		if (onFinished != null) {
			animation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					onFinished.run();
				}
			});
		}
		
		return animation;
	}

	public static Animation translate(int duration, float fromXDelta, float toXDelta, float fromYDelta, float toYDelta) {
		return translate(duration, fromXDelta, toXDelta, fromYDelta, toYDelta, null);
	}

	public static Animation translate(int duration,
			float fromXDelta,
			float toXDelta,
			float fromYDelta,
			float toYDelta,
			final Runnable onFinished) {
		
		// This constructor takes absolute pixel offsets from the view's current position, ordered
		// x-from, x-to, y-from, y-to. For example, (0, 100, 0, 0) slides the view 100 pixels
		// right.
		final TranslateAnimation animation =
			new TranslateAnimation(
				fromXDelta,
				toXDelta,
				fromYDelta,
				toYDelta);

		animation.setDuration(duration);
		// Only the drawing is shifted; the view's layout bounds stay where they were.
		animation.setFillAfter(true);

		if (onFinished != null) {
			animation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					onFinished.run();
				}
			});
		}

		return animation;
	}

}
