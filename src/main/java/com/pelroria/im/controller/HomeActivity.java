package com.pelroria.im.controller;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.pelroria.im.PelroriaIM;
import com.pelroria.im.IncomingNotification;
import com.pelroria.im.Notifiable;
import com.pelroria.im.NotificationCenter;
import com.pelroria.im.R;
import com.pelroria.im.ads.AdManager;
import com.pelroria.im.fragment.AccountListFragment;
import com.pelroria.im.fragment.AddAccountFragment;
import com.pelroria.im.fragment.AddBuddyFragment;
import com.pelroria.im.fragment.PelroriaFragment;
import com.pelroria.im.fragment.PelroriaListFragment;
import com.pelroria.im.fragment.BuddyInfoFragment;
import com.pelroria.im.fragment.BuddyListFragment;
import com.pelroria.im.fragment.ChatFragment;
import com.pelroria.im.fragment.ChatListFragment;
import com.pelroria.im.fragment.EditAccountFragment;
import com.pelroria.im.fragment.GroupChatInfoFragment;
import com.pelroria.im.fragment.NewChatFragment;
import com.pelroria.im.fragment.ServiceChooserFragment;
import com.pelroria.im.model.BuddyAccount;
import com.pelroria.im.model.Chat;
import com.pelroria.im.model.ChatRoomEvent;
import com.pelroria.im.model.GroupChat;
import com.pelroria.im.model.Stats;
import com.pelroria.im.model.User;
import com.pelroria.im.model.UserAccount;
import com.pelroria.im.model.Wallpaper;
import com.pelroria.im.network.NetworkState;
import com.pelroria.im.network.server.EventProcessor;
import com.pelroria.im.network.server.Server;
import com.pelroria.im.preference.Preferences;
import com.pelroria.im.util.PelroriaConfig;
import com.pelroria.im.util.FacebookUtils;
import com.pelroria.im.util.Log;
import com.pelroria.im.util.ScreenUtils;
import com.pelroria.im.util.TextUtils;
import com.pelroria.im.util.Util;
import com.pelroria.im.view.AdView;
import com.pelroria.im.view.MessageView;
import com.pelroria.im.view.TitleBarChatView;
import com.pelroria.im.view.TitleBarContainerView;
import com.pelroria.im.view.TitleBarStandardView;
import com.pelroria.im.view.TitleBarTabsView;
import com.pelroria.im.view.WallpaperLayout;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.SessionEvents;
import com.facebook.android.SessionStore;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.List;

public class HomeActivity extends PelroriaFragmentActivity implements Notifiable, 
																	 AccountListFragment.Listener,
																	 ServiceChooserFragment.Listener,
																	 AddAccountFragment.Listener,
																	 ChatFragment.Listener,
																	 EditAccountFragment.Listener,
																	 TitleBarTabsView.Listener,
																	 BuddyListFragment.Listener,
																	 BuddyInfoFragment.Listener,
																	 ChatListFragment.Listener,
																	 NewChatFragment.Listener,
																	 AddBuddyFragment.Listener,
																	 GroupChatInfoFragment.Listener {

	private final static String TAG = "HomeActivity";

	// fragment tag names
	private String TAG_ACCOUNTLIST = "f_accountlist";
	private String TAG_BUDDYLIST = "f_buddylist";
	private String TAG_CHATLIST = "f_chatlist";
	private String TAG_CHAT = "f_chat";
	private String TAG_CHAT_MULTIPANE = "f_chat_right";

	// fragments
	private AccountListFragment accountListFragment;
	private BuddyListFragment buddyListFragment;
	private ChatListFragment chatListFragment;
	private ChatFragment chatFragment;
	BuddyInfoFragment buddyInfoFragment;
	NewChatFragment newChatFragment;
	
	// layout
	private ViewGroup topLayout;
	private FrameLayout fragment_main_container;
	private AdView ad_view_inline;
	private AdView ad_view_titlebar;
	private TitleBarContainerView title_bar;				// main title bar
	private TitleBarContainerView title_bar_right;			// right side title bar in multi pane mode
	
	// state
	private boolean onRestart;
	private int currentTab;
	private boolean onCreate;
	private boolean pref_landscape;

	private Facebook facebook;
	private AsyncFacebookRunner facebookRunner;
	private FBAuthListener fbAuthListener;
	private FBLogoutListener fbLogoutListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Log.debugEnabled()) Log.d(TAG, "onCreate");
		
		// setup window and populate layout
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.activity_home);
		
		// init utilities
		ScreenUtils.init(this);

		// The auto_start extra logs in all accounts before onResume decides on a tab, and that
		// choice depends on isLoggedIn.
		if (getIntent().getBooleanExtra("auto_start", false)) Server.getInstance().loginAllAccounts();
		// A search in the launch intent is stored for onResume to run on the buddy list.
		takeSearchTerm(getIntent());

		// find layout
		topLayout = (ViewGroup)findViewById(R.id.home_layout);
		fragment_main_container = (FrameLayout)findViewById(R.id.fragment_main_container);		// layout container for dynamic fragments
		ad_view_inline = (AdView)findViewById(R.id.ad_view_portrait);
		ad_view_titlebar = (AdView)findViewById(R.id.ad_view_landscape);
		title_bar = (TitleBarContainerView)findViewById(R.id.title_bar);
		title_bar_right = (TitleBarContainerView)findViewById(R.id.title_bar_right);
		
		// create fragments which we'll switching back and forth
		accountListFragment = new AccountListFragment();
		buddyListFragment = new BuddyListFragment();
		chatListFragment = new ChatListFragment();

		// Tells the next onResume that this is a fresh start, so it picks a starting tab.
		onCreate = true;
		
		// add fragments and detach all
		FragmentTransaction t = mgr.beginTransaction();
		t.add(R.id.fragment_main_container, buddyListFragment, TAG_BUDDYLIST);
		t.add(R.id.fragment_main_container, chatListFragment, TAG_CHATLIST);
		t.add(R.id.fragment_main_container, accountListFragment, TAG_ACCOUNTLIST);
		t.detach(accountListFragment);
		t.detach(buddyListFragment);
		t.detach(chatListFragment);
		t.commit();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		onRestart = true;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
		
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putInt("currentTab", currentTab);
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// getInt returns 0 when the key is absent, and showFragment maps 0 to the buddy list.
		currentTab = savedInstanceState.getInt("currentTab");
	}

	@Override
	public void onResume() {
		super.onResume();
		
		if (Log.debugEnabled()) Log.d(TAG, "onResume");

		// Registered here and unregistered in onPause, so ad config changes are applied only while
		// this activity is in the foreground.
		NotificationCenter.register(Type.AD_CONFIG_CHANGED, null, this);

		// set time format for other views
		Util.setIsTime24Hours(DateFormat.is24HourFormat(PelroriaIM.getInstance()));
		
		PelroriaIM.getInstance().checkShutdownOnRelaunch();
		getTopLevelView().invalidate();
		
		showCorrectPanels();
					
		updateAdOrientation();
		updateAllowLandscape();

		try {
			// The license is checked again when the policy, the license or its client key is
			// missing. Any exception is logged so the rest of resume still runs.
			if (PelroriaIM.getInstance().getPolicy() == null || PelroriaIM.getInstance().getPolicy().getLicense() == null) 
				PelroriaIM.getInstance().checkLicense();
			else {
				String ck = PelroriaIM.getInstance().getPolicy().getLicense().getClientKey();
				if (TextUtils.isEmpty(ck)) PelroriaIM.getInstance().checkLicense();
			}
		} catch (Exception e) {
			Log.e(TAG, "onResume", e);
		}
		
		if (pref_landscape != Preferences.allowLandscape()) updateAllowLandscape();
		
		// We show the correct tab here.
		// This logic is a little complicated and is driven mainly by whether this activity was created
		// or whether we are just redisplaying it (e.g. from the background or just coming back after
		// showing the buddy chooser or account chooser or chat info view).
		//
		// In this case, we have several priorities we check in a specific order (do not change the
		// order of these checks!):
		//		
		//			1. if there is an account listed on the intent, jump to the account view
		//			2. else if there is a chat to display (via intent), then show it
		//			3. else if there is a search term on the pelroria app object, show the buddylist search (by convention).
		//			4. else (meaning nothing to display in the above cases), do one of the following:
		//						a. If the app is being created:
		//								i) if the user is not logged in, then show the account list tab
		//								ii) if the user has existing chats already, then show the chat list tab
		//								iii) otherwise, show the buddy list tab
		//						b. else, this is a resume operation so
		//								i) we will just stay on the currently shown tab
		
		boolean directed = false;		// used to determine whether we've already "directed" the user to a specific tab
		
		if (getIntent().getStringExtra("home_login_acct") != null) {
			if (Log.debugEnabled()) Log.d(TAG, "onResume, accountToLogin");
			UserAccount account = User.getInstance().getAccount(getIntent().getStringExtra("home_login_acct"));
			if (account != null) {
				// show account login screen for account
				getIntent().putExtra("login_account", account.getKey());
				showAccountListTab();
				directed = true;
			}
		}

		if (!directed && getIntent().getStringExtra("home_show_chat") != null) {
			if (Log.debugEnabled()) Log.d(TAG, "onResume, chatToShow");		
			Chat chat = User.getInstance().getChatFromKey(getIntent().getStringExtra("home_show_chat"));
			if (chat != null) {
				showChat(chat);
				directed = true;
			}
		}
		// Both extras are removed whether or not they matched an account or chat. A later resume
		// of the same intent then does not redirect the user again.
		getIntent().removeExtra("home_show_chat");
		getIntent().removeExtra("home_login_acct");
	
		if (!directed && PelroriaIM.getInstance().hasSearchTerm()) {
			if (Log.debugEnabled()) Log.d(TAG, "onResume, hasSearchTerm");		
			showBuddyListTab();
			// searched once the buddy list is attached and resumed (its onResume clears a search)
			final String term = PelroriaIM.getInstance().getSearchTerm();
			PelroriaIM.getInstance().getHandler().post(new Runnable() {
				public void run() {
					buddyListFragment.doBuddyListSearch(term);
				}
			});
			PelroriaIM.getInstance().setSearchTerm(null);
			directed = true;
		}
		
		if (!directed) {
			// The fallback tab is chosen only on the first resume after onCreate, following the
			// priority list above.
			if (onCreate) {		
				if (!Server.getInstance().isLoggedIn()) {
					if (Log.debugEnabled()) Log.d(TAG, "onResume, notLoggedIn");		
					showAccountListTab();				
				}
				else {
					if (User.getInstance().hasChats()) {
						if (Log.debugEnabled()) Log.d(TAG, "onResume, hasChats");		
						showChatListTab();
					}
					else {
						if (Log.debugEnabled()) Log.d(TAG, "onResume, default");
						showBuddyListTab();
					}
				}
			}
		}
		
		// Only the first resume after creation picks a starting tab. Later resumes with nothing
		// directed keep whatever tab is showing.
		onCreate = false;
		
		if (AdManager.getInstance().shouldStartAdRotation()) {
			// Starts the banner that matches the orientation. onPause stops both.
			if (ScreenUtils.isLandscape()) ad_view_titlebar.startRotation();
			else ad_view_inline.startRotation();
		}
		
		// Stats are updated on a background thread so resume is not held up.
		PelroriaIM.getInstance().runOnBackgroundThread(new Runnable() {
			public void run() {
				Stats.getInstance().updateStats();			
			}
		});
		
		PelroriaConfig.getInstance().checkNewConfig();
	}

	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
		if (isActive()) {
			showCorrectPanels();
			updateAdOrientation();
			updateAdRotation();
			title_bar.adjustHeightOnRotation();
			title_bar_right.adjustHeightOnRotation();
		}
	}
	
	private void showCorrectPanels() {		
		if (ScreenUtils.showMultipanel()) {
			Wallpaper wallpaper = Wallpaper.getCurrentWallpaper();
			((WallpaperLayout)findViewById(R.id.fragment_container_right)).updateWallpaper(wallpaper);
			
			// The wallpaper and right title bar background are refreshed on every multi pane call,
			// even when the early return below skips rebuilding the fragment.
			showChatTitleBar().updateBackground();
		}
		
		// Chat fragment can be residing as a different reference when we are switching views
		// (right pane to just chat pane).
        // - In the case of going from multi to single, if the chat fragment is already showing (i.e.
        //   it was restored from a non-rotation), then we need to reference the correct instance AND
		//   attach it
        // - In the case of multi to single where the fragment was not already showing, then we need
        //	 to also create a new instance and it is not attached yet, and that's ok because we'll
        //   attach it later
        // - In the case of single to multi, if the chat fragment is already showing, then we need to
        //   reference the correct (existing) instance AND attach it
        // - In the case of single to multi when the fragment was not already showing, then we need
        //   to create a new instance and attach it.
        // We determine the correct fragment to init and return based on the current TAG.

		if (chatFragment != null) {
			// The fragment already carries the tag for the current pane mode, so nothing is
			// rebuilt. A rotation that keeps single pane, for example, leaves the TAG_CHAT
			// fragment in place. Only a switch between single and multi pane, or a first call with
			// no chat fragment, gets past this point.
			if ((ScreenUtils.showMultipanel() && TAG_CHAT_MULTIPANE.equals(chatFragment.getTag())) || (!ScreenUtils.showMultipanel() && TAG_CHAT.equals(chatFragment.getTag()))) {
				return;
			}
		}
		
		FragmentManager fm = getSupportFragmentManager();
		
		FragmentTransaction t = mgr.beginTransaction();
		
		// If the chat fragment is already displaying a chat, then grab the chatkey so we can
		// tell the fragment to display the same chat after we finished re-initing the fragment.
		
		String chatKey = null;
		if (chatFragment != null) {
			// The chat key is read before the old fragment is removed and the field set to null,
			// so the same chat can be shown again in the new instance.
			if (chatFragment.hasChat()) chatKey = chatFragment.getChat().getChatKey();			// need to grab it before we do our work below, obviously
			t.remove(chatFragment);
			t.commit();
			// Runs the removal now, so the old fragment is gone before the replacement is added in
			// another transaction below.
			fm.executePendingTransactions(); 
			chatFragment = null;
		}

		// re-create the new fragment
		chatFragment = new ChatFragment();
		
		if (ScreenUtils.showMultipanel()) {
			// in the case of multi pane, get right pane ready
			findViewById(R.id.home_layout_right).setVisibility(View.VISIBLE);
			findViewById(R.id.home_border_vertical).setVisibility(View.VISIBLE);			//  the vertical separator between panes
			// Fixes the left pane at 320 dp, converted to pixels. Single pane resets it to fill
			// the screen.
			findViewById(R.id.home_layout_left).getLayoutParams().width = ScreenUtils.toPixels(320);
			
			t = mgr.beginTransaction();
			t.add(R.id.fragment_container_right, chatFragment, TAG_CHAT_MULTIPANE);
			t.commit();
			// Runs the add now, so the new fragment exists and is attached before doShowChat
			// checks isDetached and calls loadChat.
			fm.executePendingTransactions(); 
			
			// If there was a chat that was in the fragment that we're recreating, then show it again.
			// If there wasn't a chat, then check for a chat to show.
			if (chatKey == null) {
				// The multi pane right side is never left empty while a chat exists. A fresh
				// pop-out with no chat open falls back to the most recent chat, and to
				// showEmptyChatRight only when there are no chats.
				Chat chat = User.getInstance().getMostRecentChat();		// e.g. on first pop out will show most recent chat
				if (chat != null) chatKey = chat.getChatKey();
			}
			if (chatKey != null) doShowChat(chatKey);
			else showEmptyChatRight();
		}
		else {
			// single pane mode
			findViewById(R.id.home_layout_right).setVisibility(View.GONE);
			findViewById(R.id.home_border_vertical).setVisibility(View.GONE);
			findViewById(R.id.home_layout_left).getLayoutParams().width = LinearLayout.LayoutParams.FILL_PARENT;		// left fills screen in single pane mode
			
			// start with hidden chat
			t = mgr.beginTransaction();
			t.add(R.id.fragment_main_container, chatFragment, TAG_CHAT);
			// With no chat to show, the fragment stays detached. Its later doShowChat call then
			// sees isDetached() and switches the main container from the lists to the chat.
			if (chatKey == null) t.detach(chatFragment);			// if we don't have a chat currently, let's default to chat fragment hidden.
			t.commit();
			// The add and detach must be done before doShowChat reads isDetached() on this
			// instance.
			fm.executePendingTransactions(); 
			
			if (chatKey != null) doShowChat(chatKey);
		}
	}	
	
	private void updateAllowLandscape() {
		if (Preferences.allowLandscape()) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		else setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);		
		pref_landscape = Preferences.allowLandscape();
	}
	
	public void updateAdOrientation() {
		// There are three states. With no ads, both banners are hidden. Landscape single pane uses
		// the title bar banner. Portrait, or any multi pane layout, uses the inline banner.
		if (!AdManager.getInstance().shouldShowAds()) {
			ad_view_inline.setVisibility(View.GONE);
			ad_view_titlebar.setVisibility(View.GONE);
		}
		else if (ScreenUtils.isLandscape() && !ScreenUtils.showMultipanel()) {		// if landscape and a tablet, we want the inline banner
			ad_view_titlebar.setVisibility(View.VISIBLE);
			ad_view_inline.setVisibility(View.GONE);
		}
		else {
			ad_view_inline.setVisibility(View.VISIBLE);
			ad_view_titlebar.setVisibility(View.GONE);
		}
	}

	public void updateAdRotation() {
		// Follows the same three cases as updateAdOrientation, so only the visible banner rotates.
		if (!AdManager.getInstance().shouldShowAds()) {
			ad_view_titlebar.stopRotation();
			ad_view_inline.stopRotation();
		}
		else if (ScreenUtils.isLandscape() && !ScreenUtils.showMultipanel()) {
			ad_view_titlebar.startRotation();
			ad_view_inline.stopRotation();
		}
		else {
			ad_view_inline.startRotation();
			ad_view_titlebar.stopRotation();
		}		
	}
	
	public void rotateAd() {
		if (AdManager.getInstance().shouldShowAds()) {
			if (ScreenUtils.isLandscape() && !ScreenUtils.showMultipanel()) {
				ad_view_titlebar.forceAdRotation();
			}
			else {
				ad_view_inline.forceAdRotation();
			}
		}				
	}
	
	@Override
	public MessageView getMessageView() {
		return (MessageView)findViewById(R.id.message_view);
	}

	@Override
	public View getTopLevelView() {
		return topLayout;
	}
	
	@Override
	public void showAd() {
		if (AdManager.getInstance().shouldShowAds()) {
			if (ScreenUtils.isPortrait()) ad_view_inline.setVisibility(View.VISIBLE);
			else ad_view_titlebar.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void hideAd() {
		if (AdManager.getInstance().shouldShowAds()) {
			if (ScreenUtils.isPortrait()) ad_view_inline.setVisibility(View.GONE);
			else ad_view_titlebar.setVisibility(View.GONE);
		}		
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if (Log.debugEnabled()) Log.d(TAG, "onPause");
		ad_view_titlebar.stopRotation();
		ad_view_inline.stopRotation();
		
		NotificationCenter.unregister(Type.AD_CONFIG_CHANGED, null, this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (Log.debugEnabled()) Log.d(TAG, "onStop");
		
	}
	
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (Log.debugEnabled()) Log.d(TAG, "onDestroy");
    }    
    
    @Override
    protected void onStart() {
    	super.onStart();
    	if (Log.debugEnabled()) Log.d(TAG, "onStart");
    }

	@Override
	public void notificationReceived(IncomingNotification note) {
		if (note.is(Type.AD_CONFIG_CHANGED)) {
			// need to switch to UI thread
			PelroriaIM.getInstance().getHandler().post(new Runnable() {
				public void run() {
					updateAdOrientation();
					updateAdRotation();					
				}
			});
		}
	}
	
	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
		if (Log.debugEnabled()) Log.d(TAG, "onActivityResult: reqCode=" + reqCode + ", resultCode=" + resultCode);		
		
		// dispatch control back to fragment activity
        try {
        	super.onActivityResult(reqCode, resultCode, data);
        }
        catch (java.lang.NullPointerException e) {
        }
        
		// attempt to dispatch to various fragments
		
        if (facebook != null) {	
        	// facebook is non-null only after authorizeFacebook has run. It must see the result to
        	// finish its authorize flow.
        	facebook.authorizeCallback(reqCode, resultCode, data);
        }
		// Each retained fragment gets the result only while attached. Detached ones and null
		// references, such as closed info or new chat screens, are skipped.
		if (accountListFragment != null && !accountListFragment.isDetached()) {
			accountListFragment.onActivityResult(reqCode, resultCode, data);
		}
		if (buddyListFragment != null && !buddyListFragment.isDetached()) {
			buddyListFragment.onActivityResult(reqCode, resultCode, data);
		}
		if (chatListFragment != null && !chatListFragment.isDetached()) {
			chatListFragment.onActivityResult(reqCode, resultCode, data);			
		}
		if (chatFragment != null && !chatFragment.isDetached()) {
			chatFragment.onActivityResult(reqCode, resultCode, data);
		}
		if (buddyInfoFragment != null && !buddyInfoFragment.isDetached()) {
			buddyInfoFragment.onActivityResult(reqCode, resultCode, data);
		}
		if (newChatFragment != null && !newChatFragment.isDetached()) {
			newChatFragment.onActivityResult(reqCode, resultCode, data);
		}
	}
	
	private void showTabs(int tab) {
		TitleBarTabsView view;
		// The tabs view is reused only when it is the title bar's first child. Otherwise a new one
		// is inflated, added and given this activity as its listener.
		if (title_bar.getChildCount() == 0 || title_bar.getChildAt(0).getId() != R.id.layout_tabs) {
			view = (TitleBarTabsView)getLayoutInflater().inflate(R.layout.view_title_tabs, null, false);
			title_bar.addView(view);
			view.init(this);
		}
		else view = (TitleBarTabsView)findViewById(R.id.layout_tabs);
		view.setVisibility(View.VISIBLE);
		view.showTab(tab);
		// Remembered so onBackPressed can restore the tab bar and onSaveInstanceState can save it.
		currentTab = tab;	
		
		NetworkState.checkShowMessage(this);
	}
	
	@Override
	public TitleBarChatView showChatTitleBar() {
		TitleBarChatView view;

		if (ScreenUtils.showMultipanel()) {
			if (title_bar_right.getChildCount() > 0 && title_bar_right.getChildAt(0) instanceof TitleBarChatView) {
				view = (TitleBarChatView)title_bar_right.getChildAt(0);
			}
			else {
				view = (TitleBarChatView)getLayoutInflater().inflate(R.layout.view_title_chat, null, false);
				// The right pane bar has no back button, since the chat there sits beside the
				// lists instead of covering them.
				view.hideBackButton();
				// A title bar created before any chat fragment exists gets no listener.
				if (chatFragment != null) view.setListener(chatFragment);
				title_bar_right.addView(view);				
			}			
		}
		else {
			if (title_bar.getChildCount() > 0 && title_bar.getChildAt(0) instanceof TitleBarChatView) {
				view = (TitleBarChatView)title_bar.getChildAt(0);
			}
			else {
				view = (TitleBarChatView)getLayoutInflater().inflate(R.layout.view_title_chat, null, false);
				title_bar.addView(view);
				if (chatFragment != null) view.setListener(chatFragment);
			}
		}		
		
		return view;
	}
	
	@Override
	public TitleBarStandardView showStandardTitleBar() {
		TitleBarStandardView view;

		if (title_bar.getChildCount() > 0 && title_bar.getChildAt(0) instanceof TitleBarStandardView) {
			view = (TitleBarStandardView)title_bar.getChildAt(0);
		}
		else {
			view = (TitleBarStandardView)getLayoutInflater().inflate(R.layout.view_title_standard, null, false);
			title_bar.addView(view);
		}
		
		return view;
	}
	
	public TitleBarStandardView showStandardTitleBarRight() {
		TitleBarStandardView view;

		if (title_bar_right.getChildCount() > 0 && title_bar_right.getChildAt(0) instanceof TitleBarStandardView) {
			view = (TitleBarStandardView)title_bar_right.getChildAt(0);
		}
		else {
			view = (TitleBarStandardView)getLayoutInflater().inflate(R.layout.view_title_standard, null, false);
			title_bar_right.addView(view);				
			view.hideBackButton();
		}
		
		return view;
	}
	
	// tab ids: 1 = buddies, 2 = chats, 3 = accounts
	@Override
	public void showFragment(int tab) {
		// Any other value, including 0, shows the buddy list.
		if (tab == 3) {
			showAccountListTab();
		}
		else if (tab == 2) {
			showChatListTab();
		}
		else {
			showBuddyListTab();
		}
	}

	public void showAccountListTab() {
		if (!isActive()) return;		// because we call this from methods in which we can't guarantee we're active

		// since we have our fragments created ahead, we just manage showing/hiding the fragments.
		// we attach the fragment we want to show, and detach the one we want to hide
		
		FragmentTransaction t = mgr.beginTransaction();
		t.detach(buddyListFragment);
		t.detach(chatListFragment);
		t.attach(accountListFragment);
		// In single pane the chat shares the main container with the lists, so it is detached with
		// them. In multi pane it lives in the right pane and stays.
		if (!ScreenUtils.showMultipanel()) t.detach(chatFragment);

		// commitAllowingStateLoss does not throw if state was already saved, but this tab change
		// can be lost if the activity is later restored.
		t.commitAllowingStateLoss();
		showTabs(3);
	}

	public void showChatListTab() {
		if (!isActive()) return;		// because we call this from methods in which we can't guarantee we're active
		
		// since we have our fragments created ahead, we just manage showing/hiding the fragments.
		// we attach the fragment we want to show, and detach the one we want to hide
		
		FragmentTransaction t = mgr.beginTransaction();
		t.detach(accountListFragment);
		t.detach(buddyListFragment);
		t.attach(chatListFragment);
		if (!ScreenUtils.showMultipanel()) t.detach(chatFragment);

		t.commitAllowingStateLoss();
		showTabs(2);
	}

	public void showBuddyListTab() {
		if (!isActive()) return;		// because we call this from methods in which we can't guarantee we're active
		
		// since we have our fragments created ahead, we just manage showing/hiding the fragments.
		// we attach the fragment we want to show, and detach the one we want to hide
		
		FragmentTransaction t = mgr.beginTransaction();
		t.detach(accountListFragment);
		t.detach(chatListFragment);
		t.attach(buddyListFragment);
		if (!ScreenUtils.showMultipanel()) t.detach(chatFragment);

		t.commitAllowingStateLoss();
		showTabs(1);
	}
	
	@Override 
	public void showChat(final BuddyAccount buddy) {
		Chat chat = User.getInstance().getChatFromBuddyAccountAndCreateIfNotExists(buddy);
		doShowChat(chat.getChatKey());
	}
	
	@Override
	public void showChat(Chat chat) {
		doShowChat(chat.getChatKey());
	}
	
	@Override
    public void showNewChat(final BuddyAccount buddy) {
    	// The whole stack clear and chat switch runs on the UI thread, whichever thread calls
    	// this.
    	runOnUiThread(new Runnable() {
			@Override
			public void run() {
				clearFragmentStack();
				hideKeyboard();
				// Clearing the reference stops onActivityResult from forwarding to a new chat
				// screen that is closed.
				newChatFragment = null;

				showChat(buddy);
				
			}
		});
    }
	
    @Override
    public void showNewChat(final GroupChat chat) {
    	runOnUiThread(new Runnable() {
			@Override
			public void run() {
				clearFragmentStack();
				hideKeyboard();
				newChatFragment = null;

				showChat(chat);				
			}
		});
    }
	
	@Override
	public void startChatRoom(UserAccount account, final String room_name, String msg, List<BuddyAccount> buddies) {
		clearFragmentStack();
		hideKeyboard();
		newChatFragment = null;

		showChatListTab();

		PelroriaIM.getInstance().showMessage("Starting Group Chat...");
		
		try {
			Server.getInstance().startChatRoom(account, room_name, null, msg, buddies, new Server.ProgressCallback() {
				public void onTaskCompleted(boolean success, Object data) {
					if (!success || data == null) {
						// On failure, data is either null, the text "null", or a String message to
						// show. On success it must be a ChatRoomEvent.
						final String failMsg = (data == null || data.equals("null")) ? "Sorry, there was a problem starting this group chat." : (String)data;
						getMessageView().showError(failMsg);
						return;
					}
					
					ChatRoomEvent evt = (ChatRoomEvent)data;
					// Makes sure a chat exists for the room and account before the event is
					// queued.
					User.getInstance().getChatFromRoomAndUserAccountCreateIfNotExists(evt.getRoomName(), evt.getUserAccount());
					EventProcessor.addEvent(evt);
				}
			});
		}
		catch (Exception e) {
			if (Log.errorEnabled()) Log.e("NewChatFragment", "onActivityResult, start group chat", e);
			getMessageView().showError("Sorry, there was an issue sending invitations to this group chat.");
		}
	}

	@Override
    protected void onNewIntent(Intent intent) {
		if (Log.debugEnabled()) Log.d(TAG, "onNewIntent: " + intent.toString());
    	super.onNewIntent(intent);
		// onResume reads getIntent(), so the new intent replaces the old one before its extras are
		// read.
		setIntent(intent);
		takeSearchTerm(intent);
	}

	// the searchable activity: a search (or a suggestion picked) leaves its query for onResume's buddy list search
	private void takeSearchTerm(Intent intent) {
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String query = intent.getStringExtra(SearchManager.QUERY);
			PelroriaIM.getInstance().setSearchTerm(query != null ? query : intent.getStringExtra(SearchManager.USER_QUERY));
		}
	}
	
	@Override
	public void showEmptyChatRight() {
		FragmentTransaction t = mgr.beginTransaction();
		// With no chat, the right pane keeps its detached fragment and shows the standard title
		// bar.
		t.detach(chatFragment);
		t.commitAllowingStateLoss();

		showStandardTitleBarRight();
	}
	
	private void doShowChat(String chatKey) {
		if (!isActive()) return;		// because we call this from methods in which we can't guarantee we're active
		
		// The key is set before attaching or calling loadChat, so whichever path runs below loads
		// this chat.
		chatFragment.setChatKey(chatKey);
		
		boolean wasInChat = false;
		
		if (!ScreenUtils.showMultipanel()) {
			// this logic is complicated by the fact that in some cases the same chat is being shown
			// again and in others it's a new chat.
			//
			// If it's a new chat, we need to do the full activity switch, attach it, and tell it to
			// load the new chat.
			//
			// If it's the same chat, we just want to make sure that it's in the foreground.
			if (chatFragment.isDetached()) {		// the fragment is NOT showing (e.g. it's a new chat)
				// Set only when single pane switches from a list to the chat. The check at the end
				// then rotates the home ad only on that switch, not when the chat was already
				// showing.
				wasInChat = true;				// used to show rotating ads
				
				// we need to show fragment
				FragmentTransaction t = mgr.beginTransaction();
				t.detach(accountListFragment);
				t.detach(buddyListFragment);
				t.detach(chatListFragment);
				t.attach(chatFragment);		
				t.commitAllowingStateLoss();						
			}
			else {
				// fragment is shown (e.g. it's the same chat we're in), make sure it's active
				// this is also important as if we're NOT active, we might not be properly loading
				// the new chat.
				chatFragment.loadChat();
			}
		}
		else {
			if (chatFragment.isDetached()) {
				// attach so loadChat will work
				FragmentTransaction t = mgr.beginTransaction();						
				t.attach(chatFragment);		
				t.commitAllowingStateLoss();
			}
			else {
				chatFragment.loadChat();
			}
		}

		showChatTitleBar();
		
		// Rotates when chats force rotation, or when home rotation is forced and this call brought
		// the chat into view.
		if (PelroriaConfig.getInstance().forceAdRotationChats() || (wasInChat && PelroriaConfig.getInstance().forceAdRotationHome())) rotateAd();
	}	
	
	public ChatFragment getChatFragment() {
		return chatFragment;
	}
	
	@Override
    public boolean onKeyDown(final int keyCode, KeyEvent event) {
	    // In single pane with the chat attached, back goes to the chat fragment. In multi pane the
	    // chat sits beside the lists, so back is handled normally.
	    if (keyCode == KeyEvent.KEYCODE_BACK && chatFragment != null && !chatFragment.isDetached() && !ScreenUtils.showMultipanel()) {
	    	// Back key pressed while chat bubble is showing
	    	return chatFragment.backKeyPressed();
	    }
	    else return super.onKeyDown(keyCode, event);
	}
	
	public void toggleChatInputBubble() {
		if (chatFragment != null && !chatFragment.isDetached()) chatFragment.toggleKeyboard();
	}	

	///////////////////////////////////////
	
	@Override
	public void showBuddyInfo(BuddyAccount buddy) {
		buddyInfoFragment = new BuddyInfoFragment(buddy.getKey());
		// Buddy info is stacked on whichever list is showing: the chat list if it is attached,
		// otherwise the buddy list.
		doFragmentTransaction(chatListFragment.isDetached() ? buddyListFragment : chatListFragment, buddyInfoFragment);
	}

	@Override
	public void showAddBuddy(String accountKey) {
		doFragmentTransaction(buddyListFragment, new AddBuddyFragment(accountKey));
	}

	@Override
	public void showGroupChatInfo(GroupChat chat) {
		doFragmentTransaction(chatListFragment, new GroupChatInfoFragment(chat.getChatKey()));		
	}
	
	@Override
	public void showNewChatFragment(boolean isGroup, boolean isSMS) {
		newChatFragment = new NewChatFragment(isGroup, isSMS);
		doFragmentTransaction(chatListFragment, newChatFragment);		
	}
	
	public void showInviteBuddies(GroupChat chat) {
	}
	
	/**
	 * Adds the new fragment to the same container as stackOn and detaches stackOn, both in one
	 * back stack entry. Popping it removes the fragment and attaches stackOn again.
	 */
	private void doFragmentTransaction(Fragment stackOn, PelroriaFragment fragment) {
		fragment.setRetainInstance(true);
		
		FragmentTransaction t = mgr.beginTransaction();
		t.add(stackOn.getId(), fragment, fragment.getName());
		t.addToBackStack(fragment.getName());
		t.detach(stackOn);
		t.commitAllowingStateLoss();
		showStandardTitleBar();
	}

	/**
	 * The same steps as the overload above, for list fragments.
	 */
	private void doFragmentTransaction(Fragment stackOn, PelroriaListFragment fragment) {
		fragment.setRetainInstance(true);
		
		FragmentTransaction t = mgr.beginTransaction();
		t.add(stackOn.getId(), fragment, fragment.getName());
		t.addToBackStack(fragment.getName());
		t.detach(stackOn);
		t.commitAllowingStateLoss();
		showStandardTitleBar();
	}
	
	///////////////////////////////////////
	
	@Override
	public void addAccount() {
		// A lite app with no purchase is limited to four accounts. With 4 accounts, count >= 4 is
		// true and the upgrade dialog shows instead of the add flow.
		if (PelroriaIM.isLiteApp() && !AdManager.getInstance().purchaseMade() &&  User.getInstance().getUserAccountCount() >= 4) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.message_beejiveim_max_accounts)
				   .setCancelable(false)
				   .setPositiveButton(R.string.upgrade, new DialogInterface.OnClickListener() {
					   public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();

							AdManager.removeAdClick(HomeActivity.this);
						}
					})
					.setNegativeButton(R.string.no_thanks, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
			AlertDialog alert = builder.create();
			alert.show();			
		}
		else if (PelroriaIM.isSingleServiceApp()) {
			// A single service app skips the chooser. Passing replace false leaves the back stack
			// as it is, since no chooser was stacked.
			if ("fbim".equals(PelroriaIM.getSingleService())) {
				authorizeFacebook();
			}
			else {
				serviceSelected(PelroriaIM.getSingleService(), false);
			}
		}
		else doFragmentTransaction(accountListFragment, new ServiceChooserFragment(getString(R.string.add_account)));
	}

	@Override
	public void editAccount(final UserAccount account) {
		doFragmentTransaction(accountListFragment, new EditAccountFragment(account.getKey()));
	}
	
	@Override
	public void accountEdited(final boolean removed) {
		clearFragmentStack();
		hideKeyboard();
		
		// The stack clear and keyboard hide run on the caller's thread first. The tab switch and
		// message are posted to the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showAccountListTab();				
				String s = removed ? "Account removed successfully." : "Account changes saved.";
				PelroriaIM.getInstance().showMessage(s);
			}
		});
	}
	
	@Override
	public void closeChat() {
		hideKeyboard();
		showChatListTab();
		
		if (PelroriaConfig.getInstance().forceAdRotationHome()) rotateAd();
	}
	
	@Override
	public void buddyEdited(final boolean removed) {
		clearFragmentStack();
		hideKeyboard();
		// Cleared for the same reason, so results are no longer forwarded to the closed info
		// screen.
		buddyInfoFragment = null;
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showBuddyListTab();				
				buddyListFragment.refresh();
				String s = removed ? "Buddy removed successfully." : "Buddy changes saved.";
				PelroriaIM.getInstance().showMessage(s);
			}
		});
	}
	
	@Override
	public void showChatFromBuddyInfo(BuddyAccount buddy) {
		clearFragmentStack();
		hideKeyboard();
		buddyInfoFragment = null;
		showChat(buddy);
	}
	
	///////////////////////////////////////

	@Override
	public void serviceSelected(String service) {
		serviceSelected(service, true);	
	}

	public void serviceSelected(String service, boolean replace) {
		// The "fbim" service always goes through Facebook authorization instead of
		// AddAccountFragment, whatever replace is.
		if ("fbim".equals(service)) {
			runOnUiThread(new Runnable() {
			    @Override
			    public void run() {
					authorizeFacebook();
			    }
			});
		}
		else {
			// When a service is picked from the chooser, the stack is cleared before
			// AddAccountFragment is stacked on the account list.
			if (replace) clearFragmentStack();
			doFragmentTransaction(accountListFragment, new AddAccountFragment(service));
		}
	}
	
	@Override
	public void onBackPressed() {	
		super.onBackPressed();
		
		// Once the back stack is empty, the tab title bar replaces the standard bar that
		// doFragmentTransaction showed.
		if (mgr.getBackStackEntryCount() == 0) showTabs(currentTab);
		else {
			NetworkState.checkShowMessage(this);
		}
	}
	
	///////////////////////////////////////
	
	@Override
	public void accountAdded(UserAccount account) {
		clearFragmentStack();
		hideKeyboard();
		
		// show login screen for account
		getIntent().putExtra("login_account", account.getKey());
		showAccountListTab();
	}
	
	@Override
	public void buddyAdded(String username) {
		clearFragmentStack();
		showBuddyListTab();
		
		PelroriaIM.getInstance().showMessage(username + " will be added to your buddy list once he/she has accepted your friend request.", 1);
	}

	///////////////////////////////////////

	public void authorizeFacebook() {
		if (NetworkState.isNotConnected()) {
			getMessageView().showError(getString(R.string.error_authorizing_facebook) + ": " + NetworkState.getErrorMessage());
		}
		else {
			facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
			facebookRunner = new AsyncFacebookRunner(facebook);

			fbAuthListener = new FBAuthListener();
			fbLogoutListener = new FBLogoutListener();

			// Clear old cookies first
			com.facebook.android.Util.clearCookies(PelroriaIM.getInstance());

			// Clear any existing access tokens stored in the app
			SessionStore.clear(PelroriaIM.getInstance());

			// If a token already exists for this app, restore it to the Facebook object
			SessionStore.restore(facebook, PelroriaIM.getInstance());

			// listeners
			SessionEvents.addAuthListener(fbAuthListener);
			SessionEvents.addLogoutListener(fbLogoutListener);

			// authorize after a short delay
			runOnUiThreadDelayed(new Runnable() {
				public void run() {
					// the request code depends on whether a facebook account already exists
					List<UserAccount> accounts = User.getInstance().getFacebookAccounts();
					if (accounts.isEmpty()) {
						facebook.authorize(HomeActivity.this, FacebookUtils.permissions(), 117, new LoginDialogListener());
					}
					else {
						facebook.authorize(HomeActivity.this, FacebookUtils.permissions(), -1, new LoginDialogListener());
					}
				}
			}, 100);
		}
	}

	public class FBLogoutListener implements SessionEvents.LogoutListener {
		public void onLogoutBegin() {
		}

		public void onLogoutFinish() {
		}    	
	}

	private final class LoginDialogListener implements Facebook.DialogListener {
		public void onComplete(Bundle values) {
			SessionEvents.onLoginSuccess();
		}

		public void onFacebookError(FacebookError error) {
			SessionEvents.onLoginError(error.getMessage());
		}

		public void onError(DialogError error) {
			SessionEvents.onLoginError(error.getMessage());
		}

		/**
		 * A cancelled login ends the flow here, so the listeners added in authorizeFacebook are
		 * removed. Success and failure remove them in FBAuthListener.
		 */
		public void onCancel() {
			SessionEvents.removeAuthListener(fbAuthListener);
			SessionEvents.removeLogoutListener(fbLogoutListener);
		}
	}    	

	public class FBAuthListener implements SessionEvents.AuthListener {
		public void onAuthSucceed() {
			// Each authorizeFacebook call registers a new listener pair, so the pair is removed
			// before handling the result.
			SessionEvents.removeAuthListener(fbAuthListener);
			SessionEvents.removeLogoutListener(fbLogoutListener);		

			if (Log.debugEnabled()) Log.d("FB onAuthSucceed");

			// Captured as final so the request callback can store it on the new account.
			final String accessToken = facebook.getAccessToken();
			if (accessToken != null) {
				if (Log.debugEnabled()) Log.d("Requesting FB info...");
				facebookRunner.request("me", new AsyncFacebookRunner.RequestListener() {
					@Override
					public void onComplete(String response, Object state) {
						// AsyncFacebookRunner delivers this callback off the UI thread. Errors
						// therefore use showErrorOnUIThread, and accountAdded is posted to the UI
						// thread.
						final UserAccount account = FacebookUtils.updateAccountFromResponse(response);
						if (account == null) {
							getMessageView().showErrorOnUIThread(getString(R.string.error_connecting_to_facebook));
						}
						else {
							account.setProperty("fbaccessToken", accessToken);
							PelroriaIM.getInstance().runOnUiThread(new Runnable() {
								public void run() {
									accountAdded(account);
								}
							});
						}
					}
					@Override
					public void onIOException(IOException e, Object state) {
						getMessageView().showErrorOnUIThread(getString(R.string.error_connecting_to_facebook));
					}
					@Override
					public void onFileNotFoundException(FileNotFoundException e, Object state) {
						getMessageView().showErrorOnUIThread(getString(R.string.error_connecting_to_facebook));
					}
					@Override
					public void onMalformedURLException(MalformedURLException e, Object state) {
						getMessageView().showErrorOnUIThread(getString(R.string.error_connecting_to_facebook));
					}
					@Override
					public void onFacebookError(FacebookError e, Object state) {
						getMessageView().showErrorOnUIThread(getString(R.string.error_connecting_to_facebook));
					}
				});
			}
			else {
				getMessageView().showErrorOnUIThread(getString(R.string.error_connecting_to_facebook));
			}
		}

		public void onAuthFail(String error) {
			SessionEvents.removeAuthListener(fbAuthListener);
			SessionEvents.removeLogoutListener(fbLogoutListener);

			if (Log.errorEnabled()) Log.e(FBAuthListener.this.getClass(), "FBAuthListener, error: " + error);
			getMessageView().showErrorOnUIThread(getString(R.string.error_authorizing_facebook));		
		}		
	}
}
