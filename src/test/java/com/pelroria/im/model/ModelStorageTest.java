package com.pelroria.im.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;

import com.pelroria.im.PelroriaIM;
import com.pelroria.im.R;
import com.pelroria.im.controller.HomeActivity;
import com.pelroria.im.fragment.EditAccountFragment;
import com.pelroria.im.storage.AccountDataSource;
import com.pelroria.im.storage.ChatDataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModelStorageTest {

	/** waits for the app's background thread (start-up loading, account saves) */
	private static void drain() throws InterruptedException {
		// Relies on the background thread running tasks in turn: once this one runs, the work
		// queued before it is done.
		final CountDownLatch done = new CountDownLatch(1);
		PelroriaIM.getInstance().runOnBackgroundThread(new Runnable() {
			public void run() {
				done.countDown();
			}
		});
		// Fails after 20 seconds rather than hanging.
		assertTrue(done.await(20, TimeUnit.SECONDS));
	}

	@Before
	public void started() throws InterruptedException {
		// The start-up loading finishes before a test writes, so it cannot overwrite the test's
		// data.
		drain();
	}

	@Test
	public void addedAccountKeepsEditAccountScreenEditsAfterReload() throws Exception {
		UserAccount acct = User.getInstance().getOrCreateAccount("jabber", "me@example.com");
		acct.setPassword("secret");
		acct.setHost("chat.example.com");
		acct.setPort(5223);
		// Stored first, so the edit screen works on a saved account.
		AccountDataSource.saveAccount(acct);

		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.editAccount(acct);
		// Lets the fragment transaction commit, so findFragmentByTag finds it.
		shadowOf(getMainLooper()).idle();
		EditAccountFragment screen = (EditAccountFragment) home.getSupportFragmentManager().findFragmentByTag("EditAccount");
		((EditText) screen.getView().findViewById(R.id.description)).setText("Work");
		((EditText) screen.getView().findViewById(R.id.priority)).setText("300");
		// A bare view carrying the save button's id; onClick is given that view in place of the
		// real button.
		View save = new View(home);
		save.setId(R.id.save_button);
		screen.onClick(save);
		// The save runs on the background thread.
		drain();

		// An empty list clears User's accounts, so the load builds new objects; assertNotSame
		// checks that.
		User.getInstance().loadAccounts(new ArrayList<UserAccount>());
		AccountDataSource.loadAccounts();
		UserAccount loaded = User.getInstance().getAccount("jabber:me@example.com");
		assertNotSame(acct, loaded);
		assertEquals("secret", loaded.getPassword());
		assertEquals("chat.example.com:5223", loaded.getHost() + ":" + loaded.getPort());
		assertEquals("Work", loaded.getDisplay());
		// The typed 300 is expected back as 127.
		assertEquals(127, loaded.getPriority());
	}

	@Test
	public void chatMessagesComeBackInOrderWithUnreadCount() throws Exception {
		User user = User.getInstance();
		UserAccount me = user.getOrCreateAccount("msn", "me@example.com");
		BuddyAccount ann = user.getBuddyAccountByHandleAndUserAccount("ann@example.com", me, true);
		Chat chat = user.getChatFromBuddyAccountAndCreateIfNotExists(ann);
		user.instantMessageReceived(new InstantMessage(me, "ann@example.com", null, false, 1000, "hi"));
		user.instantMessageReceived(new InstantMessage(me, "ann@example.com", null, false, 2000, "there?"));
		// The account is made available before the outgoing "yes" is generated.
		me.updateStatus(Mode.MODE_AVAILABLE, null);
		assertTrue(chat.generateMessage("yes"));
		user.instantMessageReceived(new InstantMessage(me, "ann@example.com", null, false, 3000, "good"));
		drain();

		ChatDataSource.loadChats();
		Chat loaded = user.getChatFromKey(chat.getChatKey());
		assertNotSame(chat, loaded);
		List<String> texts = new ArrayList<String>();
		for (InstantMessage msg : loaded.getMessages()) {
			texts.add(msg.getText().toString());
		}
		// Received and sent messages come back in the order they arrived.
		assertEquals(Arrays.asList("hi", "there?", "yes", "good"), texts);
		// 3 unread: only the received messages count, not the sent "yes".
		assertEquals(3, loaded.getUnreadMessageCount());

		loaded.markChatRead();
		// Reloading shows that the read state was stored, not only set in memory.
		ChatDataSource.loadChats();
		assertEquals(0, user.getChatFromKey(chat.getChatKey()).getUnreadMessageCount());
	}

	@Test
	public void groupChatRoomNameAndMembersComeFromRoomEvents() throws Exception {
		User user = User.getInstance();
		UserAccount me = user.getOrCreateAccount("jabber", "me@example.com");
		String room = "party@conference.example.com";
		user.chatRoomEventReceived(ChatRoomEvent.createChatRoomEventJoined(me, room, 1000));
		user.chatRoomEventReceived(ChatRoomEvent.createChatRoomEventMembersAdded(me, room, Arrays.asList("ann", "bob"), 2000));
		user.chatRoomEventReceived(ChatRoomEvent.createChatRoomEventMembersLeft(me, room, Arrays.asList("ann"), 3000));

		GroupChat chat = (GroupChat) user.getChatFromRoomAndUserAccount(room, me);
		assertEquals("party", chat.getPeerAccount().getDisplay());
		assertTrue(chat.isInRoom());
		// ann was added and then left, so only bob remains.
		assertEquals(Arrays.asList("bob"), usernames(chat));

		ChatDataSource.loadChats();
		GroupChat loaded = (GroupChat) user.getChatFromKey(chat.getChatKey());
		assertNotSame(chat, loaded);
		assertEquals(room, loaded.getRoom());
		assertEquals(Arrays.asList("bob"), usernames(loaded));

		user.chatRoomEventReceived(ChatRoomEvent.createChatRoomEventEnded(me, room, 4000));
		// The ended event reaches the reloaded chat, so after loadChats that is the object User
		// updates.
		assertFalse(loaded.isInRoom());
		assertEquals(0, loaded.getParticipantCount());
	}

	private static List<String> usernames(GroupChat chat) {
		List<String> names = new ArrayList<String>();
		for (BuddyAccount buddy : chat.getChatParticipants()) {
			names.add(buddy.getUsername());
		}
		return names;
	}
}
