/*
 * Draws the unread count in white, centred over whatever badge image the ImageView shows;
 * setUnreadCount stores the text and invalidates, and onDraw paints it on top of the image.
 */
package com.pelroria.im.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.pelroria.im.util.ScreenUtils;

/**
 * The unread badge of a chat list row: the badge image with the chat's unread message count drawn on it.
 */
public class ChatBadgeImageView extends ImageView {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Empty until setUnreadCount, so nothing is drawn over the image before then.
	 */
	private String count = "";

	public ChatBadgeImageView(Context context) {
		super(context);
	}

	public ChatBadgeImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setUnreadCount(int unread) {
		// Counts above 99 become "*", so 150 shows "*" and 99 shows "99".
		count = (unread > 99) ? "*" : String.valueOf(unread);
		setContentDescription(count);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		paint.setColor(Color.WHITE);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(ScreenUtils.toPixelsF(11));
		// Centres the text vertically: ascent is negative, so the baseline falls halfway down plus
		// half the glyph height.
		canvas.drawText(count, getWidth() / 2f, (getHeight() - paint.ascent() - paint.descent()) / 2f, paint);
	}
}
