/*
 * Drives the app's system-facing behaviour end to end under Robolectric: background notifications
 * and their alert settings, theme and sound choices made through SettingsActivity's preference
 * listeners, the About screen's version and log mail, remote config announcements, the stats file,
 * search suggestions, network loss and recovery, and the service's wake lock. Each test builds
 * activities or a service with Robolectric, signs accounts on through the helpers inherited from
 * TestApp, then polls with await until the app's threads and the main looper have produced the
 * expected state. Accounts are made through account() so each test starts from a fresh one.
 */
package com.pelroria.im;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.PowerManager;
import android.preference.ListPreference;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelroria.im.controller.AboutActivity;
import com.pelroria.im.controller.HomeActivity;
import com.pelroria.im.controller.SettingsActivity;
import com.pelroria.im.model.BuddyAccount;
import com.pelroria.im.model.Chat;
import com.pelroria.im.model.Stats;
import com.pelroria.im.model.UserAccount;
import com.pelroria.im.network.server.Server;
import com.pelroria.im.provider.SearchProvider;
import com.pelroria.im.util.AlertUtils;
import com.pelroria.im.util.FileUtils;
import com.pelroria.im.util.PelroriaConfig;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

/** Alerts, settings, About, remote config and the system hooks, through the app's own code (gateway stand-in where needed). */
@RunWith(RobolectricTestRunner.class)
public class SystemJobsTest extends TestApp {
	/**
	 * The Robolectric application cast to the app class, used for its inactive flag, system
	 * services, strings, package name and file paths.
	 */
	private final PelroriaIM app = (PelroriaIM) RuntimeEnvironment.getApplication();

	/** the wait moves the main looper's clock on */
	@Override
	protected void pump() {
		// idleFor rather than the base class's idle, so messages posted with a delay of up to 20
		// ms fall due on each turn; await still sleeps 20 ms of real time between turns for the
		// app's threads.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	/** the status-bar notification whose text has the given words */
	private static Notification notificationWith(String text) {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// Scans every notification the shadow NotificationManager has recorded and returns the
		// first whose EXTRA_TEXT contains the text; String.valueOf turns a missing text into
		// "null" rather than throwing, so such notifications just fail to match.
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			if (String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)).contains(text)) {
				return n;
			}
		}
		// null when nothing matches, which is what the callers' await conditions poll on.
		return null;
	}

	/** picks the value of the list preference, as its dialog does */
	private static ListPreference choose(SettingsActivity settings, String key, String value) {
		ListPreference pref = (ListPreference) settings.findPreference(key);
		// The listener is called directly, as the dialog would, and the value is stored only when
		// it returns true; if it refuses, the old value stays. The cast needs the key to name a
		// ListPreference that has a listener.
		if (pref.getOnPreferenceChangeListener().onPreferenceChange(pref, value)) {
			pref.setValue(value);
		}
		// 300 ms of looper time lets delayed work posted by the listener run before the caller
		// checks the result.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
		return pref;
	}

	@Test
	public void messageWhileInTheBackgroundFiresTheStatusBarNotificationWithTheChosenAlertsWhoseTapOpensTheChat() throws Exception {
		// Vibrate ringer mode, so the default vibrate setting yields the short pattern on the
		// first notification; the ringer goes to normal later so the chosen sound can be seen.
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE); // vibrate "system", the default, vibrates in vibrate mode
		UserAccount alice = account("msn:alice@example.com"), bob = account("msn:bob@example.com");
		signOn(alice, bob);
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
		// Pausing and stopping Home puts the app in the background; every message here is
		// generated only after isInactiveFlag turns true.
		home.pause().stop();
		await(() -> app.isInactiveFlag());

		// A chat on bob's account with alice's handle as buddy, created if missing; the message
		// generated in it is what the notification must carry.
		Chat chat = user.getChatFromBuddyAccountAndCreateIfNotExists(user.getBuddyAccountByHandleAndUserAccount("alice@example.com", bob, true));
		chat.generateMessage("are you there?");
		await(() -> notificationWith("are you there?") != null);
		Notification n = notificationWith("are you there?");
		assertEquals("1 New Message", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
		assertEquals("New message from Bob", String.valueOf(n.tickerText)); // bob's nickname in alice's list
		assertArrayEquals(AlertUtils.VIBRATION_PATTERN_SHORT1, n.vibrate);

		// Normal ringer and the "yahoo" background sound theme; Settings is then paused and
		// stopped and the app must be inactive again before the second message, whose sound must
		// be the raw yahoo_received resource as an android.resource URI.
		audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
		choose(settings.get(), Constants.PREF_SOUND_THEME_BACKGROUND, "yahoo");
		settings.pause().stop();
		await(() -> app.isInactiveFlag());
		chat.generateMessage("hello?");
		await(() -> notificationWith("hello?") != null);
		assertEquals(Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.yahoo_received), notificationWith("hello?").sound);

		// The chat the tap should open is the one on alice's account with bob as buddy.
		Chat withBob = user.getChatForBuddyAccount(user.getBuddyAccountByHandleAndUserAccount("bob@example.com", alice, true));
		// The tap is replayed by handing the intent saved in the notification's PendingIntent to
		// the restarted Home through newIntent.
		home.restart().newIntent(shadowOf(n.contentIntent).getSavedIntent()).resume(); // the tap reaches the singleTop Home
		// Passes only once the chat fragment shows that chat and is attached.
		await(() -> home.get().getChatFragment().getChat() == withBob && !home.get().getChatFragment().isDetached());
	}

	@Test
	public void themeChangedInSettingsRecoloursTheTitleBar() throws Exception {
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
		// Home's tab view is taken before Home stops, so the first assert shows a theme chosen in
		// Settings reaching an activity already in the background.
		View tabs = home.get().findViewById(R.id.layout_tabs);
		home.pause().stop();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		ListPreference theme = choose(settings, Constants.PREF_THEME, "blue");
		assertEquals(R.drawable.titlebar_background_blue, shadowOf(tabs.getBackground()).getCreatedFromResId()); // Home's tabs follow

		// The title bar's first child must carry the blue background both by resource id and by
		// its first pixel, compared with the theme_blue colour; the cast assumes the drawable is a
		// BitmapDrawable.
		View titleBar = ((ViewGroup) settings.findViewById(R.id.title_bar)).getChildAt(0);
		assertEquals(R.drawable.titlebar_background_blue, shadowOf(titleBar.getBackground()).getCreatedFromResId());
		assertEquals(settings.getResources().getColor(R.color.theme_blue), ((BitmapDrawable) titleBar.getBackground()).getBitmap().getPixel(0, 0));
		// The summary follows the chosen entry, "Blue" for the value "blue".
		assertEquals("Blue", theme.getSummary());
	}

	@Test
	public void aboutShowsTheVersionAndSendsTheLogWithTheScreenEvents() throws Exception {
		// The SCREEN_OFF broadcast is sent and the looper idled before About opens, so the
		// receiver's log line is already in the log that send_log mails.
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(getMainLooper()).idle();
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		assertEquals(app.getString(R.string.version) + " " + PelroriaParams.getInstance().getVersionName(),
				((TextView) about.findViewById(R.id.version)).getText().toString());

		// clickMenuItem returns whether the item was handled; the started activity is a chooser
		// whose EXTRA_INTENT holds the ACTION_SEND intent carrying the log as its text.
		assertTrue(shadowOf(about).clickMenuItem(R.id.send_log));
		await(() -> shadowOf(about).peekNextStartedActivity() != null);
		Intent mail = shadowOf(about).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("ScreenReceiver: onReceive, intent=Intent { act=android.intent.action.SCREEN_OFF"));
	}

	@Test
	public void remoteConfigAnnouncesTheNewVersionOnceAndAboutLinksIt() throws Exception {
		Robolectric.buildActivity(AboutActivity.class).setup(); // the app in front
		PelroriaConfig.getInstance().fetchPelroriaConfig(); // what HomeActivity's check runs every 3 hours
		// The expected toast is the upgrade message formatted with the app name; await waits until
		// the fetch has run and that toast is the latest.
		String notice = String.format(app.getString(R.string.message_upgrade_available), app.getString(R.string.app_name));
		await(() -> notice.equals(ShadowToast.getTextOfLatestToast()));

		// After a reset, a second fetch followed by six seconds of looper time must show no toast
		// at all, so the notice is given once.
		ShadowToast.reset();
		PelroriaConfig.getInstance().fetchPelroriaConfig();
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertEquals(0, ShadowToast.shownToastCount()); // already announced

		// A new About screen must show the version_new link, formatted with the version "2.0" that
		// the fetched config carries.
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		TextView link = (TextView) about.findViewById(R.id.version_new);
		assertEquals(View.VISIBLE, link.getVisibility());
		assertEquals(String.format(app.getString(R.string.new_version), "2.0"), link.getText().toString());
	}

	@Test
	public void statsTakeAreaCodeCarrierAndMsnProfileIntoTheStatsFile() throws Exception {
		setStatic(Stats.class, "instance", null); // process-wide, once a day: fresh for this test
		setStatic(Stats.class, "lastUpdate", 0L);
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// The shadow TelephonyManager supplies the line number and carrier; the stats take "617",
		// the bracketed digits of "(617) 555-0100", as the area code.
		shadowOf(tm).setLine1Number("(617) 555-0100");
		shadowOf(tm).setNetworkOperatorName("Example Mobile");
		UserAccount msn = account("msn:carol@example.com");
		// gender and dob are account properties: "female" must come back as Stats.GENDER_FEMALE
		// and the dob string as the same long.
		msn.setProperty("gender", "female");
		msn.setProperty("dob", "631152000000");

		Robolectric.buildActivity(HomeActivity.class).setup(); // its onResume updates the stats
		// length() is 0 for a missing file as well as an empty one, so the wait covers both until
		// the stats are written.
		await(() -> app.getFileStreamPath(Stats.STATS_FILENAME).length() > 0);
		JSONObject stats = new JSONObject(FileUtils.convertStreamToString(app.openFileInput(Stats.STATS_FILENAME)));
		assertEquals("617", stats.getString("areaCode"));
		assertEquals("Example Mobile", stats.getString("carrier"));
		assertEquals(Stats.GENDER_FEMALE, stats.getInt("gender"));
		assertEquals(631152000000L, stats.getLong("dob"));
	}

	@Test
	public void searchSuggestionsListTheMatchingBuddies() {
		// Registers the provider under its authority; the suggestion query below must resolve to
		// it.
		Robolectric.setupContentProvider(SearchProvider.class, SearchProvider.AUTHORITY);
		UserAccount me = account("msn:dave@example.com");
		for (String name : new String[] {"zoe@example.com", "ann@example.com"}) {
			BuddyAccount b = new BuddyAccount(me, name);
			user.updateBuddyAccountForKey(b.getKey(), b);
		}
		Cursor c = app.getContentResolver().query(Uri.parse("content://dictionary/search_suggest_query/ZO"), null, null, null, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals("zoe@example.com", c.getString(1));
		assertEquals(me.getKey() + "|zoe@example.com", c.getString(3));
	}

	@Test
	public void lostConnectionShowsTheErrorAndRegainedOneReconnectsTheSession() throws Exception {
		UserAccount dave = account("msn:dave@example.com");
		signOn(dave);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

		// setNetwork waits until NetworkState sees the loss; await then waits for the server to
		// drop and the message view to show the no-internet text.
		setNetwork(false);
		await(() -> !Server.getInstance().isConnected()
				&& home.getMessageView().getVisibility() == View.VISIBLE
				&& app.getString(R.string.error_internet_not_available).equals(((TextView) home.getMessageView().findViewById(R.id.text)).getText().toString()));
		// With the network back the session reconnects by itself and the message view hides; dave
		// is online again without a new signOn.
		setNetwork(true);
		await(() -> Server.getInstance().isConnected() && home.getMessageView().getVisibility() == View.GONE);
		assertTrue(dave.isOnline());
	}

	/**
	 * Assigned only in the wake-lock test.
	 */
	private IMService service;

	@Test
	public void serviceHoldsAWakeLockWhileTheSessionIsConnected() throws Exception {
		service = Robolectric.buildService(IMService.class).create().startCommand(0, 1).get();	// held: observers are weak
		UserAccount carol = account("msn:carol@example.com");
		signOn(carol);
		// The latest wake lock from ShadowPowerManager must be held once carol is signed on.
		await(() -> ShadowPowerManager.getLatestWakeLock() != null && ShadowPowerManager.getLatestWakeLock().isHeld());
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();

		// Logging out the test's only account must release that same lock and leave no server
		// session.
		Server.getInstance().logoutAccount(carol);
		await(() -> !lock.isHeld());
		assertFalse(Server.getInstance().hasSession());
	}
}
