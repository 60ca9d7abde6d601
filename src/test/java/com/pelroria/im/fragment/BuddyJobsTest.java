/*
 * Works each buddy job through the home screen's own views, with four fresh accounts whose gateway
 * buddy lists name one another. setUp creates alice, bob, carol and dave and builds one
 * HomeActivity per test. Each test signs on only the accounts it needs and reaches buddies by
 * handle through buddyOf. Clicks are followed by idle, and state the server changes is awaited
 * with TestApp.await, here limited to 500 tries of a 20 ms sleep each.
 */
package com.pelroria.im.fragment;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelroria.im.R;
import com.pelroria.im.TestApp;
import com.pelroria.im.controller.HomeActivity;
import com.pelroria.im.model.BuddyAccount;
import com.pelroria.im.model.GroupDataSource;
import com.pelroria.im.model.UserAccount;
import com.pelroria.im.network.server.Server;
import com.pelroria.im.preference.Preferences;
import com.pelroria.im.storage.BuddyDataSource;
import com.pelroria.im.storage.BuddyIconDataSource;
import com.pelroria.im.util.ResourceUtils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The buddy jobs (add, remove, move/rename, block, info, icons, pounce, list filter) through their screens, against the gateway stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BuddyJobsTest extends TestApp {
	private UserAccount alice, bob, carol, dave;
	/**
	 * Kept so tests can pause and resume the same activity that home refers to.
	 */
	private ActivityController<HomeActivity> controller;
	private HomeActivity home;

	public BuddyJobsTest() {
		// 500 tries instead of TestApp's default of 750.
		super(500);
	}

	@Before
	public void setUp() throws Exception {
		alice = account("msn:alice@example.com");
		bob = account("msn:bob@example.com");
		carol = account("msn:carol@example.com");
		dave = account("msn:dave@example.com");
		controller = Robolectric.buildActivity(HomeActivity.class).setup();
		home = controller.get();
	}

	/** signs the account on and waits for the named buddy from its list */
	private BuddyAccount buddyOf(UserAccount account, String username) throws Exception {
		signOn(account);
		// The buddy arrives with the list some time after sign-on, so it is awaited before being
		// read.
		await(() -> user.getBuddyAccountByHandleAndUserAccount(username, account) != null);
		return user.getBuddyAccountByHandleAndUserAccount(username, account);
	}

	private void idle() throws InterruptedException {
		// Ten turns with sleeps give background threads time to post their results; the final
		// simulated second runs delayed posts.
		for (int i = 0; i < 10; i++) {
			shadowOf(getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private void save() throws InterruptedException {
		// showStandardTitleBar returns the title bar whose right_button saves the open form.
		home.showStandardTitleBar().findViewById(R.id.right_button).performClick();
		idle();
	}

	/** the shown button-bar button with this tip */
	private void tap(int tip) throws InterruptedException {
		ArrayList<View> found = new ArrayList<View>();
		// Buttons are matched by their tip as content description and the first match is clicked;
		// with no match, get(0) throws IndexOutOfBoundsException.
		home.getWindow().getDecorView().findViewsWithText(found, home.getString(tip), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		found.get(0).performClick();
		idle();
	}

	private void showInfo(BuddyAccount buddy) throws InterruptedException {
		home.showBuddyInfo(buddy);
		idle();
	}

	@Test
	public void addedBuddyJoinsTheListInItsGroupAndTheAddedSideGetsTheRequest() throws Exception {
		signOn(bob, dave);
		home.showAddBuddy(bob.getKey());
		idle();
		((EditText) home.findViewById(R.id.username)).setText("dave@example.com");
		((EditText) home.findViewById(R.id.nickname)).setText("Davey");
		Spinner group = (Spinner) home.findViewById(R.id.group);
		// If "Friends" is not among the spinner items, the default group stays selected and the
		// group assertion fails.
		for (int i = 0; i < group.getCount(); i++) {
			if ("Friends".equals(group.getItemAtPosition(i))) {
				group.setSelection(i);
			}
		}
		save();
		await(() -> user.getBuddyAccountByHandleAndUserAccount("dave@example.com", bob) != null);
		BuddyAccount dav = user.getBuddyAccountByHandleAndUserAccount("dave@example.com", bob);
		assertEquals("Davey", dav.getNickname());
		assertTrue(user.getGroupByName("Friends").getAllBuddies().contains(dav));
		// dave's side must gain bob as a buddy, which shows the request reached the added account.
		await(() -> user.getBuddyAccountByHandleAndUserAccount("bob@example.com", dave) != null);
	}

	@Test
	public void addWithoutUsernameShowsAnErrorAndSendsNothing() throws Exception {
		signOn(alice);
		// alice's list holds three buddies once loaded; the count is checked again after the empty
		// save to show nothing was added.
		await(() -> user.getAllBuddiesForAccount(alice).size() == 3);
		home.showAddBuddy(alice.getKey());
		idle();
		save();
		ArrayList<View> error = new ArrayList<View>();
		home.getWindow().getDecorView().findViewsWithText(error, "Please enter the buddy's username", View.FIND_VIEWS_WITH_TEXT);
		// Exactly one view must show the missing-username error.
		assertEquals(1, error.size());
		assertEquals(3, user.getAllBuddiesForAccount(alice).size());
	}

	@Test
	public void removedBuddyLeavesTheListAndItsChatIsDeleted() throws Exception {
		BuddyAccount alic = buddyOf(bob, "alice@example.com");
		// A chat exists before the removal so that its deletion can be checked.
		user.getChatFromBuddyAccountAndCreateIfNotExists(alic);
		showInfo(alic);
		tap(R.string.tip_buddy_remove);
		// The remove button opens an AlertDialog, confirmed through its positive button.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await(() -> user.getBuddyAccountByHandleAndUserAccount("alice@example.com", bob) == null);
		assertFalse(user.hasChat(alic));
		// Reloading from the store shows the removal reached storage and not just memory.
		BuddyDataSource.loadBuddies(); // as at the next start
		assertNull(user.getBuddyAccountByHandleAndUserAccount("alice@example.com", bob));
	}

	@Test
	public void buddyMovedToANewGroupAndRenamed() throws Exception {
		BuddyAccount alic = buddyOf(carol, "alice@example.com");
		showInfo(alic);
		Spinner group = (Spinner) home.findViewById(R.id.group);
		group.setSelection(group.getCount() - 1); // "- Add Group -", then back
		idle();
		((DialogFragment) home.getSupportFragmentManager().findFragmentByTag("new_group")).getView().findViewById(R.id.left_button).performClick();
		idle();
		assertEquals("Work", group.getSelectedItem());
		group.setSelection(group.getCount() - 1);
		idle();
		DialogFragment dialog = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("new_group");
		((EditText) dialog.getView().findViewById(R.id.group_text)).setText("Lunch");
		// The second time, the name Lunch is entered and confirmed, which selects the new group
		// for the save.
		dialog.getView().findViewById(R.id.right_button).performClick();
		idle();
		((EditText) home.findViewById(R.id.nickname)).setText("Ally");
		save();
		// The move must both add alice to Lunch and drop her from Work.
		await(() -> user.getGroupByName("Lunch").getAllBuddies().contains(alic) && !user.getGroupByName("Work").getAllBuddies().contains(alic));
		Server.getInstance().stopServer(null);
		await(() -> !carol.isOnline());
		carol = account("msn:carol@example.com"); // the gateway kept the change: a fresh sign-on lists it so
		BuddyAccount again = buddyOf(carol, "alice@example.com");
		// The group and nickname read back from the fresh list must be the ones saved.
		assertEquals(Arrays.asList("Lunch", "Ally"), Arrays.asList(again.getGroup(), again.getNickname()));
	}

	@Test
	public void blockedBuddyComesBackBlocked() throws Exception {
		BuddyAccount caro = buddyOf(dave, "carol@example.com");
		showInfo(caro);
		assertEquals(View.GONE, home.findViewById(R.id.status_label).getVisibility()); // offline: no status
		tap(R.string.tip_buddy_block);
		await(caro::isBlocked);
		// After blocking, a view tagged with the unblock tip must exist; its long click shows that
		// tip as a toast.
		home.getWindow().getDecorView().findViewWithTag(home.getString(R.string.tip_buddy_unblock)).performLongClick();
		assertEquals(home.getString(R.string.tip_buddy_unblock), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void longPressInTheListShowsTheBuddyInfo() throws Exception {
		BuddyAccount bo = buddyOf(alice, "bob@example.com");
		home.showBuddyListTab();
		idle();
		ListView list = (ListView) home.findViewById(android.R.id.list);
		int row = 0;
		// Finds bob's row index by identity in the adapter; the loop assumes bob is listed.
		while (list.getAdapter().getItem(row) != bo) {
			row++;
		}
		// The long-click listener is called directly with a null view, using the row as both
		// position and id.
		list.getOnItemLongClickListener().onItemLongClick(list, null, row, row);
		idle();
		// The info screen must show bob's nickname, group and the account he belongs to.
		assertEquals("Bob", ((EditText) home.findViewById(R.id.nickname)).getText().toString());
		assertEquals("Friends", ((Spinner) home.findViewById(R.id.group)).getSelectedItem());
		assertEquals(alice.getUsernameForDisplay(), ((TextView) home.findViewById(R.id.buddy_for)).getText().toString());
	}

	@Test
	public void ownIconSetOnEditAccountReachesTheAccountAndItsBuddies() throws Exception {
		signOn(alice, bob);
		await(() -> user.getBuddyAccountByHandleAndUserAccount("alice@example.com", bob) != null);
		home.showBuddyListTab(); // bob's row for Alice drawn without an icon
		idle();
		home.showAccountListTab();
		home.editAccount(alice);
		idle();
		home.findViewById(R.id.avatar).performClick();
		AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
		choose.getListView().performItemClick(null, 0, 0); // album
		idle();
		// The pick is answered with a 128 by 128 bitmap in the "data" extra of an OK result.
		Intent pick = shadowOf(home).getNextStartedActivityForResult().intent;
		Intent result = new Intent().putExtra("data", Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888));
		shadowOf(home).receiveResult(pick, Activity.RESULT_OK, result);
		BuddyAccount aliceAtBob = user.getBuddyAccountByHandleAndUserAccount("alice@example.com", bob);
		// The icon must reach bob's entry for alice and the icon store for alice's own account.
		await(() -> aliceAtBob.iconForDisplay() != null && BuddyIconDataSource.getIconData(alice) != null);
		BuddyAccount aliceAtCarol = buddyOf(carol, "alice@example.com"); // signing on later: the icon comes with the list
		await(() -> aliceAtCarol.iconForDisplay() != null);
	}

	private BuddyAccount pounceOnDaveAtCarol() throws Exception {
		BuddyAccount dav = buddyOf(carol, "dave@example.com");
		showInfo(dav);
		tap(R.string.tip_buddy_pounce);
		// The stored pounce keys must equal this one buddy's key.
		assertEquals(dav.getKey(), BuddyDataSource.getPounceKeys());
		return dav;
	}

	@Test
	public void pouncedBuddyComingOnlineIsAnnounced() throws Exception {
		BuddyAccount dav = pounceOnDaveAtCarol();
		signOn(dave);
		// The expected toast is the buddy_came_online format filled in with the buddy's display
		// name.
		String text = String.format(ResourceUtils.getString(R.string.buddy_came_online), dav.getDisplay());
		await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void pounceWhileInTheBackgroundPostsANotificationThatOpensTheChat() throws Exception {
		BuddyAccount dav = pounceOnDaveAtCarol();
		// Paused, the activity is no longer in front, so the pounce must be announced by a
		// notification.
		controller.pause();
		signOn(dave);
		NotificationManager manager = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
		// Passes once some notification's content intent carries, in "home_show_chat", the key of
		// dave's chat; the chat must exist by then.
		await(() -> {
			for (Notification n : shadowOf(manager).getAllNotifications()) {
				Intent open = shadowOf(n.contentIntent).getSavedIntent();
				if (user.hasChat(dav) && user.getChatForBuddyAccount(dav).getChatKey().equals(open.getStringExtra("home_show_chat"))) {
					return true;
				}
			}
			return false;
		});
	}

	@Test
	public void buddyListHidesOfflineBuddiesAndShowsOnlyTheChosenGroup() throws Exception {
		// Turns groups on; commit writes the preference synchronously.
		Preferences.getSharedPreferences().edit().putBoolean(ResourceUtils.getString(R.string.prefs_buddylistUseGroups_key), true).commit();
		signOn(alice, bob, carol);
		// Both groups need an online buddy, or hiding offline buddies would drop them from the
		// list.
		await(() -> user.getGroupByName("Friends").getOnlineBuddyCount() > 0 && user.getGroupByName("Work").getOnlineBuddyCount() > 0);
		home.showBuddyListTab();
		idle();
		// With groups on and offline buddies shown, an offline group row appears.
		assertTrue(groupRows().contains(ResourceUtils.getString(R.string.offline)));
		Preferences.getSharedPreferences().edit().putBoolean(ResourceUtils.getString(R.string.prefs_hideOfflineBuddies_key), true).commit();
		// Pause and resume make the list read the changed preference.
		controller.pause().resume();
		idle();
		assertEquals(Arrays.asList("Friends", "Work"), groupRows());

		tap(R.string.buddy_groups);
		DialogFragment dialog = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("buddy_groups");
		// The group dialog's touchable views tagged with a GroupDataSource are its checks;
		// clicking Work's one leaves Work as the only group chosen.
		for (View check : dialog.getView().getTouchables()) {
			if (check.getTag() instanceof GroupDataSource && "Work".equals(((GroupDataSource) check.getTag()).getName())) {
				check.performClick();
			}
		}
		dialog.getView().findViewById(R.id.right_button).performClick();
		idle();
		// Only the chosen group stays listed.
		assertEquals(Arrays.asList("Work"), groupRows());

		ListView list = (ListView) home.findViewById(android.R.id.list);
		// A filter text turns the list into a single search-results group; clearing it brings back
		// Work alone, since the group choice still holds.
		list.setFilterText("ca");
		await(() -> groupRows().equals(Arrays.asList(ResourceUtils.getString(R.string.search_results))));
		list.clearTextFilter(); // the text deleted
		await(() -> groupRows().equals(Arrays.asList("Work")));
	}

	private List<String> groupRows() {
		// Collects the names of the group rows in adapter order, skipping buddy rows.
		ListAdapter adapter = ((ListView) home.findViewById(android.R.id.list)).getAdapter();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) instanceof GroupDataSource) {
				rows.add(((GroupDataSource) adapter.getItem(i)).getName());
			}
		}
		return rows;
	}
}
