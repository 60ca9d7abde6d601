/*
 * Checks the remove-ads purchase both ways on a Robolectric home screen. With no billing service
 * reachable, the click only shows an error message and the ads stay on. A verified purchase
 * response fed straight to ResponseHandler turns the ads off and hides the portrait ad view. Each
 * test forces the server ad flag on first, so any later change in shouldShowAds comes from the
 * purchase path alone.
 */
package com.pelroria.im.billing;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.pelroria.im.R;
import com.pelroria.im.TestApp;
import com.pelroria.im.ads.AdManager;
import com.pelroria.im.billing.PurchaseConstants.PurchaseState;
import com.pelroria.im.controller.HomeActivity;
import com.pelroria.im.gateway.Gateway;
import com.pelroria.im.model.Mode;
import com.pelroria.im.model.User;
import com.pelroria.im.model.UserAccount;
import com.pelroria.im.network.server.Server;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RemoveAdsPurchaseTest {
	@After
	public void tearDown() {
		// Ends any session the first test signed on before the gateway stops.
		Server.getInstance().stopServer(null);
		Gateway.stop();
	}

	/** AdManager is a process singleton: each test starts and leaves it fresh */
	@Before
	@After
	public void resetAdManager() throws Exception {
		TestApp.setStatic(AdManager.class, "instance", null);
	}

	@Test
	public void removeAdsStaysUnpaidWithoutABillingService() throws Exception {
		Gateway.start();
		AdManager.getInstance().setServerFlagShowAds(true);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		UserAccount alice = User.getInstance().getOrCreateAccount("msn:alice@example.com");
		alice.setPassword("secret");
		Server.getInstance().loginAccounts(Arrays.asList(alice), Mode.MODE_AVAILABLE, null);
		// Waits up to 250 turns of a 20 ms sleep each for a session. The loop ends early once
		// hasSession is true, and it does not fail if a session never comes; the assertions below
		// show the outcome.
		for (int i = 0; i < 250 && !Server.getInstance().hasSession(); i++) {
			shadowOf(getMainLooper()).idle();
			Thread.sleep(20);
		}

		// removeAdClick is static and takes the activity. One looper turn lets the resulting
		// message reach the home screen's message view.
		AdManager.removeAdClick(home);
		shadowOf(getMainLooper()).idle();

		TextView message = (TextView) home.getMessageView().findViewById(R.id.text);
		assertTrue(message.getText().toString(), message.getText().toString().contains("can't connect to the Market"));
		assertFalse(AdManager.getInstance().purchaseMade());
		assertTrue(AdManager.getInstance().shouldShowAds());
	}

	@Test
	public void aVerifiedPurchaseHidesTheAds() {
		AdManager.getInstance().setServerFlagShowAds(true);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// The service is built against this home screen before the response is sent; the test
		// keeps no reference to it.
		new AdsInAppPurchaseService(home, null);

		// A VERIFIED state for ITEM_ID, passed straight to the handler with no billing service
		// behind it. The idle that follows lets the ad view's visibility change run.
		ResponseHandler.purchaseResponse(PurchaseState.VERIFIED, AdsInAppPurchaseService.ITEM_ID, 1, System.currentTimeMillis(), null);
		shadowOf(getMainLooper()).idle();

		assertTrue(AdManager.getInstance().purchaseMade());
		assertFalse(AdManager.getInstance().shouldShowAds());
		assertEquals(View.GONE, home.findViewById(R.id.ad_view_portrait).getVisibility());
	}
}
