/*
 * Shows a sliding strip of avatar icons for the user's other viewable chats, split into pages with
 * dot indicators. It closes itself after a delay unless it is touched. Call init before slideOpen,
 * because slideOpen does nothing without a listener; onFinishInflate loads the animations and
 * works out how many icons fit on a page. onTouch sends a quick touch to a gesture detector, whose
 * flings call swipe to change page. A held or moving touch highlights the icon under the finger
 * through doTouchDown and swaps the button row for that chat's name, and lifting the finger opens
 * that chat through the activity. All four animations report to onAnimationEnd, which finishes a
 * close and runs the cross-fade between buttons and text.
 */
package com.pelroria.im.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelroria.im.PelroriaIM;
import com.pelroria.im.R;
import com.pelroria.im.controller.HomeActivity;
import com.pelroria.im.model.Account;
import com.pelroria.im.model.Chat;
import com.pelroria.im.model.Service;
import com.pelroria.im.model.User;
import com.pelroria.im.util.Log;
import com.pelroria.im.util.ResourceUtils;
import com.pelroria.im.util.ScreenUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ChatSwitchView extends FrameLayout implements Animation.AnimationListener, View.OnTouchListener {
	
	public interface Listener {
		public void chatSwitchOpening();
		public void chatSwitchClosing();
	}
	
	private LinearLayout buttonLayout;
	private TextView textLayout;
	
	private LinearLayout iconLayout;
	private HorizontalScrollView iconsScroll;
	private LinearLayout dotsLayout;
	
	private Animation open;
	private Animation close;
	private Animation fadeIn;
	private Animation fadeOut;
	
	private Listener listener;
	
	/**
	 * Starts at 3 and is replaced in onFinishInflate by the number of whole icon cells that fit in
	 * the narrowest content width, less 30dp.
	 */
	int iconsPerPage = 3;	
	/**
	 * Width of one icon cell: the icon dimension plus padding on both sides. It sizes the layout
	 * and also maps a touch x position to an icon index.
	 */
	int icon_size;
	int icon_layout_width;
	
	/**
	 * Milliseconds before closeRunnable slides the view closed; every touch restarts the count
	 * through resetCloseTimer.
	 */
	int closeDelay = 4000;
	
	private Chat chat;
	
	/**
	 * Kept in the same order as iconLayout's children, so one index addresses both the chat and
	 * its icon view.
	 */
	private ArrayList<Chat> chats = new ArrayList<Chat>();
	
	/**
	 * Page numbers start at 1, which getTouchIndex and swipe rely on when they subtract 1.
	 */
	private int page = 1;
	private int totalPages = 1;
	
	Runnable closeRunnable = new Runnable() {
		public void run() {
			slideClosed();
		}		
	};
	
	int serviceSize = ScreenUtils.toPixels(16);
	public int modeSize = ScreenUtils.toPixels(16);
	
	/**
	 * Read when fadeOut ends, to decide which of the two layouts fades in next.
	 */
	boolean fadeInText = false;
	boolean fadeInButtons = false;
	
	/**
	 * Index of the highlighted icon, or -1 when none is highlighted.
	 */
	private int currentIdx = -1;
	
	/**
	 * Time of the last ACTION_DOWN, set back to -1 once the touch lasts longer than
	 * initialContactDelta ms. Inside that window events go to the gesture detector, so a fling can
	 * turn the page before any icon is highlighted.
	 */
	private long initialContactTime = -1;
	private int initialContactDelta = 300;
	private float initialContactX = -1;
	
	/**
	 * Runs 50 ms after the contact window ends and highlights the icon under the original down
	 * point, even if no move event follows.
	 */
	private Runnable contactRunnable = new Runnable() {
		public void run() {
			doTouchDown(initialContactX);
		}		
	};

	private GestureDetector gestureDetector;
	/**
	 * Swipe limits in pixels, with the velocity in pixels per second as passed to onFling.
	 */
	private final int SWIPE_MIN_DISTANCE = 120;
	private final int SWIPE_MAX_OFF_PATH = 250;
	private final int SWIPE_THRESHOLD_VELOCITY = 170;
	
	public ChatSwitchView(Context context) {
		super(context);
	}

	public ChatSwitchView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ChatSwitchView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * The cast requires the view to be inflated inside a HomeActivity; any other context throws
	 * ClassCastException here.
	 */
	private HomeActivity getActivity() {
		return (HomeActivity)getContext();
	}
	
	public void init(Chat chat, Listener l) {
		this.chat = chat;
		this.listener = l;
	}
	
	public void onFinishInflate() {
		this.open = AnimationUtils.loadAnimation(getContext(), R.anim.chatswitch_open);
		this.close = AnimationUtils.loadAnimation(getContext(), R.anim.chatswitch_close);
		this.fadeIn = AnimationUtils.loadAnimation(getContext(), R.anim.chatswitch_title_fadein);
		this.fadeOut = AnimationUtils.loadAnimation(getContext(), R.anim.chatswitch_title_fadeout);
		
		this.open.setAnimationListener(this);
		this.close.setAnimationListener(this);
		this.fadeIn.setAnimationListener(this);
		this.fadeOut.setAnimationListener(this);
		
		buttonLayout = (LinearLayout)findViewById(R.id.switchBtnLayout);
		
		textLayout = (TextView)findViewById(R.id.switchTextLayout);
		
		iconLayout = (LinearLayout)findViewById(R.id.switchIconsLayout);
		iconsScroll = (HorizontalScrollView)findViewById(R.id.switchIconsScroll);
		dotsLayout = (LinearLayout)findViewById(R.id.switchDotsLayout);
		
		// Example: a 300px result with a 64px icon_size gives 300/64 = 4 icons per page in integer
		// division, so the floor has nothing left to round, and icon_layout_width is 256.
		int screen_width = ScreenUtils.getMinContentWidth(getActivity());
		screen_width -= ScreenUtils.toPixels(30); 
		
		icon_size = ResourceUtils.getDimen(R.dimen.chatswitch_icon) + (ResourceUtils.getDimen(R.dimen.chatswitch_padding) * 2);

		iconsPerPage = (int)Math.floor(screen_width / icon_size);
		
		icon_layout_width = icon_size * iconsPerPage;
		
		iconsScroll.setOnTouchListener(this);
		iconsScroll.getLayoutParams().width = icon_layout_width;
		
		gestureDetector = new GestureDetector(new SwitchGestureDetector());

	}
	
	
	
	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		
		// Drops the listener and chat references when the view leaves the window.
		this.listener = null;
		this.chat = null;
	}
	
	/**
	 * Each call posts another close, so resetCloseTimer removes the pending one before it posts
	 * again.
	 */
	private void startCloseTimer() {
		PelroriaIM.getInstance().getHandler().postDelayed(closeRunnable, closeDelay);
	}
	private void resetCloseTimer() {
		removeCloseTimer();
		startCloseTimer();
	}
	private void removeCloseTimer() {
		PelroriaIM.getInstance().getHandler().removeCallbacks(closeRunnable);
	}

	/**
	 * Refreshes only the unread badges. Nothing is refreshed while the view is hidden, because
	 * update rebuilds or refreshes every icon when the view next opens.
	 */
	public void unreadCountChanged() {
		if (getVisibility() == VISIBLE) {
			updateAllIconViews(true);
		}
		
	}

	public void buddyStateChanged() {
		if (getVisibility() == VISIBLE) {
			updateAllIconViews(false);
		}
	}
	
	/**
	 * Negating compareTo sorts by last displayed time, newest first.
	 */
	public Comparator<Chat> chatSwitchComparator = new Comparator<Chat>() {
		public int compare(Chat c1, Chat c2) {
			// most recently displayed chat at the top
			return c1.getLastDisplayedInAbsoluteTime().compareTo(c2.getLastDisplayedInAbsoluteTime()) * -1;
		}
	};
	
	/**
	 * Takes the viewable chats, sorts them and removes the current chat. If the result equals the
	 * shown list in the same order, it only refreshes the existing icons and keeps the scroll
	 * position and page; otherwise it rebuilds everything.
	 */
	public void update() {
		ArrayList<Chat> allChats = User.getInstance().getViewableChats();
		
		Collections.sort(allChats, chatSwitchComparator);
		
		// don't show current chat as possible to switch to
		if (allChats.contains(chat))
			allChats.remove(chat);
				
		if (chats != null && allChats.equals(chats)) {
			updateAllIconViews(false);
		} else {
			if (Log.infoEnabled())
				Log.i("ChatSwitchView", "updating chat switch list");
			
			this.chats = allChats;
			
			dataSetChanged();
		}
	}
	
	/**
	 * Inflates one icon per chat and returns to page 1. It narrows the scroll view when there is
	 * less than a page of chats, and builds one dot per page with the first dot lit.
	 */
	private void dataSetChanged() {
		iconLayout.removeAllViews();
		
		if (chats != null && !chats.isEmpty()) {
			iconsScroll.setVisibility(VISIBLE);
			iconsScroll.scrollTo(0, 0);
			
			page = 1;
			
			for (int i=0; i<chats.size(); i++) {

				View v = getActivity().getLayoutInflater().inflate(R.layout.view_chatswich_icon, null);
				this.iconLayout.addView(v);
				updateIconAvatar(chats.get(i), i);

				if (chats.get(i).getUnreadMessageCount() > 0) {
					updateIconBadge(chats.get(i), i);
				}
			}
			
			iconsScroll.getLayoutParams().width = chats.size() < iconsPerPage ? 
					icon_size * chats.size() : 
					icon_layout_width;

			// Example: 7 chats at 3 per page gives ceil(7/3.0) = 3 pages.
			totalPages = (int)Math.ceil((double)chats.size() / (double)iconsPerPage);

			if (totalPages > 1) {
				dotsLayout.removeAllViews();
				dotsLayout.setVisibility(VISIBLE);
				
				for (int i=0; i<totalPages; i++) {
					ImageView img = new ImageView(getContext());
					img.setImageResource(i == 0 ? R.drawable.dot_white : R.drawable.dot_gray);
					img.setPadding(ScreenUtils.toPixels(4), 0, ScreenUtils.toPixels(4), 0);
					dotsLayout.addView(img);
				}
				
				// Example: 7 chats at 3 per page leaves mod 1, so 2 * icon_size of right padding
				// lets the last page scroll to a full page width.
				int lastPagePadding = 0;
				int mod = chats.size() % iconsPerPage;
				
				// add padding to last page
				if (mod != 0) {
					lastPagePadding = (iconsPerPage - mod) * icon_size;
				}
				
				iconLayout.setPadding(0, 0, lastPagePadding, 0);
			} else {
				dotsLayout.setVisibility(GONE);
			}
		} else {
			iconsScroll.setVisibility(GONE);		
			dotsLayout.setVisibility(GONE);
		}
	}
	
	/**
	 * Relies on chats and iconLayout's children being aligned; the helper methods skip indexes
	 * that have no child view.
	 */
	private void updateAllIconViews(boolean unreadUpdateOnly) {
		for (int idx=0; idx<chats.size(); idx++) {
			updateIconBadge(chats.get(idx), idx);
			
			if (!unreadUpdateOnly) {
				updateIconAvatar(chats.get(idx), idx);
			}
		}
	}
	
	private void updateIconBadge(Chat chat, int idx) {
		View v = iconLayout.getChildAt(idx);
		if (v != null) {
			BadgeView badge = (BadgeView)v.findViewById(R.id.badgeLayout);
			badge.setCount(chat.getUnreadMessageCount());
		}
	}
	
	private void updateIconAvatar(Chat chat, int idx) {
		View v = iconLayout.getChildAt(idx);
		if (v != null) {
			ImageView iv = (ImageView)v.findViewById(R.id.icon);
			
			Bitmap b = chat.iconForDisplay();
			if (b != null)
				iv.setImageBitmap(b);
			else
				// NEEDSWORK - support proper icon for unknown buddy
				iv.setImageResource(ResourceUtils.NO_ICON_RESOURCE);
		}
	}
	

	
	/**
	 * Only starts the close animation; onAnimationEnd does the hiding and calls the listener.
	 */
	public void slideClosed() {
		if (getVisibility() != GONE) {
			startAnimation(close);
		}
	}
	/**
	 * Tells the listener first, then refreshes the list, shows the view with the open animation
	 * and starts the auto-close timer.
	 */
	public void slideOpen() {
		// already open
		if (getVisibility() == VISIBLE)
			return;
		
		if (listener != null) {
			listener.chatSwitchOpening();
			update();
			startAnimation(open);
			setVisibility(View.VISIBLE);
			startCloseTimer();
		}
	}
	/**
	 * Hides at once with no animation, cancels the pending close and does not call
	 * chatSwitchClosing.
	 */
	public void hide() {
		removeCloseTimer();
		
		setVisibility(View.GONE);
	}
	
	/**
	 * Both layouts share fadeOut, so the flags say which way the cross-fade runs. The end of
	 * fadeIn needs no action.
	 */
	public void onAnimationEnd(Animation anim) {
		if (anim.equals(close)) {
			hide();
			listener.chatSwitchClosing();
		} else if (anim.equals(fadeOut)) {
			if (fadeInText) {
				fadeInText = false;

				buttonLayout.setVisibility(GONE);
				textLayout.startAnimation(fadeIn);
				textLayout.setVisibility(VISIBLE);
			}
			if (fadeInButtons) {
				fadeInButtons = false;
				
				textLayout.setVisibility(GONE);
				buttonLayout.startAnimation(fadeIn);
				buttonLayout.setVisibility(VISIBLE);
			}
		}
	}
	public void onAnimationRepeat(Animation animation) {
	}
	public void onAnimationStart(Animation animation) {
	}
	
	/**
	 * Does nothing if the buttons are already hidden, so moving between icons only changes the
	 * text.
	 */
	private void animateButtonsToText() {
		if (buttonLayout.getVisibility() == VISIBLE) {
			buttonLayout.startAnimation(fadeOut);
			fadeInText = true;
		}
	}
	private void animateTextToButtons() {
		if (textLayout.getVisibility() == VISIBLE) {
			textLayout.startAnimation(fadeOut);
			fadeInButtons = true;
		}
	}
	
	/**
	 * Waits initialContactDelta + 50 ms, 350 ms by default, so the runnable fires just after the
	 * fling window closes.
	 */
	private void startContactRunnable() {
		PelroriaIM.getInstance().getHandler().postDelayed(contactRunnable, initialContactDelta + 50);
	}
	private void clearContactRunnable() {
		PelroriaIM.getInstance().getHandler().removeCallbacks(contactRunnable);
	}
	
	private Chat getChatFromIdx(int idx) {
		return (idx >=0 && idx < chats.size() ? chats.get(idx) : null);
	}
	
	/**
	 * Always returns true, which takes the event from the HorizontalScrollView; pages move only
	 * through swipe's smoothScrollTo.
	 */
	public boolean onTouch(View view, MotionEvent event) {
		resetCloseTimer();
		
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			this.initialContactX = event.getX();
			this.initialContactTime = System.currentTimeMillis();
			
			startContactRunnable();
		}
		
		// The bounds are in the scroll view's coordinates: one page wide and one icon tall.
		boolean out_of_bounds = (event.getX() < 0 || event.getX() > icon_layout_width ||
								 event.getY() < 0 || event.getY() > icon_size);
		
		// might have a touch up event during a fling
		// if we are currently in a fling (didn't handle the first touch for a selection)
		if (this.initialContactTime != -1 && (System.currentTimeMillis() - this.initialContactTime) < this.initialContactDelta) {
			// Inside the contact window nothing is highlighted yet, so a lift that is not a fling
			// picks the icon straight from its x position.
			if (!gestureDetector.onTouchEvent(event)) {
				// not a fling
				// touch up normally
				if (!out_of_bounds && event.getAction() == MotionEvent.ACTION_UP) {
					doTouchUp(getTouchIndex(event.getX()));
				}
			}
		} else {
			// reset any initial contact
			if (this.initialContactTime != -1) {
				this.initialContactTime = -1;
				clearContactRunnable();
			}

			// Leaving the strip or a cancel drops the highlight without opening a chat.
			if (out_of_bounds || event.getAction() == MotionEvent.ACTION_CANCEL) {
				clearContactRunnable();
				if (currentIdx != -1)
					clearIconHighlight();
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				// With no highlight, currentIdx is -1, getChatFromIdx returns null and no chat
				// opens.
				doTouchUp(currentIdx);
			} else if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
				doTouchDown(event.getX());
			}
		}
		
		return true;
	}
	
	/**
	 * Example: icon_size 100, 3 per page, page 2, x = 250 gives floor(2.5 % 3) = 2, plus 3, so
	 * index 5. The modulo keeps an x past the page width inside the current page.
	 */
	private int getTouchIndex(float xPos) {
		int idx = ((int)Math.floor((xPos/icon_size)%this.iconsPerPage)) + ((page-1) * iconsPerPage);
		return idx;
	}
	
	/**
	 * Opens the chat and hides without the close animation, so chatSwitchClosing is not called.
	 * The highlight is cleared whether or not a chat was found.
	 */
	private void doTouchUp(int idx) {
		clearContactRunnable();
		
		Chat chat = getChatFromIdx(idx);
		if (chat != null) {
			getActivity().showChat(chat);

			hide();
		}
		
		clearIconHighlight();
	}
	
	/**
	 * Redraws only when the index changes, so moves within one icon cost nothing. An index past
	 * the list still becomes currentIdx, but it has no child view, so nothing is highlighted.
	 */
	private void doTouchDown(float xPos) {
		int idx = getTouchIndex(xPos);
		if (idx != this.currentIdx) {
			clearCurrentIdx();
			currentIdx = idx;

			View v = iconLayout.getChildAt(currentIdx);
			if (v != null) {
				v.setBackgroundResource(R.drawable.chatswitch_icon_background);
				animateButtonsToText();
				updateTextLayout(getChatFromIdx(currentIdx));
			}
		}
	}
	
	private void clearCurrentIdx() {
		View v = iconLayout.getChildAt(currentIdx);
		if (v != null) {
			v.setBackgroundResource(0);
		}
	}
	
	/**
	 * dir is +1 for the next page and -1 for the previous one. The highlight is dropped without
	 * fading the text back; a page out of range leaves the scroll and dots unchanged.
	 */
	private void swipe(int dir) {
		clearContactRunnable();
		clearCurrentIdx();
		currentIdx = -1;

		int newPage = this.page + dir;
		
		if (newPage < 1 || newPage > totalPages) {
			// auto-revert back to this page (NOOP)
		} else {
			this.page = newPage;
			
			// Example: page 3 with a 300px page width scrolls to x = 600.
			int scrollTo = (page-1) * icon_layout_width;
			
			iconsScroll.smoothScrollTo(scrollTo, 0);
			
			for (int i=0; i<totalPages; i++) {
				ImageView imageView = (ImageView)dotsLayout.getChildAt(i);
				if (imageView != null)
					imageView.setImageResource(i+1 == page ? R.drawable.dot_white : R.drawable.dot_gray);
			}
		}
	}
	
	/**
	 * Unlike clearCurrentIdx, this also fades the text back to the buttons and sets currentIdx to
	 * -1.
	 */
	private void clearIconHighlight() {
		View v = iconLayout.getChildAt(currentIdx);
		if (v != null) {
			v.setBackgroundResource(0);
		}
		animateTextToButtons();
		currentIdx = -1;	
	}
	
	/**
	 * Puts the peer's display name in the text, the mode icon on the left and, only when the app
	 * has more than one service, the service icon on the right. A null chat leaves the text as it
	 * was.
	 */
	private void updateTextLayout(Chat chat) {
		if (chat != null) {
			Account acct = chat.getPeerAccount();
			
			textLayout.setText(acct.getDisplay());
			
			Drawable service = null;
			if (!PelroriaIM.isSingleServiceApp()) {
				service = getResources().getDrawable(Service.imageResource(acct.getService()));
				service.setBounds(0, 0, serviceSize, serviceSize);
			}
			
			Drawable mode = ResourceUtils.getModeIconDrawable(acct);
			mode.setBounds(0, 0, modeSize, modeSize);
			
			textLayout.setCompoundDrawables(mode, null, service, null);
		}
	}
	
	
	/**
	 * Ignores flings that drift more than 250px vertically; a leftward fling moves to the next
	 * page. A thrown exception is logged and counts as no fling, so onTouch goes on to its tap
	 * handling.
	 */
	class SwitchGestureDetector extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			try {
				if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
					return false;
				
				// right to left swipe
				if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					swipe(1);
					
					return true;
				}  
				// left to right swipe
				else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					swipe(-1);
					
					return true;
				}
			} catch (Exception e) {
				if (Log.errorEnabled())
					Log.e("ChatSwitchView", "SwitchGestureDetector", e);
			}
			
			return false;
		}

	}
}
