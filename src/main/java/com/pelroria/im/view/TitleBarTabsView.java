package com.pelroria.im.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.pelroria.im.R;

/**
 * The Buddies / Chats / Accounts tabs of HomeActivity's title bar (tab ids: 1 = buddies, 2 = chats, 3 = accounts).
 */
public class TitleBarTabsView extends LinearLayout implements View.OnClickListener {

	public interface Listener {
		public void showFragment(int tab);
	}

	private static final int[] TAB_IDS = { R.id.tab_buddylist, R.id.tab_chatlist, R.id.tab_accountlist };

	private Listener listener;

	public TitleBarTabsView(Context context) {
		super(context);
	}

	public TitleBarTabsView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void init(Listener _listener) {
		listener = _listener;
		for (int id : TAB_IDS) findViewById(id).setOnClickListener(this);
	}

	public void showTab(int tab) {
		for (int i = 0; i < TAB_IDS.length; i++) {
			TabView view = (TabView) findViewById(TAB_IDS[i]);
			if (i + 1 == tab) view.highlight();
			else view.reset();
		}
	}

	public void onClick(View view) {
		for (int i = 0; i < TAB_IDS.length; i++) {
			if (view.getId() == TAB_IDS[i]) listener.showFragment(i + 1);
		}
	}
}
