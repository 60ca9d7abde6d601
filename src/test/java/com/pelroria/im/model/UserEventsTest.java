package com.pelroria.im.model;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.pelroria.im.PelroriaIM;
import com.pelroria.im.gateway.Gateway;
import com.pelroria.im.network.server.Server;
import com.pelroria.im.storage.MessageDataSource;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Server events reaching the user through User (the app's EventProcessor.Listener), against the gateway stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UserEventsTest {
	private final User user = User.getInstance();
	private UserAccount alice, bob;

	@Before
	public void setUp() throws Exception {
		final AtomicBoolean loaded = new AtomicBoolean();
		PelroriaIM.getInstance().runOnBackgroundThread(() -> loaded.set(true)); // after the app's start-up loading
		await(loaded::get);
		alice = account("msn:alice@example.com");
		bob = account("msn:bob@example.com");
		Gateway.start();
	}

	@After
	public void tearDown() throws Exception {
		Server.getInstance().stopServer(null);
		await(() -> !alice.isOnline() && !bob.isOnline());
		Gateway.stop();
	}

	private UserAccount account(String key) {
		if (user.hasAccount(key)) {
			user.removeAccount(user.getAccount(key)); // a fresh account: the app's singletons outlive each test's app
		}
		UserAccount account = user.getOrCreateAccount(key);
		account.setPassword("secret");
		return account;
	}

	/** idles the main looper while the app's threads work, until the condition holds */
	private static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 750 && !condition.getAsBoolean(); i++) {
			shadowOf(getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(condition.getAsBoolean());
	}

	private void signOn(UserAccount... accounts) throws Exception {
		assertTrue(Server.getInstance().loginAccounts(Arrays.asList(accounts), Mode.MODE_AVAILABLE, null));
		for (UserAccount account : accounts) {
			await(() -> account.isOnline() && Server.getInstance().isConnected());
		}
	}

	@Test
	public void messageToSignedOnAccountAppearsInItsChatAndIsStored() throws Exception {
		signOn(alice, bob);
		user.getChatFromBuddyAccountAndCreateIfNotExists(user.getBuddyAccountByHandleAndUserAccount("alice@example.com", bob, true))
				.generateMessage("lunch at noon?");
		final BuddyAccount fromBob = user.getBuddyAccountByHandleAndUserAccount("bob@example.com", alice, true);
		await(() -> user.getChatForBuddyAccount(fromBob) != null && user.getChatForBuddyAccount(fromBob).getUnreadMessageCount() > 0
				&& "lunch at noon?".equals(user.getChatForBuddyAccount(fromBob).getLastMessageFromBuddy().getText().toString()));
		Chat chat = user.getChatForBuddyAccount(fromBob);
		assertEquals("lunch at noon?", MessageDataSource.loadMessages(chat, 0, 1).get(0).getText().toString());
	}

	@Test
	public void buddyGoingOnlineUpdatesTheBuddyList() throws Exception {
		signOn(alice);
		final Group friends = user.getGroupByName("Friends");
		await(() -> user.getBuddyAccountByHandleAndUserAccount("bob@example.com", alice) != null
				&& !user.getBuddyAccountByHandleAndUserAccount("bob@example.com", alice).isOnline());
		final BuddyAccount bobBuddy = user.getBuddyAccountByHandleAndUserAccount("bob@example.com", alice);
		signOn(bob);
		await(() -> friends.getOnlineBuddyAccounts().contains(bobBuddy));
	}

	@Test
	public void roomInviteShowsInTheChatList() throws Exception {
		signOn(alice, bob);
		Server.getInstance().startChatRoom(alice, "lunch", null, "join us",
				Arrays.asList(user.getBuddyAccountByHandleAndUserAccount("bob@example.com", alice, true)), (success, data) -> { });
		await(() -> {
			for (ChatRoomInvite invite : user.getAllOpenInvitations()) {
				if (bob.equals(invite.getUserAccount()) && "lunch".equals(invite.getRoomName()) && "join us".equals(invite.getInvitationMessage())) {
					return true;
				}
			}
			return false;
		});
	}
}
