package com.pelroria.im;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.pelroria.im.gateway.Gateway;
import com.pelroria.im.model.Mode;
import com.pelroria.im.model.User;
import com.pelroria.im.model.UserAccount;
import com.pelroria.im.network.NetworkState;
import com.pelroria.im.network.server.Server;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Set-up shared by the tests against the gateway stand-in: the app's start, fresh accounts, signing on, the wait. */
public abstract class TestApp {
	protected final User user = User.getInstance();
	private final List<UserAccount> accounts = new ArrayList<UserAccount>();
	private final int tries;

	protected TestApp() {
		this(750);
	}

	protected TestApp(int tries) {
		this.tries = tries;
	}

	@Before
	public void startApp() throws Exception {
		final AtomicBoolean loaded = new AtomicBoolean();
		PelroriaIM.getInstance().runOnBackgroundThread(() -> loaded.set(true)); // after the app's start-up loading
		await(loaded::get);
		Gateway.start();
	}

	@After
	public void stopApp() throws Exception {
		Server.getInstance().stopServer(null);
		await(() -> accounts.stream().noneMatch(UserAccount::isOnline));
		Gateway.stop();
	}

	/** a fresh account: User outlives each test's app */
	protected UserAccount account(String key) {
		if (user.hasAccount(key)) {
			user.removeAccount(user.getAccount(key));
		}
		UserAccount account = user.getOrCreateAccount(key);
		account.setPassword("secret");
		accounts.add(account);
		return account;
	}

	/** one turn of the main looper while waiting */
	protected void pump() {
		shadowOf(getMainLooper()).idle();
	}

	/** pumps the main looper while the app's threads work, until the condition holds */
	protected void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < tries && !condition.getAsBoolean(); i++) {
			pump();
			Thread.sleep(20);
		}
		assertTrue(condition.getAsBoolean());
	}

	protected void signOn(UserAccount... accounts) throws Exception {
		assertTrue(Server.getInstance().loginAccounts(Arrays.asList(accounts), Mode.MODE_AVAILABLE, null));
		for (UserAccount account : accounts) {
			await(() -> account.isOnline() && Server.getInstance().isConnected());
		}
	}

	/** the device's network goes down or comes back; waits until the app has seen it */
	public static void setNetwork(boolean up) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, up));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		for (int i = 0; i < 500 && NetworkState.isConnected() != up; i++) {
			shadowOf(getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertEquals(up, NetworkState.isConnected());
	}

	/** sets a static field: the app's singletons outlive each test's app */
	public static void setStatic(Class<?> cls, String name, Object value) throws Exception {
		Field field = cls.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}
}
