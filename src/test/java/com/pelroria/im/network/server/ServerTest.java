package com.pelroria.im.network.server;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import com.pelroria.im.gateway.Gateway;
import com.pelroria.im.events.AccountsDisconnectedOnErrorEvent;
import com.pelroria.im.model.BuddyAccount;
import com.pelroria.im.model.InstantMessage;
import com.pelroria.im.model.Mode;
import com.pelroria.im.model.User;
import com.pelroria.im.model.UserAccount;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class ServerTest {
	static final String ALICE = "msn:alice@example.com", BOB = "msn:bob@example.com", PASSWORD = "secret";

	private final List<Object[]> events = new CopyOnWriteArrayList<Object[]>();
	private Server server;

	@Before
	public void setUp() throws Exception {
		Gateway.start();
		server = Server.getInstance();
		final EventProcessor.Listener app = EventProcessor.listener;
		EventProcessor.registerListener((EventProcessor.Listener) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] {EventProcessor.Listener.class}, (proxy, method, args) -> {
					events.add(new Object[] {method.getName(), args[0]});
					return app == null ? null : method.invoke(app, args);
				}));
	}

	@After
	public void tearDown() {
		server.stopServer(null);
		Gateway.stop();
	}

	private UserAccount account(String key, String password) {
		UserAccount account = User.getInstance().getOrCreateAccount(key);
		account.setPassword(password);
		return account;
	}

	/** pumps the main looper until the listener got the named call; returns its argument */
	private Object await(String listenerMethod) throws InterruptedException {
		for (int i = 0; i < 750; i++) {
			shadowOf(getMainLooper()).idle();
			for (Object[] event : events) {
				if (event[0].equals(listenerMethod)) {
					events.clear();
					return event[1];
				}
			}
			Thread.sleep(20);
		}
		fail("listener never got " + listenerMethod + ", got " + events.size() + " other events");
		return null;
	}

	private void signOn(UserAccount... accounts) throws Exception {
		assertTrue(server.loginAccounts(Arrays.asList(accounts), Mode.MODE_AVAILABLE, null));
		await("accountStatusChangesReceived"); // <s> stanzas arrive only through listen
	}

	@Test
	public void signOnOpensSessionAndListens() throws Exception {
		signOn(account(ALICE, PASSWORD));
		assertTrue(server.hasSession());
		assertTrue(server.isConnected());
		assertTrue(server.isLoggedIn());
	}

	@Test
	public void wrongPasswordIsThatAccountsLoginError() throws Exception {
		UserAccount bob = account(BOB, "wrong");
		assertTrue(server.loginAccounts(Arrays.asList(bob), Mode.MODE_AVAILABLE, null));
		AccountsDisconnectedOnErrorEvent error = (AccountsDisconnectedOnErrorEvent) await("accountsDisconnected");
		assertEquals(Arrays.asList(bob), error.getAccts());
		assertEquals("login.error", error.getException().getMsgType());
		assertTrue(error.wasOnLogin());
		assertFalse(server.hasSession());
	}

	@Test
	public void sentMessageReachesOtherAccount() throws Exception {
		UserAccount alice = account(ALICE, PASSWORD), bob = account(BOB, PASSWORD);
		signOn(alice, bob);
		BuddyAccount toBob = User.getInstance().getBuddyAccountByHandleAndUserAccount(bob.getUsername(), alice, true);
		assertTrue(User.getInstance().getChatFromBuddyAccountAndCreateIfNotExists(toBob).generateMessage("hello bob"));
		InstantMessage received = (InstantMessage) await("instantMessageReceived");
		assertEquals(bob, received.getUserAccount());
		assertEquals("hello bob", received.getText().toString());
	}

	@Test
	public void loggingOffEndsSession() throws Exception {
		UserAccount alice = account(ALICE, PASSWORD);
		signOn(alice);
		server.logoutAccount(alice);
		assertEquals(alice, await("accountDisconnected"));
		assertFalse(server.hasSession());
		assertFalse(server.isLoggedIn());
	}
}
