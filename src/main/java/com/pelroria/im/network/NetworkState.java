/*
 * Tracks, in static flags, whether the device has a network link and whether the internet can
 * actually be reached, and keeps the server connection and the on-screen connection message in
 * step with them. A connectivity broadcast triggers a recheck on a background thread; when the
 * result changes, Server is told and the active activity's message view is updated on the UI
 * thread. While a link exists but the internet cannot be reached, a timer task pings every 5
 * seconds until the internet is reachable, the link drops or the app goes inactive. A reconnecting
 * flag set by callers makes checkShowMessage show a spinner instead of hiding the message.
 */
package com.pelroria.im.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.pelroria.im.PelroriaIM;
import com.pelroria.im.Constants;
import com.pelroria.im.R;
import com.pelroria.im.controller.PelroriaActivityInterface;
import com.pelroria.im.network.server.Server;
import com.pelroria.im.util.Log;

import java.util.TimerTask;

public class NetworkState extends BroadcastReceiver implements Constants {

	/**
	 * Both flags start true, so isConnected reports connected until the first check runs.
	 */
	private static boolean internetConnectionAvailable = true;
	private static boolean internetAccessable = true;

	@Override
	public void onReceive(Context context, Intent intent) {

		if (Log.debugEnabled()) {
			Log.d(NetworkState.class.getSimpleName(), "onReceive(), isConnected=" + isConnected()
					+ ", intent=" + intent);
		}

		// Pinging can take several seconds per site, so the recheck runs on a background thread.
		PelroriaIM.getInstance().runOnBackgroundThread(new Runnable() {

			public void run() {
				// Read before the recheck so that a change in isConnected can be detected.
				boolean currentInternetConnection = isConnected();
				NetworkState.checkInternetAccess();
				if (currentInternetConnection != isConnected()) {
					networkStateChanged();
				}
				// The link is up but the sites cannot be reached, so polling continues until they
				// answer.
				if (internetConnectionAvailable && internetAccessable == false)
					startPing();
			}
		});

	}

	/**
	 * Tells Server whether the connection was lost or gained, then, if the app is active and has a
	 * message view, shows or hides the connection error on the UI thread, reading isConnected
	 * again when that runs.
	 */
	private static void networkStateChanged() {

		if (Log.debugEnabled()) {
			Log.d(NetworkState.class.getSimpleName(), "networkStateChanged");
		}

		if (!NetworkState.isConnected()) {
			Server.getInstance().connectionLost();
		} else {
			Server.getInstance().connectionGained();
		}

		if (PelroriaIM.getInstance().isActive()) {
			final PelroriaActivityInterface activity = PelroriaIM.getInstance()
					.getActivePelroriaActivity();

			if (activity != null && activity.getMessageView() != null) {
				PelroriaIM.getInstance().runOnUiThread(new Runnable() {

					public void run() {
						if (!NetworkState.isConnected())
							activity.getMessageView().showConnectionError(getErrorMessage());
						else {
							activity.getMessageView().hideMessage(false);
						}
					}
				});

			}
		}

	}

	private static TimerTask ping;

	private static void startPing() {
		// Cancelling first keeps at most one ping task in the field.
		cancelPing();
		ping = new TimerTask() {
			@Override
			public void run() {
				if (Log.debugEnabled()) {
					Log.d(NetworkState.class.getSimpleName(), "ping timer");
				}

				if (!PelroriaIM.getInstance().isActive()) {
					if (Log.debugEnabled()) {
						Log.d(NetworkState.class.getSimpleName(), "app not active, ping cancelled");
					}

					cancelPing();
					return;
				}

				NetworkInfo networkInfo = getNetworkInfo();
				if (networkInfo == null || !networkInfo.isConnected()) {
					if (Log.debugEnabled()) {
						Log.d(NetworkState.class.getSimpleName(),
								"no internet connection, ping cancelled");
					}

					// Records the lost link so later isConnected calls and error messages see it.
					internetConnectionAvailable = false;
					cancelPing();
					return;
				} else {
					internetAccessable = HttpConnection.pingWebsite();
					if (internetAccessable) {
						// Access has come back, so listeners and the message view are updated and
						// polling stops.
						networkStateChanged();
						cancelPing();
					}
				}
			}
		};
		// When the app is inactive the task is created but never scheduled; otherwise it runs at
		// once and then every 5000 ms.
		if (PelroriaIM.getInstance().isActive()) {
			PelroriaIM.getInstance().getTimer().scheduleAtFixedRate(ping, 0, 5000L);
		}
	}

	private static void cancelPing() {
		if (ping != null) {
			ping.cancel();
		}
		ping = null;
	}

	private static void checkInternetConnectionAvailable() {
		NetworkInfo networkInfo = getNetworkInfo();
		internetConnectionAvailable = networkInfo != null && networkInfo.isConnected();
	}

	/**
	 * Checks the link first and pings only when one exists; with no link, access is set to false
	 * without any network traffic.
	 */
	public static void checkInternetAccess() {
		checkInternetConnectionAvailable();
		internetAccessable = internetConnectionAvailable ? HttpConnection.pingWebsite() : false;
	}

	/**
	 * Set by setReconnectingState and cleared by removeReconnectingState, or by isConnected once
	 * both flags are true.
	 */
	static boolean reconnecting = false;

	public static boolean isConnected() {

		boolean connected = false;

		if (Log.debugEnabled()) {
			Log.d(NetworkState.class.getSimpleName(), "isConnected(): internetConnection? "
					+ internetConnectionAvailable + ", internetAccessable? " + internetAccessable);
		}

		if (internetAccessable && internetConnectionAvailable && reconnecting) {
			reconnecting = false;
		}

		// Connected only when both the link and internet access are true; link up with no access
		// gives false.
		connected = internetAccessable && internetConnectionAvailable;
		return connected;
	}

	/**
	 * Returns null when the service is missing, when there is no active network, or when the
	 * lookup throws.
	 */
	private static NetworkInfo getNetworkInfo() {
		try {
			ConnectivityManager connectivity = (ConnectivityManager) PelroriaIM.getInstance()
					.getSystemService(Context.CONNECTIVITY_SERVICE);

			return connectivity != null ? connectivity.getActiveNetworkInfo() : null;

		} catch (Exception e) {
			if (Log.errorEnabled()) {
				Log.e(NetworkState.class.getSimpleName(), e);
			}
			return null;
		}
	}

	public static boolean isNotConnected() {
		return !isConnected();
	}

	public static boolean isReconnecting() {
		return reconnecting;
	}

	/**
	 * Sets the flag first so that checkShowMessage sees it, then rechecks access off the UI thread
	 * and refreshes the message on the UI thread.
	 */
	public static void setReconnectingState() {
		reconnecting = true;

		PelroriaIM.getInstance().runOnBackgroundThread(new Runnable() {

			public void run() {
				NetworkState.checkInternetAccess();
				PelroriaIM.getInstance().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						NetworkState.checkShowMessage();
					}
				});
			}
		});
	}

	public static void removeReconnectingState() {
		reconnecting = false;

		PelroriaIM.getInstance().runOnBackgroundThread(new Runnable() {

			public void run() {
				NetworkState.checkInternetAccess();
				PelroriaIM.getInstance().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						NetworkState.checkShowMessage();
					}
				});
			}
		});
	}

	/**
	 * Chooses the "servers not available" text when a link exists and the "internet not available"
	 * text when it does not.
	 */
	public static String getErrorMessage() {
		int textId = internetConnectionAvailable ? R.string.error_servers_not_available
				: R.string.error_internet_not_available;
		return PelroriaIM.getInstance().getString(textId);
	}

	/**
	 * Returns false while showing a connection error or the reconnecting spinner, and true after
	 * hiding the message or when the activity has no message view. A connection error with the
	 * link up also restarts the ping task.
	 */
	public static boolean checkShowMessage(PelroriaActivityInterface activity) {
		boolean result = true;

		if (activity.getMessageView() != null) {
			if (NetworkState.isNotConnected()) {
				// no connection
				activity.getMessageView().showConnectionError(NetworkState.getErrorMessage());
				if (internetConnectionAvailable && !internetAccessable) {
					startPing();
				}

				result = false;
			} else if (NetworkState.isReconnecting()) {
				// we are reconnecting
				activity.getMessageView().showSpinMessage("Reconnecting", 2);

				result = false;
			} else {
				activity.getMessageView().hideMessage();
			}
		}
		return result;
	}

	/**
	 * Returns true when no activity is active, since there is nothing to update.
	 */
	public static boolean checkShowMessage() {

		PelroriaActivityInterface activity = PelroriaIM.getInstance().getActivePelroriaActivity();
		if (activity == null) {
			return true;
		}

		return checkShowMessage(activity);

	}

}
