package com.pelroria.im.ads;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;

import com.pelroria.im.R;
import com.pelroria.im.TestApp;
import com.pelroria.im.controller.HomeActivity;
import com.pelroria.im.gateway.Gateway;
import com.pelroria.im.view.AdView;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdRotationTest {
	/**
	 * The gateway is started in the test body, so it is stopped here even when an assertion
	 * failed.
	 */
	@After
	public void tearDown() {
		Gateway.stop();
	}

	/** AdManager is a process singleton: each test starts and leaves it fresh */
	@Before
	@After
	public void resetAdManager() throws Exception {
		TestApp.setStatic(AdManager.class, "instance", null);
	}

	/** pumps the main looper until the ad view shows a view of one of the classes */
	private static View shownAd(AdView adView, Class<?>... classes) throws InterruptedException {
		// This waits at most 100 rounds: 10 s of looper time and 2 s of real sleep. The sleep lets
		// work on other threads post back to the main looper.
		for (int i = 0; i < 100; i++) {
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
			for (Class<?> cls : classes) {
				if (cls.isInstance(adView.getChildAt(0))) {
					return adView.getChildAt(0);
				}
			}
			Thread.sleep(20);
		}
		// On timeout it returns whatever is shown, so the caller's assertion message names it.
		return adView.getChildAt(0);
	}

	@Test
	public void rotationShowsAnAdFromTheConfigAndFallsBackToTheHouseAd() throws Exception {
		Gateway.start(); // serves the AdWhirl configuration: an AdMob and a MobFox ration
		AdManager.getInstance().setServerFlagShowAds(true);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		AdView adView = (AdView) home.findViewById(R.id.ad_view_portrait);

		View ad = shownAd(adView, com.google.ads.AdView.class, com.adsdk.sdk.banner.AdView.class);
		assertTrue(String.valueOf(ad), ad instanceof com.google.ads.AdView || ad instanceof com.adsdk.sdk.banner.AdView);
		assertTrue(home.findViewById(R.id.fragment_main_container).getHeight() > 0); // the ad leaves the lists their room

		// With no rations left there is nothing to rotate to, so the restarted rotation must fall
		// back to the house ad, an ImageView.
		AdManager.getInstance().rations = new ArrayList<Ration>();
		adView.startRotation();
		assertTrue(shownAd(adView, ImageView.class) instanceof ImageView);
	}
}
