package com.pelroria.im.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.pelroria.im.PelroriaIM;
import com.pelroria.im.preference.Preferences;

/**
 * The balloon behind a chat message: balloon_<colour> (outgoing) or balloon_<colour>_left (incoming) in the
 * colour the settings choose for incoming/outgoing messages; balloon_selected while the message is pressed.
 */
public class BubbleBackground extends View {
	private boolean incoming;

	public BubbleBackground(Context context) {
		super(context);
	}

	public BubbleBackground(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void update(boolean isIncoming) {
		incoming = isIncoming;
		setBalloon(incoming ? Preferences.getIncomingBubbleColor() : Preferences.getOutgoingBubbleColor());
	}

	public void highlight(boolean on) {
		if (on) setBalloon("selected");
		else update(incoming);
	}

	private void setBalloon(String color) {
		String name = "balloon_" + color + (incoming ? "_left" : "");
		setBackgroundResource(getResources().getIdentifier(name, "drawable", PelroriaIM.getInstance().getPackageName()));
	}
}
