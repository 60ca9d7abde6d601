/*
 * Callbacks for four swipe directions, each receiving the swiped View.
 */
package com.pelroria.im;

import android.view.View;

public interface SwipeInterface
{
	void swipeLeftToRight(View v);
	void swipeRightToLeft(View v);	
	void swipeBottomToTop(View v);
	void swipeTopToBottom(View v);
}
