/*
 * Exercises the chat screen and chat list inside HomeActivity: sending and receiving messages,
 * emoticon and link rendering, the emoticon picker, per-chat drafts, paging of stored messages,
 * deleting chats, the long-press menu, starting a new chat, sending a location and mailing a chat
 * log. home, alice, bob and the helpers used below are inherited from HomeWithGateway. Incoming
 * messages are injected through received, which calls User.instantMessageReceived directly, so
 * tests that only read messages need no sign-on, while those that send over the network sign on
 * first.
 */
package com.pelroria.im.fragment;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelroria.im.R;
import com.pelroria.im.controller.LocationActivity;
import com.pelroria.im.model.BuddyAccount;
import com.pelroria.im.model.Chat;
import com.pelroria.im.model.Emoticon;
import com.pelroria.im.model.InstantMessage;
import com.pelroria.im.model.UserAccount;
import com.pelroria.im.storage.ChatDataSource;
import com.pelroria.im.util.ScreenUtils;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The chat screen (ChatFragment in HomeActivity) against the gateway stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest extends HomeWithGateway {
	@Test
	public void startAChatAndSendAnIMFromTheChatScreen() throws Exception {
		// Both accounts sign on, so alice's message to bob arrives on bob's account in a chat
		// whose buddy is alice.
		signOn(alice, bob);
		home.showChat(buddy(alice, bob));
		await(() -> home.getChatFragment().hasChat());
		ChatFragment chat = home.getChatFragment();
		chat.getChatInput().getTextInput().setText("hi bob");
		// An Enter key-down on the input sends the typed text, empties the input and adds a row.
		chat.getChatInput().getTextInput().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		final BuddyAccount fromAlice = buddy(bob, alice);
		// buddy(bob, alice) is alice's handle on bob's account; the wait ends once bob's chat with
		// it holds a message from that buddy.
		await(() -> user.getChatForBuddyAccount(fromAlice) != null && user.getChatForBuddyAccount(fromAlice).getLastMessageFromBuddy() != null);
		assertEquals("hi bob", user.getChatForBuddyAccount(fromAlice).getLastMessageFromBuddy().getText().toString());
		assertEquals("", chat.getChatInput().getTextInput().getText().toString());
		assertTrue(rows().toString(), rows().contains("hi bob"));
		assertEquals(ScreenUtils.toPixels(77), chat.getChatInput().getHeight());	// the inline input's chosen height
	}

	/** a message from the buddy, as the server's listener hands it to the app */
	private Chat received(UserAccount to, String from, String text) {
		// The timestamp is in seconds, hence the division by 1000.
		user.instantMessageReceived(new InstantMessage(to, from, null, false, System.currentTimeMillis() / 1000, text));
		// The chat is looked up by the sender's handle on the receiving account.
		return user.getChatForBuddyAccount(user.getBuddyAccountByHandleAndUserAccount(from, to, true));
	}

	@Test
	public void sendingWhileSignedOffShowsAnError() throws Exception {
		// Nobody is signed on here, so the send fails and the shown error is checked; the count
		// stays at one, the received message, so the failed send adds no message.
		ChatFragment chat = show(received(alice, "carol@example.com", "are you there?"));
		chat.sendMessage("yes");
		await(() -> shownMessage() != null);
		assertEquals("Sorry, there was a problem sending this message.", shownMessage());
		assertEquals(1, chat.getChat().getMessageCount());
	}

	@Test
	public void messageRowShowsEmoticonsAndLinks() throws Exception {
		show(received(alice, "carol@example.com", "see http://www.example.com :)"));
		ListView list = (ListView) home.findViewById(R.id.chat_list);
		Spanned text = null;
		// Renders each adapter row and keeps the text of the row starting with "see"; if several
		// match, the last wins.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			TextView message = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.message);
			if (message != null && message.getText().toString().startsWith("see")) {
				text = (Spanned) message.getText();
			}
		}
		// The link gets a URLSpan with the full address, and the ":)" an ImageSpan covering
		// exactly those two characters.
		assertEquals("http://www.example.com", text.getSpans(0, text.length(), URLSpan.class)[0].getURL());
		ImageSpan[] smiles = text.getSpans(0, text.length(), ImageSpan.class);
		assertEquals(1, smiles.length);
		assertEquals(":)", text.subSequence(text.getSpanStart(smiles[0]), text.getSpanEnd(smiles[0])).toString());
	}

	@Test
	public void emoticonPickerInsertsTheEmoticonIntoTheInput() throws Exception {
		ChatFragment chat = show(received(alice, "carol@example.com", "hi"));
		chat.getChatInput().getTextInput().setText("hello ");
		// The cursor goes after "hello " (6 characters), so the emoticon lands at the end.
		chat.getChatInput().getTextInput().setSelection(6);
		chat.getChatInput().findViewById(R.id.btn_inline_emoticons).performClick();
		GridView grid = (GridView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.list);
		int smile = -1;
		// Finds the grid item whose msn text form is ":-)"; the last match wins and smile stays -1
		// if none.
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			if (":-)".equals(((Emoticon) grid.getAdapter().getItem(i)).getDefaultTextRepresentation("msn"))) {
				smile = i;
			}
		}
		// The click inserts that text at the cursor, giving "hello :-)", and dismisses the dialog.
		grid.performItemClick(null, smile, smile);
		assertEquals("hello :-)", chat.getChatInput().getTextInput().getText().toString());
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void switchingChatsKeepsEachChatsDraft() throws Exception {
		Chat withCarol = received(alice, "carol@example.com", "hi from carol");
		Chat withDave = received(alice, "dave@example.com", "hi from dave");
		ChatFragment chat = show(withCarol);
		chat.getChatInput().getTextInput().setText("half-written");
		assertFalse(chat.chatSwitchShowing());
		((ViewGroup) home.findViewById(R.id.title_bar)).getChildAt(0).performClick(); // a tap on the title opens the switcher
		View icons = home.findViewById(R.id.switchIconsScroll);
		// A down and an up at (10, 10), 50 ms apart, form a tap on the switcher's icon there,
		// which here leads to dave's chat.
		icons.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		icons.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 10, 10, 0));
		await(() -> chat.getChat() == withDave);
		// Dave's chat has no draft, so the input is empty; showing carol's chat again must restore
		// the text typed before the switch.
		assertEquals("", chat.getChatInput().getTextInput().getText().toString());
		assertTrue(rows().contains("hi from dave"));
		show(withCarol);
		assertEquals("half-written", chat.getChatInput().getTextInput().getText().toString());
		assertTrue(rows().contains("hi from carol"));
	}

	@Test
	public void loadMoreShowsTheOlderMessages() throws Exception {
		Chat chat = null;
		// 25 received messages; after loadChats reloads them, "message 5" must be absent until
		// load more is tapped.
		for (int i = 1; i <= 25; i++) {
			chat = received(alice, "carol@example.com", "message " + i);
		}
		ChatDataSource.loadChats(); // as at the app's next start: the chat comes back from storage, its newest page only
		show(user.getChatFromKey(chat.getChatKey()));
		assertFalse(rows().contains("message 5"));
		ListView list = (ListView) home.findViewById(R.id.chat_list);
		// The load_more button sits in the adapter's first row; seeing "message 1" too shows the
		// oldest message is loaded as well.
		list.getAdapter().getView(0, null, list).findViewById(R.id.load_more).performClick();
		await(() -> rows().contains("message 5"));
		assertTrue(rows().contains("message 1"));
	}

	@Test
	public void trashDeletesTheChatAndShowsTheNextOne() throws Exception {
		Chat withCarol = received(alice, "carol@example.com", "hi from carol");
		Chat withDave = received(alice, "dave@example.com", "hi from dave");
		// Trash then yes removes carol's chat from User, and the fragment moves on to dave's, the
		// other chat left.
		show(withCarol).getView().findViewById(R.id.btn_trash).performClick();
		clickYes();
		assertNull(user.getChatFromKey(withCarol.getChatKey()));
		assertEquals(withDave, home.getChatFragment().getChat());
	}

	@Test
	public void deleteAllChatsEmptiesTheChatList() throws Exception {
		received(alice, "carol@example.com", "hi from carol");
		received(alice, "dave@example.com", "hi from dave");
		home.showChatListTab();
		// The condition holds at once, so this await returns without pumping the looper.
		await(() -> true);
		ListView list = (ListView) home.findViewById(android.R.id.list);
		assertEquals(2, list.getAdapter().getCount());
		assertTrue(home.findViewById(R.id.button_bar).getHeight() >= ScreenUtils.toPixels(32)); // buttons a person can tap
		// click finds the control with that text under the button bar; after yes the list must
		// empty and User must have no viewable chats.
		click(home.findViewById(R.id.button_bar), "Delete all chats");
		clickYes();
		await(() -> list.getAdapter().getCount() == 0);
		assertTrue(user.getViewableChats().isEmpty());
	}

	@Test
	public void longPressOnAChatRowShowsOnlyItsMenuAndBuddyInfoTakesTheListsPlace() throws Exception {
		received(alice, "carol@example.com", "hi from carol");
		home.showChatListTab();
		await(() -> true);
		ListView list = (ListView) home.findViewById(android.R.id.list);
		// A down on the first row, one second of looper time, then an up at 1000 ms form a long
		// press.
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, list.getChildAt(0).getTop() + 10, 0));
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1)); // held past the long-press time
		list.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, 10, list.getChildAt(0).getTop() + 10, 0));
		await(() -> true);
		// The chat fragment stays detached, so the long press shows only the row's menu, the
		// chat_list dialog fragment.
		assertTrue(home.getChatFragment().isDetached());
		// Buddy info from that menu detaches the chat list fragment; back must reattach it while
		// the buddy list stays detached.
		click(((DialogFragment) home.getSupportFragmentManager().findFragmentByTag("chat_list")).getView(), "Buddy info");
		await(() -> home.findViewById(R.id.layout_buddy_info) != null);
		Fragment chats = home.getSupportFragmentManager().findFragmentByTag("f_chatlist");
		assertTrue(chats.isDetached());
		home.onBackPressed();
		await(() -> !chats.isDetached());
		assertTrue(home.getSupportFragmentManager().findFragmentByTag("f_buddylist").isDetached());
	}

	@Test
	public void newChatToATypedNameOpensOneChatAfterTheAccountChooserWasCancelled() throws Exception {
		signOn(alice, bob);
		home.showNewChatFragment(false, false);
		await(() -> home.findViewById(R.id.text_input) != null);
		((TextView) home.findViewById(R.id.text_input)).setText("carol@example.com");
		// The title bar's right button submits the typed name and opens the account chooser, whose
		// left button cancels it.
		home.showStandardTitleBar().findViewById(R.id.right_button).performClick();
		shadowOf(getMainLooper()).idle();
		((DialogFragment) home.getSupportFragmentManager().findFragmentByTag("account_chooser")).getView().findViewById(R.id.left_button).performClick();
		// Submitting again must keep the typed name in buddy_view and open the chooser once more;
		// picking alice's row, tagged with her key, opens the chat with carol on alice's account.
		home.showStandardTitleBar().findViewById(R.id.right_button).performClick();
		shadowOf(getMainLooper()).idle();
		assertEquals("carol@example.com", ((TextView) home.findViewById(R.id.buddy_view)).getText().toString());
		((DialogFragment) home.getSupportFragmentManager().findFragmentByTag("account_chooser")).getView().findViewWithTag(alice.getKey()).performClick();
		BuddyAccount carol = user.getBuddyAccountByHandleAndUserAccount("carol@example.com", alice, true);
		await(() -> home.getChatFragment() != null && home.getChatFragment().getChat() != null && carol.equals(home.getChatFragment().getChat().getBuddyAccount()));
	}

	@Test
	public void sendMyLocationFromTheChatScreen() throws Exception {
		// The location feature and a last-known GPS fix at 52.5, 13.25 are set so LocationActivity
		// has a position to send.
		shadowOf(home.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION, true);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(52.5);
		fix.setLongitude(13.25);
		shadowOf((LocationManager) home.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		signOn(alice, bob);
		show(user.getChatFromBuddyAccountAndCreateIfNotExists(buddy(alice, bob))).getView().findViewById(R.id.btn_gps).performClick();
		// The gps button starts LocationActivity for a result; the test builds it from the same
		// intent, presses its button and hands its result back to Home, which sends the location.
		ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
		LocationActivity location = Robolectric.buildActivity(LocationActivity.class, request.intent).setup().get();
		location.findViewById(R.id.button).performClick();
		shadowOf(home).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(location).getResultIntent());
		BuddyAccount fromAlice = buddy(bob, alice);
		await(() -> user.getChatForBuddyAccount(fromAlice) != null && user.getChatForBuddyAccount(fromAlice).getLastMessageFromBuddy() != null);
		// The comma between latitude and longitude is URL-encoded as %2C.
		assertEquals("My Location:\nhttp://maps.google.com/maps?q=52.5%2C13.25", user.getChatForBuddyAccount(fromAlice).getLastMessageFromBuddy().getText().toString());
	}

	@Test
	public void emailChatSendsTheLogAndDeletesTheTempFileAfterwards() throws Exception {
		// Mounted external storage lets the log be written to a file, attached as EXTRA_STREAM of
		// the ACTION_SEND inside the chooser.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		show(received(alice, "carol@example.com", "the minutes are attached")).getView().findViewById(R.id.btn_email).performClick();
		ShadowActivity.IntentForResult chooser = shadowOf(home).getNextStartedActivityForResult();
		Intent send = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		File log = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertTrue(new String(Files.readAllBytes(log.toPath())).contains("the minutes are attached"));
		// Returning RESULT_OK with the file's path under TEMP_FILE must make Home delete the file.
		shadowOf(home).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().putExtra("TEMP_FILE", log.getAbsolutePath()));
		assertFalse(log.exists());
	}
}
