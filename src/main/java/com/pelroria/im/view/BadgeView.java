/*
 * Small count badge whose visibility and text follow setCount; the count TextView is bound in
 * onFinishInflate, so setCount must come after inflation.
 */
package com.pelroria.im.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pelroria.im.R;
import com.pelroria.im.util.ScreenUtils;

public class BadgeView extends FrameLayout {
	
	public static final int SIZE_SMALL = 1;
	public static final int SIZE_LARGE = 2;

	private TextView count;

	public BadgeView(Context context) {
		super(context);
	}

	public BadgeView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();		

		count = (TextView)findViewById(R.id.badgeCount);
	}

	public void setCount(int _count) {
		setCount(_count, SIZE_SMALL);
	}
	
	public void setCount(int _count, int size) {
		if (_count==0) {
			setVisibility(View.GONE);
		} else {
			setVisibility(View.VISIBLE);
			// Counts above 99 show "*": 42 shows "42" and 150 shows "*"; zero hides the badge
			// instead.
			String _countStr = (_count>99) ? "*" : ""+_count;
			count.setText(_countStr);
			// Large size raises the minimum width and the text size; small leaves earlier settings
			// as they are, so a badge once made large stays large.
			if (size==SIZE_LARGE) {
				setMinimumWidth(ScreenUtils.toPixels(20));
				count.setTextSize(14);
			}
		}
	}
	
	


}
