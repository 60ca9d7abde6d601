/*
 * Base for the chat-screen tests, built on TestApp's user, account, signOn and await. Before each
 * test it makes accounts alice and bob, deletes every viewable chat, and builds HomeActivity, so
 * each test starts from an empty chat list. Its await idles the main looper once more and then
 * asserts the condition. The helpers find buddies, open a chat and wait until it is the one shown,
 * read the chat screen's row texts or the message banner, and click a dialog's positive button or
 * any view with a given text.
 */
package com.pelroria.im.fragment;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelroria.im.R;
import com.pelroria.im.TestApp;
import com.pelroria.im.controller.HomeActivity;
import com.pelroria.im.lm.AppHost;
import com.pelroria.im.model.BuddyAccount;
import com.pelroria.im.model.Chat;
import com.pelroria.im.model.UserAccount;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Set-up shared by the chat screen tests: the home screen, accounts alice and bob, no chats, the gateway stand-in. */
abstract class HomeWithGateway extends TestApp {
	/**
	 * Set fresh by setUp before each test.
	 */
	UserAccount alice, bob;
	HomeActivity home;

	@Before
	public void setUp() throws Exception {
		alice = account("msn:alice@example.com");
		bob = account("msn:bob@example.com");
		for (Chat chat : user.getViewableChats()) {
			user.deleteChat(chat, false); // User's singleton outlives each test's app
		}
		// Built only after the chats are deleted, so the chat list never shows chats from an
		// earlier test.
		home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		await(() -> true);
	}

	/** waits as TestApp does, then runs the main looper once more */
	@Override
	protected void await(BooleanSupplier condition) throws InterruptedException {
		super.await(condition);
		shadowOf(getMainLooper()).idle();
		// Asserting after the extra idle makes the call fail whenever the condition does not hold
		// at that point.
		assertTrue(condition.getAsBoolean());
	}

	BuddyAccount buddy(UserAccount of, UserAccount who) {
		// Looks up who's username among the buddies of account of.
		return user.getBuddyAccountByHandleAndUserAccount(who.getUsername(), of, true);
	}

	ChatFragment show(Chat chat) throws Exception {
		home.showChat(chat);
		// Compares by identity, so the wait ends only when this exact chat object is the one
		// shown.
		await(() -> home.getChatFragment().getChat() == chat);
		return home.getChatFragment();
	}

	/** the texts of the chat screen's rows */
	List<String> rows() {
		ListView list = (ListView) home.findViewById(R.id.chat_list);
		ListAdapter adapter = list.getAdapter();
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Each row is built fresh with a null convertView, so every adapter row is read,
			// including rows off screen; only drawn, non-empty texts are kept.
			texts.addAll(AppHost.visibleTexts(adapter.getView(i, null, list)));
		}
		return texts;
	}

	String shownMessage() {
		// Returns null whenever the banner isn't visible.
		return home.getMessageView().getVisibility() == View.VISIBLE ? ((TextView) home.getMessageView().findViewById(R.id.text)).getText().toString() : null;
	}

	static void clickYes() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
	}

	/** clicks the view under root that shows the text (or has it as its description) */
	static void click(View root, String text) {
		// A view that matches is clicked and its children are not searched. Otherwise the search
		// covers every child, so each matching view in the tree gets clicked.
		if (text.equals(root.getContentDescription()) || root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
			root.performClick();
		} else if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				click(((ViewGroup) root).getChildAt(i), text);
			}
		}
		shadowOf(getMainLooper()).idle();
	}
}
