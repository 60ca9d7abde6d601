/*
 * Button that handles its own clicks by asking the HomeActivity's chat fragment to load more
 * messages; in any other activity a click does nothing.
 */
package com.pelroria.im.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.pelroria.im.controller.HomeActivity;

public class PelroriaButtonChatLoadMore extends Button implements View.OnClickListener {

	public PelroriaButtonChatLoadMore(Context context) {
		super(context);
		setOnClickListener(this);
	}
	
    public PelroriaButtonChatLoadMore(Context context, AttributeSet attrs) {
        super(context, attrs);
		setOnClickListener(this);
    }

    public PelroriaButtonChatLoadMore(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
		setOnClickListener(this);
    }

	@Override
	public void onClick(View v) {
		// The instanceof check keeps the cast from failing when the button is used outside
		// HomeActivity.
		if (getContext() instanceof HomeActivity) {
			((HomeActivity)getContext()).getChatFragment().loadMoreMessages();
		}
	}
	
}
