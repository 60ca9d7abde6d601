/*
 * Abstract Application whose subclasses supply the names, the ad rule and the device-id suffix.
 * onCreate builds the main-thread Handler, a daemon Timer and the licence policy. It then queues
 * storage loading and ad set-up on one background thread, while starting stays true. Activities
 * report themselves through setActiveActivity, which drives a timed foreground, background and
 * sleep cycle. Other members cover thread hand-offs, toasts and dialogs, serialized file storage,
 * shutdown, licence callbacks and C2DM registration.
 */
package com.pelroria.im;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.android.vending.licensing.AESObfuscator;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.android.vending.licensing.PelroriaGooglePolicy;
import com.android.vending.licensing.PelroriaLicenseChecker;
import com.pelroria.im.ads.AdManager;
import com.pelroria.im.controller.PelroriaActivityInterface;
import com.pelroria.im.controller.SplashActivity;
import com.pelroria.im.model.BuddyAccount;
import com.pelroria.im.model.ImageLoader;
import com.pelroria.im.model.License;
import com.pelroria.im.model.User;
import com.pelroria.im.network.InvocationBasedPacketHandler;
import com.pelroria.im.network.ScrenStateReceiver;
import com.pelroria.im.network.server.ConnectionState;
import com.pelroria.im.network.server.EventProcessor;
import com.pelroria.im.network.server.GetLicenseKeyTask;
import com.pelroria.im.network.server.LicenseResponseHandler;
import com.pelroria.im.network.server.Server;
import com.pelroria.im.notification.PelroriaNotification;
import com.pelroria.im.preference.Preferences;
import com.pelroria.im.storage.AccountDataSource;
import com.pelroria.im.storage.BuddyDataSource;
import com.pelroria.im.storage.ChatDataSource;
import com.pelroria.im.storage.ChatRoomInvitationDataSource;
import com.pelroria.im.storage.Migrate;
import com.pelroria.im.storage.PropertiesDataSource;
import com.pelroria.im.util.AlertUtils;
import com.pelroria.im.util.Log;
import com.pelroria.im.util.TextUtils;
import com.pelroria.im.util.Util;

import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The application: start-up (storage into User), active activity / background / sleep tracking,
 * threads and timer, user messages, licence check and C2DM push registration.
 */
public abstract class PelroriaIM extends Application implements LicenseCheckerCallback {
	private static final String LOG_TAG = "PelroriaIM";

	/**
	 * Milliseconds with no active activity before the app counts as in the background, long enough
	 * to cover the switch from one activity to the next.
	 */
	private static final long INACTIVE_DELAY = 2000;
	private static final long SLEEP_DELAY = 60 * 1000;
	private static final byte[] SALT = { 93, -17, 40, 6, -122, 55, 118, -3, 71, -88, 12, 101, -60, 29, -45, 84, 7, -99, 66, -12 };

	private static PelroriaIM instance;

	/**
	 * This class only reads these statics, so they keep null and false unless a subclass assigns
	 * them.
	 */
	protected static String singleService;
	protected static boolean paidApp;
	protected static boolean liteApp;
	protected String bootsrapUrl;
	protected String failoverUrl;

	private Handler handler;
	private Timer timer;
	/**
	 * A single worker thread runs tasks one at a time in submission order, so loadStorage finishes
	 * before ad set-up, and later logouts and licence deletions wait behind earlier tasks.
	 */
	private final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();
	private ImageLoader imageLoader;
	private PelroriaGooglePolicy policy;

	/**
	 * volatile because it is cleared on the UI thread but isStarting may read it from other
	 * threads.
	 */
	private volatile boolean starting;
	private Activity activeActivity;
	/**
	 * Starts true so that the first activity to become active triggers the came-to-foreground
	 * steps.
	 */
	private boolean inactive = true;
	private boolean sleeping;
	/**
	 * The pending 2 s background check or 60 s sleep check; setActiveActivity cancels it before
	 * scheduling anything, so at most one is pending.
	 */
	private TimerTask inactiveTask;
	private boolean accountsLoggingIn;
	private String searchTerm;
	private ProgressDialog waitDialog;
	private ProgressDialog shutDownDialog;
	private boolean shuttingDown;

	public static PelroriaIM getInstance() {
		return instance;
	}

	public static boolean isPaidApp() {
		return paidApp;
	}

	public static boolean isLiteApp() {
		return liteApp;
	}

	public static boolean isSingleServiceApp() {
		return singleService != null;
	}

	public static String getSingleService() {
		return singleService;
	}

	public static boolean isFacebookApp() {
		return "fbim".equals(singleService);
	}

	public abstract String getAppDeviceName();

	public abstract boolean canRemoveAds();

	public abstract String getConfigFileName();

	protected abstract String getUniqueDeviceIdAppend();

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		starting = true;
		// The handler uses the main looper so that runOnUiThread works from any thread; the timer
		// is a daemon so its thread does not keep the process alive.
		handler = new Handler(Looper.getMainLooper());
		timer = new Timer("PelroriaIM", true);
		imageLoader = new ImageLoader();
		Preferences.loadSharedPreferences();
		AlertUtils.initializeSounds();
		AlertUtils.initializeVibrations();

		String androidId = Util.getAndroidId();
		PelroriaParams params = PelroriaParams.getInstance();
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			params.setVersionName(info.versionName);
			params.setVersionCode(info.versionCode);
		} catch (Exception e) {
			if (Log.errorEnabled()) { Log.e(LOG_TAG, "no package info", e); }
		}
		// A name-based (MD5) UUID of the Android id plus the subclass suffix, so the same device
		// and variant always produce the same device id.
		params.setDeviceID(UUID.nameUUIDFromBytes((androidId + getUniqueDeviceIdAppend()).getBytes()).toString());

		// The key depends on the package name and the raw Android id, so the policy's stored
		// values decrypt only with both unchanged.
		policy = new PelroriaGooglePolicy(this, new AESObfuscator(SALT, getPackageName(), androidId));

		IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
		registerReceiver(new ScrenStateReceiver(), screenFilter);
		startService(new Intent(this, IMService.class));
		EventProcessor.registerListener(User.getInstance());

		// Both tasks go to the single background thread, so storage loads first and the UI thread
		// is not blocked.
		runOnBackgroundThread(new Runnable() {
			public void run() {
				loadStorage();
			}
		});
		runOnBackgroundThread(new Runnable() {
			public void run() {
				AdManager.getInstance().initialize();
			}
		});
	}

	/** The start sequence: old storage migrated once, then accounts, buddies, chats and invitations into User. */
	private void loadStorage() {
		try {
			PelroriaParams.getInstance().setAppHash(Util.md5Hash(new File(getPackageCodePath())));
			// The marker is saved only after migrateOldStorageToDB returns, so a failed migration
			// is tried again on the next launch and, this time, skips the rest of loading.
			if (PropertiesDataSource.getPropertyValue(PropertiesDataSource.KEY_MIGRATED) == null) {
				Migrate.migrateOldStorageToDB();
				PropertiesDataSource.saveProperty(PropertiesDataSource.KEY_MIGRATED, "1");
			}
			updateLoadingStatus("Loading accounts...");
			AccountDataSource.loadAccounts();
			updateLoadingStatus("Loading buddies...");
			BuddyDataSource.loadBuddies();
			updateLoadingStatus("Loading chats...");
			ChatDataSource.loadChats();
			ChatRoomInvitationDataSource.loadInvitations();
			// Restores the id saved by C2DMReceiver, so isPushEnabled and prepareForC2DM see it as
			// held.
			PelroriaParams.getInstance().setC2DMRegistrationID(PropertiesDataSource.getPropertyValue(PropertiesDataSource.KEY_C2DM));
			Server.getInstance().resumeSession(ConnectionState.loadConnectionState());
		} catch (Exception e) {
			// Any failure stops the remaining load steps, but start-up still completes below, so
			// the splash screen is not left waiting.
			if (Log.errorEnabled()) { Log.e(LOG_TAG, "start-up loading failed", e); }
		}
		// Back on the UI thread, where activeActivity is set. If no splash screen is active yet,
		// setActiveActivity shows the terms dialog when one appears, since starting is false by
		// then.
		runOnUiThread(new Runnable() {
			public void run() {
				starting = false;
				if (Log.debugEnabled()) { Log.d(LOG_TAG, "start-up complete"); }
				if (activeActivity instanceof SplashActivity) {
					if (termsAgreed()) {
						((SplashActivity) activeActivity).loadingComplete();
					} else {
						((SplashActivity) activeActivity).showTermsDialog();
					}
				}
			}
		});
	}

	/**
	 * Runs on the UI thread; the text is dropped when no splash screen is showing.
	 */
	private void updateLoadingStatus(final String text) {
		runOnUiThread(new Runnable() {
			public void run() {
				if (activeActivity instanceof SplashActivity) {
					((SplashActivity) activeActivity).updateLoadingStatus(text);
				}
			}
		});
	}

	private boolean termsAgreed() {
		return PropertiesDataSource.getPropertyValue(PropertiesDataSource.KEY_TERMS_AGREE) != null;
	}

	/** True until the stored data is loaded and the terms are agreed. */
	public boolean isStarting() {
		return starting || !termsAgreed();
	}

	/* ---------------- threads ---------------- */

	public Handler getHandler() {
		return handler;
	}

	public Timer getTimer() {
		return timer;
	}

	public void runOnUiThread(Runnable r) {
		handler.post(r);
	}

	public void runOnUiThread(Runnable r, int delay) {
		handler.postDelayed(r, delay);
	}

	public void runOnUiThread(Activity activity, Runnable r) {
		activity.runOnUiThread(r);
	}

	/**
	 * Waits on the main handler, then hands r to the activity; the handler holds the wrapper, not
	 * r.
	 */
	public void runOnUiThread(final Activity activity, final Runnable r, int delay) {
		handler.postDelayed(new Runnable() {
			public void run() {
				activity.runOnUiThread(r);
			}
		}, delay);
	}

	public void runOnBackgroundThread(Runnable r) {
		backgroundExecutor.execute(r);
	}

	/**
	 * Removes only pending handler callbacks matched by identity, so it cancels runOnUiThread(r)
	 * and its delayed form but not the activity-based delayed form, which posts a wrapper.
	 */
	public void cancelSubmittedTaskFromMainThread(Runnable r) {
		handler.removeCallbacks(r);
	}

	/* ---------------- messages and dialogs ---------------- */

	public void showMessage(String message) {
		showMessage(message, Toast.LENGTH_SHORT);
	}

	/**
	 * Posted to the UI thread, so it may be called from background threads.
	 */
	public void showMessage(final String message, final int duration) {
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(PelroriaIM.this, message, duration).show();
			}
		});
	}

	public void showError(String message) {
		if (Log.errorEnabled()) { Log.e(LOG_TAG, "showError: " + message); }
		showMessage(message, Toast.LENGTH_LONG);
	}

	public void showWaitDialog(String title, String message) {
		// At most one wait dialog exists; with no active activity nothing is shown and the field
		// stays null.
		cancelWaitDialog();
		if (activeActivity != null) {
			waitDialog = ProgressDialog.show(activeActivity, title, message, true);
		}
	}

	public void cancelWaitDialog() {
		if (waitDialog != null) {
			waitDialog.dismiss();
			waitDialog = null;
		}
	}

	public void cancelShutDownDialog() {
		if (shutDownDialog != null) {
			shutDownDialog.dismiss();
			shutDownDialog = null;
		}
	}

	/* ---------------- active activity, background, sleep ---------------- */

	public void setActiveActivity(Activity activity) {
		activeActivity = activity;
		// Cancelling first means a switch between activities is not counted as leaving the app:
		// for example, the old activity reports null and the new one reports itself 300 ms later,
		// well within 2 s.
		if (inactiveTask != null) {
			inactiveTask.cancel();
			inactiveTask = null;
		}
		if (activity != null) {
			// Only the change from inactive to active posts the foreground notification and clears
			// sleeping; moving between activities does not repeat it.
			if (inactive) {
				inactive = false;
				sleeping = false;
				if (Log.debugEnabled()) { Log.d(LOG_TAG, "app came to foreground"); }
				NotificationCenter.sharedCenter().postNotification(Notifiable.Type.NOTIFICATION_APP_CAME_FOREGROUND, this);
				PelroriaNotification.checkCancelNotification();
			}
			// Covers a splash screen that appears after loading has finished while the terms are
			// still missing; the dialog is posted, so it runs after this call returns.
			if (activity instanceof SplashActivity && !starting && !termsAgreed()) {
				final SplashActivity splash = (SplashActivity) activity;
				runOnUiThread(new Runnable() {
					public void run() {
						splash.showTermsDialog();
					}
				});
			}
		} else {
			// The timer fires on its own thread and hops to the UI thread, where the state is
			// checked again because an activity may have become active meanwhile.
			inactiveTask = new TimerTask() {
				public void run() {
					runOnUiThread(new Runnable() {
						public void run() {
							if (activeActivity == null && !inactive) {
								wentToBackground();
							}
						}
					});
				}
			};
			timer.schedule(inactiveTask, INACTIVE_DELAY);
		}
	}

	private void wentToBackground() {
		inactive = true;
		if (Log.debugEnabled()) { Log.d(LOG_TAG, "app went to background"); }
		NotificationCenter.sharedCenter().postNotification(Notifiable.Type.NOTIFICATION_APP_WENT_BACKGROUND, this);
		PelroriaNotification.checkFireInBackground();
		// After 60 more seconds with no activity the app counts as sleeping, but only when push is
		// enabled; otherwise it just stays inactive.
		inactiveTask = new TimerTask() {
			public void run() {
				runOnUiThread(new Runnable() {
					public void run() {
						if (activeActivity == null && isPushEnabled()) {
							sleeping = true;
							if (Log.debugEnabled()) { Log.d(LOG_TAG, "app went to sleep"); }
							NotificationCenter.sharedCenter().postNotification(Notifiable.Type.NOTIFICATION_APP_WENT_TO_SLEEP, PelroriaIM.this);
							PelroriaNotification.checkFireInBackground();
						}
					}
				});
			}
		};
		timer.schedule(inactiveTask, SLEEP_DELAY);
	}

	public Activity getActiveActivity() {
		return activeActivity;
	}

	public PelroriaActivityInterface getActivePelroriaActivity() {
		return activeActivity instanceof PelroriaActivityInterface ? (PelroriaActivityInterface) activeActivity : null;
	}

	public boolean isActive() {
		return activeActivity != null;
	}

	public boolean isInactiveFlag() {
		return inactive;
	}

	public boolean isSleeping() {
		return sleeping;
	}

	public boolean isIdle() {
		return inactive;
	}

	/* ---------------- stored objects ---------------- */

	public void storeObject(Object obj, String name) {
		// Java serialization into a private app file of that name, which replaces any earlier
		// content; obj and everything it references must be serializable, and every failure is
		// only logged.
		try {
			ObjectOutputStream out = new ObjectOutputStream(openFileOutput(name, Context.MODE_PRIVATE));
			try {
				out.writeObject(obj);
			} finally {
				out.close();
			}
		} catch (Exception e) {
			if (Log.errorEnabled()) { Log.e(LOG_TAG, "storeObject " + name, e); }
		}
	}

	public Object loadObject(String name) {
		// Returns null both for a missing file and for unreadable content, so callers cannot tell
		// the two apart.
		try {
			ObjectInputStream in = new ObjectInputStream(openFileInput(name));
			try {
				return in.readObject();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			if (Log.debugEnabled()) { Log.d(LOG_TAG, "loadObject " + name + ": " + e); }
			return null;
		}
	}

	public void removeObject(String name) {
		deleteFile(name);
	}

	public ImageLoader getImageLoader() {
		return imageLoader;
	}

	/* ---------------- accounts, search, pounce, shutdown ---------------- */

	public String getBootstrapUrl() {
		String url = Preferences.getBootstrapUrl();
		return TextUtils.isEmpty(url) ? bootsrapUrl : url;
	}

	public String getFailoverUrl() {
		String url = Preferences.getFailoverUrl();
		return TextUtils.isEmpty(url) ? failoverUrl : url;
	}

	public void setAccountsLoggingIn(boolean loggingIn) {
		accountsLoggingIn = loggingIn;
	}

	public void setSearchTerm(String term) {
		searchTerm = term;
	}

	public String getSearchTerm() {
		return searchTerm;
	}

	public boolean hasSearchTerm() {
		return TextUtils.isNotEmpty(searchTerm);
	}

	public void doBuddyPounce(BuddyAccount buddy) {
		BuddyPounceMessage msg = new BuddyPounceMessage(buddy);
		// In the foreground the pounce is a long toast; otherwise it becomes a system
		// notification.
		if (isActive()) {
			showMessage(msg.getText().toString(), Toast.LENGTH_LONG);
		} else {
			PelroriaNotification.checkFireNotification(msg);
		}
	}

	/** Logs every account out, then stops the service and closes the screen. */
	public void logoutAndShutdown() {
		// checkShutdownOnRelaunch reads this flag and undoes the shutdown if the app is opened
		// again.
		shuttingDown = true;
		accountsLoggingIn = false;
		if (activeActivity != null) {
			shutDownDialog = ProgressDialog.show(activeActivity, "", "Shutting down...", true);
		}
		// The logout waits on the background thread behind earlier tasks; if it fails, the failure
		// is logged and the shutdown still goes ahead.
		runOnBackgroundThread(new Runnable() {
			public void run() {
				try {
					if (Server.getInstance().isLoggedIn()) {
						Server.getInstance().logoutAccount(null);
					}
				} catch (Exception e) {
					if (Log.errorEnabled()) { Log.e(LOG_TAG, "logoutAndShutdown", e); }
				}
				runOnUiThread(new Runnable() {
					public void run() {
						cancelShutDownDialog();
						PelroriaNotification.checkCancelNotification();
						stopService(new Intent(PelroriaIM.this, IMService.class));
						if (activeActivity != null) {
							activeActivity.finish();
						}
					}
				});
			}
		});
	}

	/** The app was opened again after a shutdown: it runs again. */
	public void checkShutdownOnRelaunch() {
		if (shuttingDown) {
			shuttingDown = false;
			cancelShutDownDialog();
			startService(new Intent(this, IMService.class));
		}
	}

	/* ---------------- licence ---------------- */

	public PelroriaGooglePolicy getPolicy() {
		return policy;
	}

	public License getLicense() {
		return policy != null ? policy.getLicense() : null;
	}

	public void checkLicense() {
		new PelroriaLicenseChecker(this, policy).checkAccess(this);
	}

	/** Unregisters: the server frees the client key, then the stored licence is wiped. */
	public void wipeLicense() {
		// Read on the calling thread before the task is queued, so the key sent for deletion is
		// the one held at the moment of the call.
		final License license = getLicense();
		runOnBackgroundThread(new Runnable() {
			public void run() {
				if (license != null) {
					try {
						GetLicenseKeyTask task = new GetLicenseKeyTask("delete", null, license.getClientKey(), null, null,
								new InvocationBasedPacketHandler(new LicenseResponseHandler("delete"), "licenseresponse"), Server.getInstance());
						// The request runs synchronously inside this task, so the local wipe below
						// follows it; if the request fails, it is logged and the local licence is
						// wiped anyway.
						task.setRunAsync(false);
						task.run();
					} catch (Exception e) {
						if (Log.errorEnabled()) { Log.e(LOG_TAG, "license delete", e); }
					}
				}
				policy.wipeLicense();
			}
		});
	}

	public void allow() {
		if (Log.infoEnabled()) { Log.i(LOG_TAG, "license allowed"); }
	}

	public void dontAllow() {
		dontAllow(null);
	}

	public void dontAllow(String reason) {
		if (Log.errorEnabled()) { Log.e(LOG_TAG, "license not allowed: " + reason); }
		// A null or empty reason falls back to the generic message.
		licenseError(TextUtils.isEmpty(reason) ? "This application is not licensed." : reason);
	}

	public void applicationError(ApplicationErrorCode errorCode) {
		if (Log.errorEnabled()) { Log.e(LOG_TAG, "license application error: " + errorCode); }
		licenseError("No license could be obtained for this application.");
	}

	private void licenseError(String message) {
		// The policy's licence is set to null before the long error toast, which showError posts
		// to the UI thread.
		policy.setLicense(null);
		showError(message);
	}

	/* ---------------- C2DM push ---------------- */

	/** C2DM needs Android 2.2 and the Market (Google account) on the device. */
	public boolean supportsC2DM() {
		return Build.VERSION.SDK_INT >= 8 && Util.isAndroidMarketInstalled();
	}

	public boolean isPushEnabled() {
		// Needs both the user setting and a held registration id; wentToBackground only marks the
		// app as sleeping when this is true.
		return Preferences.isPushEnabled() && PelroriaParams.getInstance().getC2DMRegistrationID() != null;
	}

	/** Registers with C2DM for the server's sender unless a registration id is already held. */
	public void prepareForC2DM() {
		if (!supportsC2DM() || !Preferences.isPushEnabled() || PelroriaParams.getInstance().getC2DMRegistrationID() != null) {
			return;
		}
		Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
		// Addressed to the Google services framework package. The app extra is a PendingIntent
		// that identifies this app, and the result comes back as a REGISTRATION broadcast, which
		// C2DMReceiver handles.
		intent.setPackage("com.google.android.gsf");
		intent.putExtra("app", PendingIntent.getBroadcast(this, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
		intent.putExtra("sender", PelroriaParams.getInstance().getC2DMSender());
		try {
			startService(intent);
		} catch (Exception e) {
			if (Log.errorEnabled()) { Log.e(LOG_TAG, "C2DM register", e); }
		}
	}

	/** The server says the push token expired: forget it, so prepareForC2DM registers again. */
	public void pushTokenExpired() {
		// Cleared both in memory and in storage, so a restart does not bring back the old id.
		PelroriaParams.getInstance().setC2DMRegistrationID(null);
		PropertiesDataSource.removeProperty(PropertiesDataSource.KEY_C2DM);
	}
}
