/*
 * Tests a signed-on account against the real Server singleton and the local Gateway. signOn starts
 * the gateway, stores the terms agreement, builds HomeActivity, and waits for the app start to
 * finish before it creates alice and logs her in. The tests that follow need alice online and the
 * server connected. tearDown stops the server and then the gateway. idleUntil polls a condition
 * while running the main looper, and it fails the test if the condition never comes true.
 */
package com.pelroria.im.fragment;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.pelroria.im.PelroriaIM;
import com.pelroria.im.R;
import com.pelroria.im.controller.HomeActivity;
import com.pelroria.im.gateway.Gateway;
import com.pelroria.im.model.GroupChat;
import com.pelroria.im.model.MSNPointOfPresence;
import com.pelroria.im.model.Mode;
import com.pelroria.im.model.User;
import com.pelroria.im.model.UserAccount;
import com.pelroria.im.network.HttpConnection;
import com.pelroria.im.network.server.Server;
import com.pelroria.im.storage.PropertiesDataSource;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs of a signed-on account against the gateway stand-in: joining a room, logging out other MSN locations. */
@RunWith(RobolectricTestRunner.class)
public class SignedOnAccountTest {
	private UserAccount alice;
	private HomeActivity home;

	private static void idleUntil(BooleanSupplier done) throws InterruptedException {
		// Up to 500 rounds with a 20 ms sleep each, about ten seconds plus the time spent idling.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(done.getAsBoolean());
	}

	@Before
	public void signOn() throws Exception {
		Gateway.start();
		// Stored before HomeActivity is built, so the agreement is already recorded when the
		// activity starts.
		PropertiesDataSource.saveProperty(PropertiesDataSource.KEY_TERMS_AGREE, "1");
		home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		idleUntil(() -> !PelroriaIM.getInstance().isStarting());   // the start loads the stored accounts into User
		alice = User.getInstance().getOrCreateAccount("msn:alice@example.com");
		alice.setPassword("secret");
		// Logs in alice in available mode through the server singleton.
		Server.getInstance().loginAccounts(Arrays.asList(alice), Mode.MODE_AVAILABLE, null);
		// Waits for both alice online and the server connected, since the tests use both.
		idleUntil(() -> alice.isOnline() && Server.getInstance().isConnected());
	}

	@After
	public void tearDown() {
		// The server session is stopped before the gateway it talks to.
		Server.getInstance().stopServer(null);
		Gateway.stop();
	}

	@Test
	public void joiningARoomUsesTheServerTyped() throws Exception {
		ChatListFragment chats = (ChatListFragment) home.getSupportFragmentManager().findFragmentByTag("f_chatlist");
		chats.onActivityResult(115, Activity.RESULT_OK, new Intent().putExtra("acct_key", alice.getKey())
				.putExtra("room_name", "lounge").putExtra("server", "conf.example").putExtra("password", "pw"));
		idleUntil(() -> User.getInstance().getChatFromRoomAndUserAccount("lounge@conf.example", alice) != null);
		assertTrue(((GroupChat) User.getInstance().getChatFromRoomAndUserAccount("lounge@conf.example", alice)).isInRoom());
	}

	@Test
	public void logOutOtherLocationsLinkSignsOffEveryOtherLocation() throws Exception {
		for (String device : new String[] {"Home PC", "Laptop"}) {   // alice also signs on at two other locations
			Map<String, String> params = new HashMap<String, String>();
			params.put("accounts", "1");
			params.put("service0", "msn");
			params.put("user0", "alice@example.com");
			params.put("password0", "secret");
			params.put("device", device);
			// Each extra sign-on sends one account as index 0 with its own device name, so the
			// gateway sees two more locations for alice.
			assertTrue(HttpConnection.httpCall(Server.getInstance().getServerUrl(), "signon", params, null, false));
		}
		// Three locations in all: this session plus the two sign-ons above.
		idleUntil(() -> MSNPointOfPresence.parse(alice.getMSNPoP()).size() == 3);
		home.editAccount(alice);
		// Three children: one link for each of the two other locations, then the log-out link.
		idleUntil(() -> home.findViewById(R.id.pop) != null && ((ViewGroup) home.findViewById(R.id.pop)).getChildCount() == 3);

		ViewGroup pops = (ViewGroup) home.findViewById(R.id.pop);
		pops.getChildAt(2).performClick();   // "log out other locations", after the two locations' own links
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// Confirms the log-out in the dialog that the link opens.
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Only this session's location is left.
		idleUntil(() -> MSNPointOfPresence.parse(alice.getMSNPoP()).size() == 1);
		// Once no other location is left, the locations view is hidden.
		idleUntil(() -> home.findViewById(R.id.pop).getVisibility() == View.GONE);
		// Logging out the other locations keeps alice's own session online.
		assertTrue(alice.isOnline());
	}
}
