/*
 * Checks that a search intent delivered to a running home screen filters the buddy list by name.
 * Three online buddies are put on one available account, and the query "bob" arrives through
 * onNewIntent. The list's BuddyAccount rows must then be exactly the two matching usernames, in
 * adapter order. Group rows and any other non-buddy items in the adapter are skipped when the rows
 * are read.
 */
package com.pelroria.im.controller;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.pelroria.im.model.BuddyAccount;
import com.pelroria.im.model.Mode;
import com.pelroria.im.model.User;
import com.pelroria.im.model.UserAccount;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HomeSearchTest {
	@Test
	public void searchQueryListsTheMatchingBuddies() {
		ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
		// One simulated second lets the activity finish its start-up posts before the account and
		// buddies are added.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		UserAccount me = User.getInstance().getOrCreateAccount("msn", "me@example.com");
		me.updateStatus(Mode.MODE_AVAILABLE, null);
		for (String name : new String[] {"bob@example.com", "ann@example.com", "bobby@example.com"}) {
			BuddyAccount b = new BuddyAccount(me, name);
			b.setOnline(true);
			// Each buddy is put into User under its own key, so the list can show it without any
			// server sign-on.
			User.getInstance().updateBuddyAccountForKey(b.getKey(), b);
		}

		// singleTop, as Android delivers a search to the activity in front: paused, onNewIntent, resumed
		controller.pause().newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "bob")).resume();
		// Another simulated second lets the search reach the list adapter.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		ListAdapter list = ((ListView) controller.get().findViewById(android.R.id.list)).getAdapter();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			if (list.getItem(i) instanceof BuddyAccount) {
				rows.add(((BuddyAccount) list.getItem(i)).getUsername());
			}
		}
		// ann is left out because her name lacks "bob", and bob must come before bobby.
		assertEquals(Arrays.asList("bob@example.com", "bobby@example.com"), rows);
	}
}
