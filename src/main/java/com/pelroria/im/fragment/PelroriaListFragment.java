/*
 * Base for the app's list screens. It keeps its instance across configuration changes, requires a
 * PelroriaActivityInterface host and ties notification subscriptions to the resumed state.
 * Subclasses supply notificationRegistrations, which is called in onResume to register and again
 * in onPause to unregister, and they implement refresh and getName.
 */
package com.pelroria.im.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;

import com.pelroria.im.Constants;
import com.pelroria.im.NotificationCenter;
import com.pelroria.im.NotificationRegistration;
import com.pelroria.im.controller.PelroriaActivityInterface;
import com.pelroria.im.controller.PelroriaFragmentActivity;
import com.pelroria.im.network.NetworkState;

public abstract class PelroriaListFragment extends ListFragment implements Constants {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setRetainInstance(true);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Checking at attach time keeps the cast in getPelroriaActivity from failing later;
		// getFragmentActivity casts to a different class that is not checked here.
		if (!(activity instanceof PelroriaActivityInterface)) {
			throw new ClassCastException(activity.toString() + " must implement PelroriaActivityInterface");
		}
	}

	/**
	 * The default empty array subscribes to nothing; it is called separately on resume and on
	 * pause, so the unregister step works on a second result.
	 */
	protected NotificationRegistration[] notificationRegistrations() {
		return new NotificationRegistration[0];
	}

	@Override
	public void onResume() {
		super.onResume();

		NotificationRegistration[] notifications = notificationRegistrations();
		for (NotificationRegistration notification : notifications) {
			NotificationCenter.sharedCenter().registerNotification(notification);
		}

		// check the network state and show a message if needed
		NetworkState.checkShowMessage();
	}

	@Override
	public void onPause() {
		super.onPause();

		for (NotificationRegistration notification : notificationRegistrations()) {
			NotificationCenter.sharedCenter().unregisterNotification(notification);
		}
	}

	public abstract void refresh();

	public PelroriaActivityInterface getPelroriaActivity() {
		return (PelroriaActivityInterface) getActivity();
	}

	public PelroriaFragmentActivity getFragmentActivity() {
		return (PelroriaFragmentActivity) getActivity();
	}

	// used to override the animation
	@Override
	public void startActivity(Intent intent) {
		// Turns off the launch animation both through the intent flag and by overriding the
		// pending transition with 0, 0 right after starting.
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		super.startActivity(intent);
		getActivity().overridePendingTransition(0, 0);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		super.startActivityForResult(intent, requestCode);
		getActivity().overridePendingTransition(0, 0);
	}

	public abstract String getName();
}
