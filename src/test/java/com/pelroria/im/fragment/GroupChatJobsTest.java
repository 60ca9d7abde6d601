/*
 * Drives group chats through the home screen and its chat list, then checks both the model held in
 * User and the texts the chat screen draws. startLunch has alice start room "lunch" with bob
 * invited, and waits until her chat and bob's invitation both exist. invite and bobsLunch look
 * those up again on every call, so they return null once the invitation or bob's chat is gone.
 * choose opens the chat list tab, finds the chat's row, taps or long-presses it, and clicks an
 * item in the dialog fragment under the given tag. Every test signs accounts on first, except the
 * one that checks the signed-off error, and awaits asynchronous results before it asserts.
 */
package com.pelroria.im.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.DialogFragment;
import android.widget.ListView;

import com.pelroria.im.R;
import com.pelroria.im.lm.AppHost;
import com.pelroria.im.model.ChatRoomInvite;
import com.pelroria.im.model.GroupChat;
import com.pelroria.im.model.PelroriaChat;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Group chats from the home screen (chat list, chat screen, info) against the gateway stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GroupChatJobsTest extends HomeWithGateway {
	/** alice starts room "lunch" from the home screen, inviting bob; returns her room's chat */
	private GroupChat startLunch() throws Exception {
		// buddy(alice, bob) is bob as listed under alice's account, which makes him the one
		// invited.
		home.startChatRoom(alice, "lunch", "join us", Arrays.asList(buddy(alice, bob)));
		// Both conditions are needed because the room chat and bob's invitation arrive separately;
		// returning after only the first would leave invite() null for the caller.
		await(() -> user.getChatFromRoomAndUserAccount("lunch", alice) != null && invite() != null);
		return (GroupChat) user.getChatFromRoomAndUserAccount("lunch", alice);
	}

	private ChatRoomInvite invite() {
		// Matches on both the invited account and the room name, so other open invitations are
		// ignored; the first match wins, or null when none is open.
		for (ChatRoomInvite invite : user.getAllOpenInvitations()) {
			if (bob.equals(invite.getUserAccount()) && "lunch".equals(invite.getRoomName())) {
				return invite;
			}
		}
		return null;
	}

	private GroupChat bobsLunch() {
		return (GroupChat) user.getChatFromRoomAndUserAccount("lunch", bob);
	}

	/** the chat list's row of the chat, or -1 */
	private int row(PelroriaChat chat) {
		// android.R.id.list is the chat list tab's ListView. The row is found by equals on its
		// adapter items, so a chat that isn't listed yields -1.
		ListView list = (ListView) home.findViewById(android.R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (chat.equals(list.getAdapter().getItem(i))) {
				return i;
			}
		}
		return -1;
	}

	/** taps (or long-presses) the chat list's row of the chat, then picks the menu item */
	private void choose(PelroriaChat chat, boolean longPress, String tag, String item) throws Exception {
		home.showChatListTab();
		// The condition is trivially true; the call only lets the tab switch run, through the base
		// wait and the extra main-looper idle.
		await(() -> true);
		ListView list = (ListView) home.findViewById(android.R.id.list);
		int i = row(chat);
		if (longPress) {
			// The long-press listener is called directly with a null view and with position and id
			// both set to the row index.
			list.getOnItemLongClickListener().onItemLongClick(list, null, i, i);
		} else {
			list.performItemClick(null, i, i);
		}
		await(() -> true);
		// Searches the dialog's view tree for the view showing the item text and clicks it.
		click(((DialogFragment) home.getSupportFragmentManager().findFragmentByTag(tag)).getView(), item);
	}

	@Test
	public void startAGroupChatFromTheHomeScreen() throws Exception {
		signOn(alice, bob);
		GroupChat lunch = startLunch();
		assertTrue(lunch.isInRoom());
		assertEquals("join us", invite().getInvitationMessage());
		show(lunch);
		assertTrue(rows().toString(), rows().contains("You joined the chat"));
	}

	@Test
	public void aStartedRoomShowsInTheChatListAtOnce() throws Exception {
		signOn(alice);
		home.showChatListTab();
		await(() -> true);
		// The room is started while the list tab is already showing, so the row must appear
		// without the tab being opened again.
		home.startChatRoom(alice, "lunch", "join us", Arrays.asList(buddy(alice, bob)));
		await(() -> user.getChatFromRoomAndUserAccount("lunch", alice) != null);
		assertTrue(row(user.getChatFromRoomAndUserAccount("lunch", alice)) >= 0);
	}

	@Test
	public void startingAGroupChatSignedOffShowsAnError() throws Exception {
		home.startChatRoom(alice, "lunch", "join us", Arrays.asList(buddy(alice, bob)));
		// No account is signed on here, and the message is read straight after the call with no
		// wait, so the error banner must already be showing.
		assertEquals("Sorry, there was an issue sending invitations to this group chat.", shownMessage());
	}

	@Test
	public void acceptingAnInvitationJoinsTheRoomAndTheOthersSeeIt() throws Exception {
		signOn(alice, bob);
		GroupChat lunch = startLunch();
		// A plain tap on the invitation's row opens the dialog tagged "invitation".
		choose(invite(), false, "invitation", "Accept invitation");
		// Each side counts one participant, the other person, so a count of 1 on both sides means
		// both are in the room.
		await(() -> bobsLunch() != null && bobsLunch().isInRoom() && bobsLunch().getParticipantCount() == 1 && lunch.getParticipantCount() == 1);
		// Bob's only participant is alice, as she appears in bob's buddy list.
		assertEquals(Arrays.asList(buddy(bob, alice)), bobsLunch().getChatParticipants());
		assertTrue(invite() == null);
		show(lunch);
		assertTrue(rows().toString(), rows().contains(buddy(alice, bob).getDisplay() + " joined the chat"));
	}

	@Test
	public void decliningAnInvitationRemovesIt() throws Exception {
		signOn(alice, bob);
		startLunch();
		choose(invite(), false, "invitation", "Decline invitation");
		assertTrue(invite() == null);
		assertTrue(bobsLunch() == null);
	}

	@Test
	public void leavingARoomEndsItThereAndTheOthersSeeItAndRejoiningPutsItBack() throws Exception {
		signOn(alice, bob);
		GroupChat lunch = startLunch();
		// Accepts on the model directly, skipping the dialog; accept must report true.
		assertTrue(invite().accept());
		await(() -> bobsLunch() != null && bobsLunch().getParticipantCount() == 1);
		show(bobsLunch());
		// A long-press on alice's chat opens the "chat_list" menu, where "Leave chat" is picked.
		choose(lunch, true, "chat_list", "Leave chat");
		// Bob's count falls from 1 to 0 once alice has left.
		await(() -> !lunch.isInRoom() && bobsLunch().getParticipantCount() == 0);
		show(bobsLunch());
		assertTrue(rows().toString(), rows().contains(buddy(bob, alice).getDisplay() + " left the chat"));
		show(lunch);
		assertTrue(rows().toString(), rows().contains("Chat ended"));
		// After leaving, the same long-press menu offers "Rejoin chat".
		choose(lunch, true, "chat_list", "Rejoin chat");
		await(() -> lunch.isInRoom() && bobsLunch().getParticipantCount() == 1);
		show(lunch);
		assertTrue(rows().toString(), rows().contains("You joined the chat"));
	}

	@Test
	public void groupChatInfoShowsTheRoomAndItsMembers() throws Exception {
		signOn(alice, bob);
		GroupChat lunch = startLunch();
		assertTrue(invite().accept());
		await(() -> lunch.getParticipantCount() == 1);
		choose(lunch, true, "chat_list", "Chat info");
		await(() -> home.findViewById(R.id.participants_layout) != null);
		assertTrue(home.getSupportFragmentManager().findFragmentByTag("f_chatlist").isDetached()); // the info in the list's place
		// The info screen must show the room name, bob's display from alice's list, and alice's
		// own display.
		assertTrue(AppHost.visibleTexts(home).toString(), AppHost.visibleTexts(home).containsAll(Arrays.asList("lunch",
				buddy(alice, bob).getDisplay(), alice.getDisplay())));
	}
}
