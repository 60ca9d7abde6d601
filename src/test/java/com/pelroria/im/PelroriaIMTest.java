package com.pelroria.im;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.pelroria.im.gateway.Gateway;
import com.pelroria.im.model.Chat;
import com.pelroria.im.model.User;
import com.pelroria.im.model.UserAccount;
import com.pelroria.im.preference.Preferences;
import com.pelroria.im.storage.AccountDataSource;
import com.pelroria.im.storage.ChatDataSource;
import com.pelroria.im.storage.PropertiesDataSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PelroriaIMTest {
	private final PelroriaIM app = (PelroriaIM) RuntimeEnvironment.getApplication();

	/**
	 * Runs due main-looper tasks between 20 ms sleeps so that background threads can post back. It
	 * gives up after 10 s without failing, so each caller asserts after the wait.
	 */
	private void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	@Test
	public void startLoadsStoredAccountsAndChatsIntoUser() throws Exception {
		PropertiesDataSource.saveProperty(PropertiesDataSource.KEY_TERMS_AGREE, "1");
		idleUntil(() -> !app.isStarting());
		UserAccount account = new UserAccount("msn", "alice@example.com");
		AccountDataSource.saveAccount(account);
		Chat chat = new Chat();
		// The buddy-account key is the user-account key, "|", then the buddy's handle.
		chat.setBuddyAccountKey(account.getKey() + "|bob@example.com");
		ChatDataSource.saveChat(chat);

		app.onCreate();   // the process starts again over the stored data
		// Loading runs off the calling thread, so right after onCreate the app still reports that
		// it is starting.
		assertTrue(app.isStarting());
		idleUntil(() -> !app.isStarting());

		assertFalse(app.isStarting());
		assertTrue(User.getInstance().hasAccount(account.getKey()));
		assertNotNull(User.getInstance().getChatFromKey(chat.getChatKey()));
	}

	@Test
	public void refusedLicenceCheckLeavesNoLicenceAndShowsTheError() throws Exception {
		Gateway.start();   // its licence call always refuses
		try {
			app.checkLicense();
			// The toast is posted to the main looper, so only the pumping wait can show it. A
			// timeout is caught by the assertions below.
			idleUntil(() -> ShadowToast.getLatestToast() != null);
		} finally {
			// Stopped in finally so a failed wait still stops the gateway before the next test.
			Gateway.stop();
		}

		assertEquals("No license could be obtained for this application.", ShadowToast.getTextOfLatestToast());
		assertNull(app.getLicense());
		assertFalse(app.getPolicy().allowAccess());
	}

	@Test
	public void c2dmMessagePostsItsNotification() {
		Preferences.getSharedPreferences().edit().putBoolean(Constants.PREF_NOTIFICATION_PERSIST, false).commit();
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
				.putExtra("fr", "bob@example.com").putExtra("msg", "hello").putExtra("bdgCnt", "1");
		app.sendBroadcast(push);
		// Broadcast delivery is queued on the main looper; one idle runs the receiver.
		shadowOf(getMainLooper()).idle();

		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getNotification(3);
		assertNotNull(n);
		// This is the "bdgCnt" extra, "1", as a number.
		assertEquals(1, n.number);
	}
}
