/*
 * Handles in-app billing for the single "no_ads" item. The constructor ties a BillingService to
 * the activity and registers an observer with ResponseHandler. requestRemoveAdsPurchase and
 * requestRestorePurchases send requests, and the inner observer's callbacks handle the results.
 * Both request methods need a server session and billing support before they call the billing
 * service, and they show errors only when the activity implements PelroriaActivityInterface. The
 * observer updates AdManager and tells the listener true only for a verified purchase and false
 * otherwise. onDestroy unbinds the service and clears every field, so it must be the last call.
 */
package com.pelroria.im.billing;

import android.app.Activity;
import android.os.Handler;

import com.pelroria.im.PelroriaIM;
import com.pelroria.im.ads.AdManager;
import com.pelroria.im.billing.BillingService.RequestPurchase;
import com.pelroria.im.billing.BillingService.RestoreTransactions;
import com.pelroria.im.billing.PurchaseConstants.PurchaseState;
import com.pelroria.im.billing.PurchaseConstants.ResponseCode;
import com.pelroria.im.controller.PelroriaActivityInterface;
import com.pelroria.im.network.server.Server;
import com.pelroria.im.util.Log;

public class AdsInAppPurchaseService {
	/**
	 * Product identifier passed to requestPurchase; it is the only item this class requests.
	 */
	static final public String ITEM_ID = "no_ads";

	Activity activity;

	InAppPurchaseServiceListener removeAdsListener;
	/**
	 * Created on the thread that runs the constructor and handed to the observer's superclass.
	 */
	Handler purchaseHandler;
    PurchaseObserver purchaseObserver;
    BillingService billingService;

	public AdsInAppPurchaseService(Activity activity,
			InAppPurchaseServiceListener listener) {
		this.activity = activity;
		removeAdsListener = listener;
		purchaseHandler = new Handler();
		purchaseObserver = new AdsInAppPurchaseObserver(purchaseHandler);
	        billingService = new BillingService();
	        billingService.setContext( activity );
	        // Registers the observer with ResponseHandler; its overrides below handle the outcomes
	        // of requests made through billingService.
	        ResponseHandler.register(purchaseObserver);
	}

	public void requestRemoveAdsPurchase() {
		// Without a session no request is sent, and the login error appears only if the activity
		// implements PelroriaActivityInterface.
		if (Server.getInstance().hasSession() == false) {
			if (activity instanceof PelroriaActivityInterface) {
				((PelroriaActivityInterface) activity).getMessageView()
						.showError("Please Login to your account first.");
			}
		} else if (!billingService.checkBillingSupported()) {
			if (activity instanceof PelroriaActivityInterface) {
				((PelroriaActivityInterface) activity).getMessageView()
						.showError(
								"Sorry, we can't connect to the Market to process this transaction. Please check your connection and try again later.");
			}
		} else {
			// Requests the no_ads item with a null second argument; the outcome is reported later
			// through onRequestPurchaseResponse and onPurchaseStateChange.
			billingService.requestPurchase(ITEM_ID, null);
		}
	}

	/**
	 * skipMessage suppresses only the login error; when billing is unsupported this method does
	 * nothing and shows no message either way.
	 */
	public void requestRestorePurchases(boolean skipMessage) {
		if (Log.debugEnabled()) {
			Log.d("AdsInAppPurchaseService",
					"requestRestorePurchases, session? " + Server.getInstance().hasSession());
		}

		if (Server.getInstance().hasSession() == false) {
			if (activity instanceof PelroriaActivityInterface) {
				if (!skipMessage) {
					((PelroriaActivityInterface) activity).getMessageView()
							.showError("Please Login to your account first.");
				}
			}
		} else if (billingService.checkBillingSupported()) {
			billingService.restoreTransactions();
		}
	}

	public void onDestroy() {
		// Release all services bound to this activity
		if (billingService != null) {
			// The null check makes repeated calls harmless, because after the first call
			// billingService is null and this block is skipped.
			billingService.unbind();
			billingService = null;
			activity = null;
			removeAdsListener = null;
			purchaseHandler = null;
			purchaseObserver = null;
		}
	}

	private class AdsInAppPurchaseObserver extends PurchaseObserver {
		private static final String LOG_TAG = "AdsInAppPurchaseObserver";

		public AdsInAppPurchaseObserver(Handler handler) {
			// Passes the outer activity, so that field must already be set when the observer is
			// built, as the constructor ensures.
			super(AdsInAppPurchaseService.this.activity, handler);
		}

		@Override
		public void onBillingSupported(boolean supported) {
			if (!supported) {
				if (activity instanceof PelroriaActivityInterface) {
					((PelroriaActivityInterface) activity)
							.getMessageView()
							.showError("Sorry, in-app purchases are not supported.");
				}
			}
		}

		@Override
		public void onPurchaseStateChange(PurchaseState purchaseState,
				String itemId, int quantity, long purchaseTime,
				String developerPayload) {
			// Only VERIFIED reports true; PURCHASED without verification and REFUNDED both revert
			// to ads and report false, and other states are ignored.
			if (purchaseState == PurchaseState.VERIFIED) {
				if (Log.debugEnabled()) {
					Log.d(LOG_TAG, "In-App Purchase Verified");
				}

				AdManager.getInstance().removeAdsPurchased();

				if (removeAdsListener != null) {
					removeAdsListener.purchaseStateChanged(true);
				}
			} else if (purchaseState == PurchaseState.PURCHASED) {
				if (Log.debugEnabled()) {
					Log.d(LOG_TAG, "In-App Purchase Purchsed, Not Verified");
				}

				AdManager.getInstance().removeAdsNotPurchased();

				if (removeAdsListener != null) {
					removeAdsListener.purchaseStateChanged(false);
				}

				// Show cannot verify message
				PelroriaIM.getInstance().getHandler().post(new Runnable() {
					public void run() {
						if (activity instanceof PelroriaActivityInterface) {
							if (((PelroriaActivityInterface) activity)
									.getMessageView() != null) {
								((PelroriaActivityInterface) activity)
										.getMessageView()
										.showError(
												"Sorry, there was an issue verifying your purchase.");
							}
						}
					}
				});
			} else if (purchaseState == PurchaseState.REFUNDED) {
				if (Log.debugEnabled()) {
					Log.d(LOG_TAG, "In-App Purchase Refunded");
				}

				AdManager.getInstance().removeAdsNotPurchased();

				if (removeAdsListener != null) {
					removeAdsListener.purchaseStateChanged(false);
				}
			}
		}

		@Override
		public void onRequestPurchaseResponse(RequestPurchase request,
				ResponseCode responseCode) {
			if (Log.infoEnabled()) {
				Log.i(LOG_TAG, "in-app purchase: " + responseCode);
			}

			// RESULT_OK does nothing here; the ad state changes only when onPurchaseStateChange
			// reports the item.
			if (responseCode == ResponseCode.RESULT_OK) {
			} else {
				// A user cancel reports false with no message, while every other failure code
				// shows an error on the UI thread and then reports false.
				if (responseCode == ResponseCode.RESULT_USER_CANCELED) {
					if (removeAdsListener != null) {
						removeAdsListener.purchaseStateChanged(false);
					}
				} else {
					PelroriaIM.getInstance().runOnUiThread(new Runnable() {
						public void run() {
							if (activity instanceof PelroriaActivityInterface) {
								((PelroriaActivityInterface) activity)
										.getMessageView()
										.showError(
												"Sorry, there was a problem processing the remove ads purchase.");
							}
						}
					});

					if (removeAdsListener != null) {
						removeAdsListener.purchaseStateChanged(false);
					}
				}
			}
		}

		@Override
		public void onRestoreTransactionsResponse(
				RestoreTransactions request, ResponseCode responseCode) {
			// Restore results are only logged here; any restored item state comes through
			// onPurchaseStateChange.
			if (responseCode == ResponseCode.RESULT_OK) {
				if (Log.infoEnabled()) {
					Log.i(LOG_TAG, "completed RestoreTransactions request");
				}
			} else {
				if (Log.infoEnabled()) {
					Log.i(LOG_TAG, "RestoreTransactions error: " + responseCode);
				}
			}
		}
	}

	public interface InAppPurchaseServiceListener {
		/**
		 * Receives true only after a verified purchase, and false after unverified, refunded,
		 * cancelled or failed purchases.
		 */
		public void purchaseStateChanged(boolean remoed_ads);
	}
}
