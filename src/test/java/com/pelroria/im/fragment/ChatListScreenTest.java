/*
 * Builds HomeActivity, adds an available account with one chat and one open room invitation
 * through the User singleton, and opens the chat list tab. Both the invitation and the chat show
 * up as PelroriaChat items. Their rendered rows are read in adapter order, and each name must be
 * laid out to the right of the avatar. The invitation's sender is expected before the existing
 * chat. With no account signed on, the button bar should show only its delete label.
 */
package com.pelroria.im.fragment;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.pelroria.im.controller.HomeActivity;
import com.pelroria.im.lm.AppHost;
import com.pelroria.im.R;
import com.pelroria.im.model.ChatRoomInvite;
import com.pelroria.im.model.PelroriaChat;
import com.pelroria.im.model.Mode;
import com.pelroria.im.model.User;
import com.pelroria.im.model.UserAccount;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChatListScreenTest {
	@Test
	public void chatListShowsAChatAndAnInvitation() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		UserAccount me = User.getInstance().getOrCreateAccount("msn", "me@example.com");
		me.updateStatus(Mode.MODE_AVAILABLE, null);
		// Reuses BuddyListScreenTest.buddy for an online buddy in Friends, then creates its chat.
		User.getInstance().getChatFromBuddyAccountAndCreateIfNotExists(BuddyListScreenTest.buddy(me, "ann@example.com", "Friends"));
		// Replaces the open invitations with this single invite, whose sender is the name expected
		// first.
		User.getInstance().setAllOpenInvitations(Arrays.asList(new ChatRoomInvite(me, "bob@example.com", "room1", "join us", "t1")));
		home.showChatListTab();
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		ListView list = (ListView) home.findViewById(android.R.id.list);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) instanceof PelroriaChat) {
				// getChildAt takes an index among laid-out rows, so the adapter position is
				// shifted by the first visible one; a row scrolled out of view would be null here.
				View row = list.getChildAt(i - list.getFirstVisiblePosition());
				TextView name = (TextView) row.findViewById(R.id.name);
				names.add(name.getText().toString());
				assertTrue(name.getWidth() > 0 && name.getLeft() >= row.findViewById(R.id.avatar).getRight()); // drawn beside the avatar
			}
		}
		assertEquals(Arrays.asList("bob@example.com", "ann@example.com"), names);
		// signed off: the bar shows only the delete button, with its word; the hidden buttons' words go with them
		assertEquals(Arrays.asList("Delete all chats"), AppHost.visibleTexts(home.findViewById(R.id.button_bar)));
	}
}
