package com.pelroria.im.network.server;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import com.pelroria.im.InvalidLicenseKeyException;
import com.pelroria.im.events.AccountsDisconnectedOnErrorEvent;
import com.pelroria.im.gateway.Gateway;
import com.pelroria.im.model.BuddyAccount;
import com.pelroria.im.model.InstantMessage;
import com.pelroria.im.model.Mode;
import com.pelroria.im.model.User;
import com.pelroria.im.model.UserAccount;
import com.pelroria.im.network.Callback;
import com.pelroria.im.network.InvocationBasedPacketHandler;
import com.pelroria.im.network.JTExceptionInfo;
import com.pelroria.im.network.Packet;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's own Server against the gateway stand-in (accounts from stubs/gateway/accounts.txt). */
@RunWith(RobolectricTestRunner.class)
public class GatewayTest {
	private final List<Object[]> events = new CopyOnWriteArrayList<Object[]>();
	private Server server;
	private UserAccount alice, bob;

	@Before
	public void setUp() throws Exception {
		Gateway.start();
		server = Server.getInstance();
		final EventProcessor.Listener app = EventProcessor.listener;
		EventProcessor.registerListener((EventProcessor.Listener) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] {EventProcessor.Listener.class}, (proxy, method, args) -> {
					Object result = app == null ? null : method.invoke(app, args);
					events.add(new Object[] {method.getName(), args[0]});
					return result;
				}));
		alice = account("msn:alice@example.com", "secret");
		bob = account("msn:bob@example.com", "secret");
	}

	@After
	public void tearDown() {
		server.stopServer(null);
		Gateway.stop();
	}

	private static UserAccount account(String key, String password) {
		UserAccount account = User.getInstance().getOrCreateAccount(key);
		account.setPassword(password);
		return account;
	}

	/** pumps the main looper until the listener got the named call with an argument (or array element) that matches */
	private Object await(String listenerMethod, Predicate<Object> match) throws InterruptedException {
		for (int i = 0; i < 750; i++) {
			shadowOf(getMainLooper()).idle();
			for (Object[] event : events) {
				Object[] args = event[1] instanceof Object[] ? (Object[]) event[1] : new Object[] {event[1]};
				for (Object arg : args) {
					if (event[0].equals(listenerMethod) && match.test(arg)) {
						events.remove(event);
						return arg;
					}
				}
			}
			Thread.sleep(20);
		}
		fail("listener never got a matching " + listenerMethod);
		return null;
	}

	private void signOn(UserAccount... accounts) throws Exception {
		assertTrue(server.loginAccounts(Arrays.asList(accounts), Mode.MODE_AVAILABLE, null));
		for (UserAccount account : accounts) {
			await("accountStatusChangesReceived", e -> true);
		}
	}

	/** sends through the app's chat with the buddy; the other account must receive it from the gateway */
	private void send(UserAccount from, UserAccount to, final String text) throws Exception {
		BuddyAccount buddy = User.getInstance().getBuddyAccountByHandleAndUserAccount(to.getUsername(), from);
		assertTrue(User.getInstance().getChatFromBuddyAccountAndCreateIfNotExists(buddy).generateMessage(text));
		InstantMessage m = (InstantMessage) await("instantMessageReceived", o -> text.equals(((InstantMessage) o).getText().toString()));
		assertEquals(to, m.getUserAccount());
		assertEquals(from.getUsername(), m.getBuddyUsername());
	}

	@Test
	public void signOnOpensSessionAndListens() throws Exception {
		signOn(alice);
		assertTrue(server.hasSession());
		assertTrue(server.isConnected());
		assertTrue(server.isLoggedIn());
	}

	@Test
	public void loggingOffEndsSession() throws Exception {
		signOn(alice);
		server.logoutAccount(alice);
		assertEquals(alice, await("accountDisconnected", e -> true));
		assertFalse(server.hasSession());
		assertFalse(server.isLoggedIn());
	}

	@Test
	public void twoSignedOnAccountsExchangeMessagesBothWays() throws Exception {
		// carol and dave only here: User's buddy table outlives each test's app, with the accounts of earlier sign-ons
		UserAccount carol = account("msn:carol@example.com", "secret"), dave = account("msn:dave@example.com", "secret");
		signOn(carol, dave);
		send(carol, dave, "hello dave");
		send(dave, carol, "hello carol");
	}

	@Test
	public void wrongPasswordIsRefusedForThatAccountOnly() throws Exception {
		bob.setPassword("wrong");
		assertTrue(server.loginAccounts(Arrays.asList(alice, bob), Mode.MODE_AVAILABLE, null));
		AccountsDisconnectedOnErrorEvent refused = (AccountsDisconnectedOnErrorEvent) await("accountsDisconnected", e -> true);
		assertEquals(Arrays.asList(bob), refused.getAccts());
		await("accountStatusChangesReceived", e -> true);
		assertTrue(server.hasSession());
		assertTrue(server.isLoggedIn());
	}

	@Test
	public void aProxyLoginAndAWrongPasswordInOneAnswerDisconnectEachAccountWithItsOwnError() throws Exception {
		HashMap<String, String> plain = new HashMap<String, String>();
		plain.put("pl", "t");
		String body = "<body callResult=\"success\"><account error=\"true\" msg=\"sign in on the web\" proxyRequired=\"true\""
				+ " redirectURL=\"http://127.0.0.1/proxy\">msn:alice@example.com</account>"
				+ "<account error=\"true\" msg=\"wrong password\">msn:bob@example.com</account></body>";
		new MultiLoginResponseHandler(Arrays.asList(alice, bob), server, false, null).call(new Packet(200, plain, body.getBytes("UTF-8")));
		AccountsDisconnectedOnErrorEvent proxied = (AccountsDisconnectedOnErrorEvent) await("accountsDisconnected", e -> true);
		assertEquals(Arrays.asList(alice), proxied.getAccts());
		assertEquals(null, proxied.getException());
		AccountsDisconnectedOnErrorEvent refused = (AccountsDisconnectedOnErrorEvent) await("accountsDisconnected", e -> true);
		assertEquals(Arrays.asList(bob), refused.getAccts());
		assertEquals("wrong password", refused.getException().getErrorMessage());
	}

	@Test
	public void statusChangeReachesTheBuddysList() throws Exception {
		signOn(alice, bob);
		server.setStatusForAccounts(Arrays.asList(alice), Mode.MODE_AWAY, "at lunch");
		BuddyAccount seen = (BuddyAccount) await("contactChangesReceived", o -> ((BuddyAccount) o).getMode() == Mode.MODE_AWAY);
		assertEquals(bob, seen.getUserAccount());
		assertEquals(alice.getUsername(), seen.getUsername());
		assertEquals("at lunch", seen.getStatusMessage());
	}

	@Test
	public void licenceRequestIsRefused() throws Exception {
		final JTExceptionInfo[] error = new JTExceptionInfo[1];
		server.requestClientKey(new InvocationBasedPacketHandler(new Callback.OnResponse() {
			public void call(Packet response) throws Exception {
				response.assertCallResultSuccessful();
			}

			public void call(JTExceptionInfo e) {
				error[0] = e;
			}
		}, "licenseresponse"), false);
		assertTrue(String.valueOf(error[0]), error[0].getCause() instanceof InvalidLicenseKeyException);
	}
}
