/*
 * Builds a horizontal bar of equally wide cells, each a vertical pair of an image button over its
 * label. addButton wraps every button in its own cell, and showButton, hideButton and
 * setButtonText then reach the cell through the button's parent, so they work only on buttons
 * added here. The button's tag holds its text, which the long-press handler shows as a toast.
 */
package com.pelroria.im.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * The bar of action buttons at the bottom of a fragment: image buttons sharing the width, each with its text
 * beneath it, also shown as a tip on a long press.
 */
public class ButtonBarView extends LinearLayout implements View.OnLongClickListener {

	public ButtonBarView(Context context) {
		super(context);
	}

	public ButtonBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The label becomes child 1 of the cell, which setButtonText relies on.
	 */
	public void addButton(ImageView button, String text) {
		button.setScaleType(ImageView.ScaleType.CENTER);
		button.setContentDescription(text);
		button.setTag(text);
		button.setOnLongClickListener(this);
		TextView label = new TextView(getContext());
		label.setText(text);
		label.setTextSize(10);
		label.setGravity(Gravity.CENTER_HORIZONTAL);
		label.setMaxLines(2);
		LinearLayout cell = new LinearLayout(getContext());
		cell.setOrientation(VERTICAL);
		cell.addView(button, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		cell.addView(label, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		// Width 0 with weight 1 gives every cell the same share of the bar.
		addView(cell, new LayoutParams(0, LayoutParams.FILL_PARENT, 1.0f));
	}

	/**
	 * Changes the whole cell, so the label shows or hides with the button.
	 */
	public void showButton(View button) {
		((View) button.getParent()).setVisibility(View.VISIBLE);
	}

	public void hideButton(View button) {
		((View) button.getParent()).setVisibility(View.GONE);
	}

	/**
	 * Updates the tag too, so the long-press toast shows the new text.
	 */
	public void setButtonText(View button, String text) {
		button.setContentDescription(text);
		button.setTag(text);
		((TextView) ((ViewGroup) button.getParent()).getChildAt(1)).setText(text);
	}

	public boolean onLongClick(View button) {
		Toast.makeText(getContext(), (String) button.getTag(), Toast.LENGTH_SHORT).show();
		// Consumes the long press, so no click follows it.
		return true;
	}
}
