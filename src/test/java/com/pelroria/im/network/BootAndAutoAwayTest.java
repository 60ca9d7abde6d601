/*
 * Covers the app's start from a boot broadcast and the listen requests a session sends. boot()
 * marks the terms agreed, waits for the app's start-up, stores an account and sets auto-start,
 * then feeds ACTION_BOOT_COMPLETED to PelroriaReceiver and returns the activity intent it started,
 * which the tests open as HomeActivity to see it sign on or report failure. The listen test opens
 * a local ServerSocket as the session's gateway and reads each framed request with readRequest.
 */
package com.pelroria.im.network;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.pelroria.im.C2DMReceiver;
import com.pelroria.im.Constants;
import com.pelroria.im.Notifiable;
import com.pelroria.im.NotificationCenter;
import com.pelroria.im.PelroriaIM;
import com.pelroria.im.TestApp;
import com.pelroria.im.controller.HomeActivity;
import com.pelroria.im.gateway.Gateway;
import com.pelroria.im.model.User;
import com.pelroria.im.network.server.Server;
import com.pelroria.im.preference.Preferences;
import com.pelroria.im.storage.PropertiesDataSource;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BootAndAutoAwayTest {
	@After
	public void tearDown() {
		Server.getInstance().stopServer(null);
		Gateway.stop();
	}

	/** a stored account and auto-start set, the device boots: the activity the app starts */
	private Intent boot() throws Exception {
		PropertiesDataSource.saveProperty(PropertiesDataSource.KEY_TERMS_AGREE, "1");
		for (int i = 0; i < 500 && PelroriaIM.getInstance().isStarting(); i++) {   // the start loads the stored accounts into User
			shadowOf(getMainLooper()).idle();
			Thread.sleep(20);
		}
		User.getInstance().getOrCreateAccount("msn:alice@example.com").setPassword("secret");
		Preferences.getSharedPreferences().edit().putBoolean(Constants.PREF_AUTOSTART, true).commit();
		Application app = RuntimeEnvironment.getApplication();
		// The receiver is called directly, not broadcast, so the activity it starts is read from
		// the application's shadow.
		new PelroriaReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void bootWithAutoStartOpensHomeWhichSignsOn() throws Exception {
		Gateway.start();
		Intent started = boot();
		assertEquals(HomeActivity.class.getName(), started.getComponent().getClassName());
		assertTrue(started.getBooleanExtra("auto_start", false));
		Robolectric.buildActivity(HomeActivity.class, started).setup();
		// Polls up to 500 turns of 20 ms for the login.
		for (int i = 0; i < 500 && !Server.getInstance().isLoggedIn(); i++) {
			shadowOf(getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(Server.getInstance().isLoggedIn());
	}

	@Test
	public void bootWhileOfflineSaysTheAccountCouldNotSignOn() throws Exception {
		Gateway.start();   // answers the ping once the network is back
		// The network is down before boot; finally brings it back so later tests do not run
		// offline.
		TestApp.setNetwork(false);
		try {
			Robolectric.buildActivity(HomeActivity.class, boot()).setup();
			// Waits for the per-account error toast naming alice's handle.
			for (int i = 0; i < 500 && !ShadowToast.showedToast("alice@example.com: Can not connect to Pelroria server"); i++) {
				shadowOf(getMainLooper()).idle();
				Thread.sleep(20);
			}
			assertTrue(ShadowToast.showedToast("alice@example.com: Can not connect to Pelroria server"));
		} finally {
			TestApp.setNetwork(true);
		}
	}

	@Test
	public void listenCarriesAutoAwayMinutesAndMessageAgainWhenTheSettingChangesAndThePushTokenWhenOneArrives() throws Exception {
		Preferences.getSharedPreferences().edit().putString(Constants.PREF_AUTO_AWAY, "10")
				.putString(Constants.PREF_AUTO_AWAY_MSG, "Out to lunch").commit();
		// Port 0 picks a free port, and a backlog of 1 suffices for the single connection
		// startSession opens to it.
		try (ServerSocket gateway = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			Server.getInstance().startSession("127.0.0.1:" + gateway.getLocalPort(), "tok", 1, System.currentTimeMillis() / 1000);
			Socket socket = gateway.accept();
			// A 10 s read timeout makes a missing request fail the test instead of hanging it.
			socket.setSoTimeout(10000);
			DataInputStream in = new DataInputStream(socket.getInputStream());
			// The first request is a listen carrying both auto-away values.
			String params = readRequest(in);
			assertTrue(params, params.contains("call=listen"));
			assertTrue(params, params.contains("autoawayminutes=10"));
			assertTrue(params, params.contains("autoawaymessage=Out to lunch"));

			// the settings screen posts each change; the session sends it with a new listen
			Preferences.getSharedPreferences().edit().putString(Constants.PREF_AUTO_AWAY_MSG, "In a meeting").commit();
			NotificationCenter.sharedCenter().postNotification(Notifiable.Type.SETTINGS_CHANGED, this, Constants.PREF_AUTO_AWAY_MSG);
			// Idling delivers the posted notification to the session, which then writes a second
			// listen.
			shadowOf(getMainLooper()).idle();
			params = readRequest(in);
			assertTrue(params, params.contains("autoawaymessage=In a meeting"));

			// so does a push registration that arrives during the session
			new C2DMReceiver().onReceive(RuntimeEnvironment.getApplication(),
					new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "reg-1"));
			// The registration id from the push receiver likewise leads to a third listen carrying
			// it.
			shadowOf(getMainLooper()).idle();
			params = readRequest(in);
			assertTrue(params, params.contains("pushtoken=reg-1"));
			socket.close();
		}
	}

	/**
	 * Reads one request frame: a 2-byte marker, a 2-byte header length and that many header bytes,
	 * which are skipped, then a 4-byte body length and the body, decrypted by Packet.decrypt,
	 * trimmed and URL-decoded so the test can search plain name=value text.
	 */
	private static String readRequest(DataInputStream in) throws Exception {
		in.readShort(); // "JT"
		in.readFully(new byte[in.readShort()]);
		byte[] body = new byte[in.readInt()];
		in.readFully(body);
		return URLDecoder.decode(Packet.decrypt(body).trim(), "UTF-8");
	}
}
