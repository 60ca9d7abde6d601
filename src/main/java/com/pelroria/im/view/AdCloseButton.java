/*
 * Image view that shows the black_x drawable and registers itself as its own click listener; each
 * of the three constructors runs the same init, so the image is set however the view is built.
 */
package com.pelroria.im.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.pelroria.im.R;

public class AdCloseButton extends ImageView implements View.OnClickListener {

	public AdCloseButton(Context context) {
		super(context);
		init();
	}

	public AdCloseButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AdCloseButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	private void init() {
		setImageResource(R.drawable.black_x);
		setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
	}

}
