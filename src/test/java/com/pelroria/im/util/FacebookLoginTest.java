/*
 * Robolectric test of the Facebook sign-in path from the welcome screen. After the "fbim" service
 * is chosen, it polls until an activity is started. It then checks that the started activity is
 * HomeActivity, that the first Facebook account holds the expected user name and token, and that
 * the welcome activity is finishing.
 */
package com.pelroria.im.util;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.pelroria.im.controller.HomeActivity;
import com.pelroria.im.controller.WelcomeActivity;
import com.pelroria.im.model.User;
import com.pelroria.im.model.UserAccount;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FacebookLoginTest {
	@Test
	public void facebookLoginCreatesItsAccountAndGoesHome() throws Exception {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();

		welcome.serviceSelected("fbim");
		Intent next = null;
		// Polls up to 100 rounds. Each round advances the main looper 100 ms and sleeps 20 ms so
		// work on other threads can post back. If nothing starts, next stays null and the first
		// assertion below throws a NullPointerException.
		for (int i = 0; i < 100 && next == null; i++) {
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
			next = shadowOf(welcome).getNextStartedActivity();
			Thread.sleep(20);
		}

		assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
		UserAccount account = User.getInstance().getFacebookAccounts().get(0);
		assertEquals("Robin Example", account.getExtendedProperty("fbUsername"));
		assertEquals("fb-standin-token-100001", account.getExtendedProperty("fbaccessToken"));
		assertTrue(welcome.isFinishing());
	}
}
