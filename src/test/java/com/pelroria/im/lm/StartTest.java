/*
 * Launches the app from its launcher with no stored account, accepts the terms dialog, and expects
 * WelcomeActivity to end up in front with its username field drawn.
 */
package com.pelroria.im.lm;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.pelroria.im.R;
import com.pelroria.im.controller.WelcomeActivity;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void launcherWithNoAccountEndsOnTheAddAccountForm() throws Exception {
		AppHost host = new AppHost();
		host.launch();
		// Gives the app two seconds of looper time for the terms dialog to appear.
		host.run(2000);
		assertNotNull("terms dialog", AppHost.dialog());
		AppHost.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Activity screen = host.run(3000);

		assertTrue(screen.getClass().getName(), screen instanceof WelcomeActivity);
		assertTrue(AppHost.drawn(screen.findViewById(R.id.username)));
	}
}
