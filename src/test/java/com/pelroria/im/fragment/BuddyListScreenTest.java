/*
 * Drives HomeActivity under Robolectric with the buddy list grouped by group. It makes one account
 * available and stores two online buddies in different groups through the User singleton. It then
 * opens the buddy list tab and reads the adapter's rows as strings. A click on the first group
 * header should drop that group's buddy from the rows while leaving the header. The main looper is
 * idled for a second after each UI step so posted work has run before the list is read.
 */
package com.pelroria.im.fragment;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListAdapter;
import android.widget.ListView;

import com.pelroria.im.R;
import com.pelroria.im.controller.HomeActivity;
import com.pelroria.im.model.BuddyAccount;
import com.pelroria.im.model.Mode;
import com.pelroria.im.model.User;
import com.pelroria.im.model.UserAccount;
import com.pelroria.im.preference.Preferences;
import com.pelroria.im.util.ResourceUtils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BuddyListScreenTest {
	/**
	 * Builds an online buddy of the account in the given group and stores it in the User singleton
	 * under its own key. It returns whatever updateBuddyAccountForKey gives back.
	 * ChatListScreenTest reuses it, which is why it is static and package-visible.
	 */
	static BuddyAccount buddy(UserAccount account, String name, String group) {
		BuddyAccount b = new BuddyAccount(account, name);
		b.setGroup(group);
		b.setOnline(true);
		return User.getInstance().updateBuddyAccountForKey(b.getKey(), b);
	}

	@Test
	public void buddyListShowsTheAccountsBuddiesByGroupAndCollapsesAGroup() {
		// Grouping is switched on before the activity is built; commit() writes synchronously,
		// unlike apply(), so the value is stored before the list first reads it.
		Preferences.getSharedPreferences().edit().putBoolean(ResourceUtils.getString(R.string.prefs_buddylistUseGroups_key), true).commit();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// Lets the work the activity posted during setup run before any account is touched.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		UserAccount me = User.getInstance().getOrCreateAccount("msn", "me@example.com");
		// The status is set before any buddy is added, so the buddies join an account that is
		// already available.
		me.updateStatus(Mode.MODE_AVAILABLE, null);
		buddy(me, "bob@example.com", "Work");
		buddy(me, "ann@example.com", "Friends");
		home.showBuddyListTab();
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		ListView list = (ListView) home.findViewById(android.R.id.list);
		// Four rows, each group header followed by its buddy; Friends comes first although its
		// buddy was added second.
		assertEquals(Arrays.asList("Friends", "ann@example.com", "Work", "bob@example.com"), rows(list.getAdapter()));

		// Position 0 is the Friends header; no row view is needed to fire the list's item click,
		// so null is passed.
		list.performItemClick(null, 0, 0);
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		// Collapsing Friends removes ann's row but keeps its header, and the Work group stays
		// open.
		assertEquals(Arrays.asList("Friends", "Work", "bob@example.com"), rows(list.getAdapter()));
	}

	/**
	 * Turns adapter rows into comparable strings: buddies by username, every other item, such as a
	 * group header, by toString(). A null item would throw here.
	 */
	private static List<String> rows(ListAdapter adapter) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			rows.add(item instanceof BuddyAccount ? ((BuddyAccount) item).getUsername() : item.toString());
		}
		return rows;
	}
}
