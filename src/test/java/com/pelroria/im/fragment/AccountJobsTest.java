/*
 * Drives the accounts tab of the home screen through its jobs, with real sign-ons through TestApp.
 * Each test makes fresh accounts with account(), signs them on or not, and builds a HomeActivity.
 * It then clicks views found by their text or content description and uses await until the
 * account, the Server or the stores reflect the click. Every view helper reads from the home
 * field, so showAccounts or an explicit build must run before them. restart acts out a process
 * start: it stops the server, writes the account and a saved ConnectionState to the stores, then
 * runs the application's onCreate and startApp again.
 */
package com.pelroria.im.fragment;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pelroria.im.IMService;
import com.pelroria.im.PelroriaIM;
import com.pelroria.im.R;
import com.pelroria.im.TestApp;
import com.pelroria.im.controller.HomeActivity;
import com.pelroria.im.lm.AppHost;
import com.pelroria.im.model.MSNPointOfPresence;
import com.pelroria.im.model.Mode;
import com.pelroria.im.model.UserAccount;
import com.pelroria.im.network.InvocationBasedPacketHandler;
import com.pelroria.im.network.server.ConnectionState;
import com.pelroria.im.network.server.Server;
import com.pelroria.im.storage.AccountDataSource;
import com.pelroria.im.storage.StatusDataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The accounts tab's jobs (status picker, custom statuses, remove, shutdown, MSN locations) against the gateway stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest extends TestApp {
	/**
	 * Replaced on each showAccounts, so views found earlier belong to the previous screen.
	 */
	private HomeActivity home;

	/** signs the accounts on and opens the accounts tab */
	private void signOnAndShowAccounts(UserAccount... accounts) throws Exception {
		signOn(accounts);
		showAccounts();
	}

	/** opens the home screen on the accounts tab */
	private void showAccounts() {
		home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.showAccountListTab();
		shadowOf(getMainLooper()).idle();
	}

	/** the shown view whose text (or content description) is the given one */
	private View shown(String text, boolean contentDescription) {
		// findViewsWithText may return views that are not on screen, so the first one
		// AppHost.drawn accepts is taken. On failure, the error message lists the visible texts.
		ArrayList<View> found = new ArrayList<View>();
		home.getWindow().getDecorView().findViewsWithText(found, text,
				contentDescription ? View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION : View.FIND_VIEWS_WITH_TEXT);
		for (View v : found) {
			if (AppHost.drawn(v)) {
				return v;
			}
		}
		throw new AssertionError("not shown: " + text + " in " + AppHost.visibleTexts(home));
	}

	/** a row of the open status list, by its text */
	private View statusRow(String text) {
		// The match is the row's text view, so its parent is taken as the clickable row.
		return (View) shown(text, false).getParent();
	}

	/** signs a fresh account on and opens its status list on the accounts tab */
	private UserAccount openStatusList(String key) throws Exception {
		UserAccount account = account(key);
		signOnAndShowAccounts(account);
		// Rows of list_layout are tagged with their UserAccount, so findViewWithTag finds the
		// account's row; clicking its status_layout opens the status list.
		home.findViewById(R.id.list_layout).findViewWithTag(account).findViewById(R.id.status_layout).performClick();
		shadowOf(getMainLooper()).idle();
		return account;
	}

	/**
	 * Idles so the dialog is up, presses the positive button of AppHost.dialog(), then idles again
	 * so the confirmed job's posts run.
	 */
	private static void confirm() {
		shadowOf(getMainLooper()).idle();
		AppHost.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
	}

	@Test
	public void statusPickedFromTheAccountsStatusListReachesTheAccount() throws Exception {
		UserAccount alice = openStatusList("msn:alice@example.com");
		// Rows are matched by Mode.displayName, so the test follows whatever label the mode shows.
		statusRow(Mode.displayName(Mode.MODE_AWAY)).performClick();
		await(() -> alice.getMode() == Mode.MODE_AWAY);
	}

	@Test
	public void customStatusIsStoredAndApplied() throws Exception {
		UserAccount bob = openStatusList("msn:bob@example.com");
		// A long click on a status row opens the custom status dialog, looked up by the tag
		// "voice_note_dialog".
		statusRow(Mode.displayName(Mode.MODE_BUSY)).performLongClick();
		shadowOf(getMainLooper()).idle();
		View dialog = ((CustomStatusDialogFragment) home.getSupportFragmentManager().findFragmentByTag("voice_note_dialog")).getView();
		((EditText) dialog.findViewById(R.id.status_text)).setText("In a meeting");
		dialog.findViewById(R.id.right_button).performClick();

		await(() -> bob.getMode() == Mode.MODE_BUSY && "In a meeting".equals(bob.getStatusMessage()));
		// StatusDataSource keeps custom messages per mode number. A single stored entry for busy
		// shows the text was saved once.
		assertEquals(Arrays.asList("In a meeting"), StatusDataSource.getStatuses().get(Mode.MODE_BUSY.getMode()));
	}

	@Test
	public void accountsWithDifferentStatusMessagesShowTheirModeInTheOverallRow() throws Exception {
		UserAccount alice = account("msn:alice@example.com"), bob = account("msn:bob@example.com");
		signOn(alice, bob);
		// The statuses are set through Server directly, not the UI, so only the overall row's
		// rendering is under test. showAccounts runs after the wait, so the new activity is built
		// with both messages already in place.
		Server.getInstance().setStatusForAccounts(Arrays.asList(alice), Mode.MODE_AVAILABLE, "In a meeting");
		Server.getInstance().setStatusForAccounts(Arrays.asList(bob), Mode.MODE_AVAILABLE, "At lunch");
		await(() -> "In a meeting".equals(alice.getStatusMessage()) && "At lunch".equals(bob.getStatusMessage()));
		showAccounts();
		View overall = (View) home.findViewById(R.id.account_info).getParent();
		// With the two messages differing, the overall row must show the shared mode's display
		// name rather than either message.
		assertEquals(Mode.displayName(Mode.MODE_AVAILABLE), ((TextView) overall.findViewById(R.id.status_text)).getText().toString());
	}

	/** the process ends while the account is signed on (the gateway keeps the session) and starts again over the store */
	private UserAccount restart(UserAccount account, ConnectionState saved) throws Exception {
		Server.getInstance().stopServer(null);
		// The wait makes sure the old account has gone offline before the store is rewritten under
		// it.
		await(() -> !account.isOnline());
		// A new object with the same service and username is stored as available, so the start
		// reads it as signed on.
		UserAccount stored = new UserAccount(account.getService(), account.getUsername());
		stored.setPassword("secret");
		stored.updateStatus(Mode.MODE_AVAILABLE, null); // as accountConnected stored it
		AccountDataSource.saveAccount(stored);
		ConnectionState.saveConnectionState(saved);
		// onCreate reloads the application state, and startApp waits for its background loading
		// and starts the gateway again. The returned account is the one User holds after the
		// reload, not the one passed in.
		PelroriaIM.getInstance().onCreate();
		startApp();
		showAccounts();
		return user.getAccount(account.getKey());
	}

	/** picks a status from the account's status list on the accounts tab */
	private void pickStatus(UserAccount account, Mode mode) {
		// The account row is found by its UserAccount tag, which is why the reloaded account must
		// be passed here.
		View row = home.findViewById(R.id.list_layout).findViewWithTag(account);
		row.findViewById(R.id.status_layout).performClick();
		shadowOf(getMainLooper()).idle();
		statusRow(Mode.displayName(mode)).performClick();
	}

	@Test
	public void startWithTheAccountStoredSignedOnResumesTheSessionOrShowsItOffline() throws Exception {
		UserAccount alice = account("msn:alice@example.com");
		signOn(alice);
		ConnectionState session = Server.getInstance().getConnectionState();
		await(() -> session.getLastStanzaId() > 0); // the sign-on's events are in
		UserAccount resumed = restart(alice, session);
		// With a fresh heartbeat, the saved session is resumed and the server reports connected
		// without a new sign-on. Picking busy then shows the resumed session carries status
		// changes.
		await(() -> Server.getInstance().isConnected());
		pickStatus(resumed, Mode.MODE_BUSY);
		await(() -> resumed.getMode() == Mode.MODE_BUSY);

		session.setLastHearbeatTime(new Date(0)); // the saved session timed out
		// The second restart reuses the same session object with its expired heartbeat. The
		// account row must show the offline mode name, and picking available must sign it on anew.
		UserAccount offline = restart(resumed, session);
		await(() -> Mode.displayName(Mode.MODE_OFFLINE).equals(((TextView) home.findViewById(R.id.list_layout).findViewWithTag(offline)
				.findViewById(R.id.status_text)).getText().toString()));
		pickStatus(offline, Mode.MODE_AVAILABLE);
		await(() -> offline.isOnline() && Server.getInstance().isConnected());
	}

	@Test
	public void accountAddedOnTheAccountsTabSignsOnAtOnce() throws Exception {
		// account() drops any bob left over and lists him for stopApp's wait. He is then removed
		// from User so the form creates him again.
		user.removeAccount(account("msn:bob@example.com")); // the form adds it afresh
		showAccounts();
		// The add button is found by its content description, not by text.
		shown("Add an account", true).performClick();
		shadowOf(getMainLooper()).idle();
		assertFalse(AppHost.drawn(home.findViewById(R.id.host))); // the MSN form: no jabber rows
		((EditText) home.findViewById(R.id.username)).setText("bob@example.com");
		((EditText) home.findViewById(R.id.password)).setText("secret");
		home.findViewById(R.id.right_button).performClick();

		// The test relies on the form having put the account in User by the time the click
		// returns; only the sign-on is awaited.
		UserAccount bob = user.getAccount("msn:bob@example.com");
		await(() -> bob.isOnline());
	}

	@Test
	public void offlineMsnAccountSavedFromItsEditScreenKeepsToItsOwnFields() throws Exception {
		UserAccount carol = account("msn:carol@example.com");
		// No sign-on here: the account stays offline while its edit screen is saved unchanged.
		home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.editAccount(carol);
		shadowOf(getMainLooper()).idle();
		home.findViewById(R.id.right_button).performClick();
		shadowOf(getMainLooper()).idle();

		// Saving an MSN account must leave the jabber-only fields (privacy, resource and host)
		// unset.
		assertNull(carol.getExtendedProperty("privacy"));
		assertNull(carol.getResourceName());
		assertNull(carol.getHost());
	}

	@Test
	public void removingAnOnlineAccountLogsItOutThenRemovesIt() throws Exception {
		UserAccount carol = account("msn:carol@example.com");
		// Stored first, so the removal has a stored row to delete, which is checked below by
		// reading the store again.
		AccountDataSource.saveAccount(carol);
		signOnAndShowAccounts(carol);
		home.editAccount(carol);
		shadowOf(getMainLooper()).idle();
		shown("Remove this account", true).performClick();
		confirm();

		await(() -> !user.hasAccount(carol.getKey()) && !Server.getInstance().isLoggedIn());
		final AtomicBoolean stored = new AtomicBoolean(true);
		// The flag starts true, so the wait only passes once the background read has run and no
		// longer finds carol.
		PelroriaIM.getInstance().runOnBackgroundThread(() -> {
			AccountDataSource.loadAccounts(); // the stored accounts, read again
			stored.set(user.hasAccount(carol.getKey()));
		});
		await(() -> !stored.get());
		assertEquals("Account removed successfully.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void logoutAndShutdownSignsEveryAccountOffAndCloses() throws Exception {
		UserAccount alice = account("msn:alice@example.com"), dave = account("msn:dave@example.com");
		signOnAndShowAccounts(alice, dave);
		shown("Logout & shutdown PelroriaIM", true).performClick();
		confirm();

		// isFinishing shows the activity closed itself, and the wait also needs both accounts
		// offline.
		await(() -> !alice.isOnline() && !dave.isOnline() && home.isFinishing());
		assertFalse(Server.getInstance().hasSession());
		// The service stop is read from Robolectric's record of stopped services on the
		// application.
		Intent stopped = shadowOf(home.getApplication()).getNextStoppedService();
		assertEquals(IMService.class.getName(), stopped.getComponent().getClassName());
	}

	@Test
	public void otherMsnLocationIsListedAndLoggedOut() throws Exception {
		UserAccount dave = account("msn:dave@example.com");
		signOnAndShowAccounts(dave);
		Map<String, String> desktop = new HashMap<String, String>(); // the same account signs on from another device
		desktop.put("accounts", "1");
		desktop.put("service0", "msn");
		desktop.put("user0", "dave@example.com");
		desktop.put("password0", "secret");
		desktop.put("device", "Desktop");
		// A sessionless signon call uses indexed fields (an account count, then service0, user0
		// and password0) to sign dave on from a second device named Desktop.
		Server.getInstance().callSessionless("signon", desktop, new InvocationBasedPacketHandler("signon"));
		// dave's point-of-presence string must parse into two entries: this session and Desktop.
		await(() -> MSNPointOfPresence.parse(dave.getMSNPoP()).size() == 2);

		home.editAccount(dave);
		shadowOf(getMainLooper()).idle();
		// The other location is listed with a leading dash. Clicking it and confirming logs that
		// location out, so the count drops to one while dave stays online.
		shown("- Desktop", false).performClick();
		confirm();
		await(() -> MSNPointOfPresence.parse(dave.getMSNPoP()).size() == 1);
		assertTrue(dave.isOnline());
	}
}
