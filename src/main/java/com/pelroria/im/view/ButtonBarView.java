package com.pelroria.im.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

/**
 * The bar of action buttons at the bottom of a fragment: image buttons sharing the width, each with a tip
 * (its text) shown on a long press.
 */
public class ButtonBarView extends LinearLayout implements View.OnLongClickListener {

	public ButtonBarView(Context context) {
		super(context);
	}

	public ButtonBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void addButton(ImageView button, String text) {
		button.setScaleType(ImageView.ScaleType.CENTER);
		button.setContentDescription(text);
		button.setTag(text);
		button.setOnLongClickListener(this);
		addView(button, new LayoutParams(0, LayoutParams.FILL_PARENT, 1.0f));
	}

	public void showButton(View button) {
		button.setVisibility(View.VISIBLE);
	}

	public void hideButton(View button) {
		button.setVisibility(View.GONE);
	}

	public void setButtonText(View button, String text) {
		button.setContentDescription(text);
		button.setTag(text);
	}

	public boolean onLongClick(View button) {
		Toast.makeText(getContext(), (String) button.getTag(), Toast.LENGTH_SHORT).show();
		return true;
	}
}
