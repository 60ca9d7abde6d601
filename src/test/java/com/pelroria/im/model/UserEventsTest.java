/*
 * Checks that server events reach the model in User. A message sent from bob's account must land
 * in alice's chat and be stored, a buddy signing on must join the group's online list, and a room
 * invitation must appear among the open invitations.
 */
package com.pelroria.im.model;

import static org.junit.Assert.assertEquals;

import com.pelroria.im.TestApp;
import com.pelroria.im.network.server.Server;
import com.pelroria.im.storage.MessageDataSource;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Server events reaching the user through User (the app's EventProcessor.Listener), against the gateway stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UserEventsTest extends TestApp {
	private UserAccount alice, bob;

	@Before
	public void setUp() throws Exception {
		alice = account("msn:alice@example.com");
		bob = account("msn:bob@example.com");
	}

	@Test
	public void messageToSignedOnAccountAppearsInItsChatAndIsStored() throws Exception {
		signOn(alice, bob);
		user.getChatFromBuddyAccountAndCreateIfNotExists(user.getBuddyAccountByHandleAndUserAccount("alice@example.com", bob, true))
				.generateMessage("lunch at noon?");
		final BuddyAccount fromBob = user.getBuddyAccountByHandleAndUserAccount("bob@example.com", alice, true);
		// The message must arrive as unread and as the last message from the buddy before its
		// storage is checked.
		await(() -> user.getChatForBuddyAccount(fromBob) != null && user.getChatForBuddyAccount(fromBob).getUnreadMessageCount() > 0
				&& "lunch at noon?".equals(user.getChatForBuddyAccount(fromBob).getLastMessageFromBuddy().getText().toString()));
		Chat chat = user.getChatForBuddyAccount(fromBob);
		// Loads the newest stored message for the chat, which must be the one received.
		assertEquals("lunch at noon?", MessageDataSource.loadMessages(chat, 0, 1).get(0).getText().toString());
	}

	@Test
	public void buddyGoingOnlineUpdatesTheBuddyList() throws Exception {
		signOn(alice);
		// "Friends" is the group the test expects bob to be listed in on alice's account.
		final Group friends = user.getGroupByName("Friends");
		// Waits until bob is listed and offline, so that the online check below depends on his
		// sign-on.
		await(() -> user.getBuddyAccountByHandleAndUserAccount("bob@example.com", alice) != null
				&& !user.getBuddyAccountByHandleAndUserAccount("bob@example.com", alice).isOnline());
		final BuddyAccount bobBuddy = user.getBuddyAccountByHandleAndUserAccount("bob@example.com", alice);
		signOn(bob);
		await(() -> friends.getOnlineBuddyAccounts().contains(bobBuddy));
	}

	@Test
	public void roomInviteShowsInTheChatList() throws Exception {
		signOn(alice, bob);
		// The null argument and empty callback mean only the invitation arriving at bob is
		// checked.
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
