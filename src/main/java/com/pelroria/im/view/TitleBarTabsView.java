/*
 * Drives the three title bar tabs: init attaches this view as click listener to each tab and keeps
 * the Listener, onClick turns the clicked view into a tab number for it, and showTab highlights
 * the matching TabView and resets the others. The background follows the theme setting: it is set
 * once after inflation and again on each THEME_CHANGED notification, which the view receives only
 * while attached to a window. init has to be called before any tab is clicked, since onClick uses
 * the listener without a null check.
 */
package com.pelroria.im.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.pelroria.im.IncomingNotification;
import com.pelroria.im.Notifiable;
import com.pelroria.im.NotificationCenter;
import com.pelroria.im.PelroriaIM;
import com.pelroria.im.R;
import com.pelroria.im.preference.Preferences;

/**
 * The Buddies / Chats / Accounts tabs of HomeActivity's title bar (tab ids: 1 = buddies, 2 = chats, 3 = accounts).
 */
public class TitleBarTabsView extends LinearLayout implements Notifiable, View.OnClickListener {

	public interface Listener {
		public void showFragment(int tab);
	}

	/**
	 * Tab number n maps to TAB_IDS[n - 1], so this order fixes which tab is 1, 2 and 3.
	 */
	private static final int[] TAB_IDS = { R.id.tab_buddylist, R.id.tab_chatlist, R.id.tab_accountlist };

	private Listener listener;

	public TitleBarTabsView(Context context) {
		super(context);
	}

	public TitleBarTabsView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		updateBackground();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		NotificationCenter.sharedCenter().registerNotification(Type.THEME_CHANGED, null, this);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Unregistered on detach, matching the registration on attach, so a detached view stops
		// receiving theme changes.
		NotificationCenter.sharedCenter().unregisterNotification(Type.THEME_CHANGED, null, this);
	}

	public void notificationReceived(IncomingNotification notification) {
		updateBackground();
	}

	/** the theme's title bar background, as TitleBarStandardView's */
	private void updateBackground() {
		setBackgroundResource(getResources().getIdentifier("titlebar_background_" + Preferences.getTheme(), "drawable", PelroriaIM.getInstance().getPackageName()));
	}

	public void init(Listener _listener) {
		listener = _listener;
		for (int id : TAB_IDS) findViewById(id).setOnClickListener(this);
	}

	public void showTab(int tab) {
		for (int i = 0; i < TAB_IDS.length; i++) {
			TabView view = (TabView) findViewById(TAB_IDS[i]);
			// A tab number outside 1 to 3 matches none, so every tab is reset.
			if (i + 1 == tab) view.highlight();
			else view.reset();
		}
	}

	public void onClick(View view) {
		for (int i = 0; i < TAB_IDS.length; i++) {
			// Reports 1 to 3 from the view's position in TAB_IDS; a click on any other view does
			// nothing.
			if (view.getId() == TAB_IDS[i]) listener.showFragment(i + 1);
		}
	}
}
