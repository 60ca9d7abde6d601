/*
 * Tells whether the soft keyboard is up from the gap between the root view's height and the
 * watched view's height, where more than 120px counts as up. onGlobalLayout calls the listener
 * only when that state changes, and update resyncs the state without calling it.
 */
package com.pelroria.im.view;

import android.view.View;
import android.view.ViewTreeObserver;

public class KeyboardDetector implements ViewTreeObserver.OnGlobalLayoutListener {
	public interface Listener {
		public void onKeyboardUp();
		public void onKeyboardDown();
	}
	boolean up;
	Listener listener;
	View view;
	
	public KeyboardDetector(View view, Listener l) {
		this.view = view;
		this.listener = l;
		update();
	}
	
	public void update() {
		up = view.getRootView().getHeight() - view.getHeight() > 120;
	}
	
	@Override
	public void onGlobalLayout() {
		if (view.getRootView().getHeight() - view.getHeight() > 120) {
			if (!up) {
				up = true;
				listener.onKeyboardUp();
			}
		} else {
			if (up) {
				up = false;
				listener.onKeyboardDown();
			}
		}
	}
	
	public boolean isKeyboardUp() {
		return up;
	}
}
