/*
 * Receives billing results for a screen: subclasses implement the four callbacks, and
 * ResponseHandler delivers answers to the registered observer. Purchase state changes are posted
 * through the given Handler, so onPurchaseStateChange runs on that handler's thread. Purchase
 * request and restore responses are called directly on the caller's thread.
 */
package com.pelroria.im.billing;

import android.app.Activity;
import android.os.Handler;

import com.pelroria.im.billing.BillingService.RequestPurchase;
import com.pelroria.im.billing.BillingService.RestoreTransactions;
import com.pelroria.im.billing.PurchaseConstants.PurchaseState;
import com.pelroria.im.billing.PurchaseConstants.ResponseCode;

public abstract class PurchaseObserver {
	private final Handler handler;

	public PurchaseObserver(Activity activity, Handler handler) {
		this.handler = handler;
	}

	public abstract void onBillingSupported(boolean supported);

	public abstract void onPurchaseStateChange(PurchaseState purchaseState, String itemId, int quantity,
			long purchaseTime, String developerPayload);

	public abstract void onRequestPurchaseResponse(RequestPurchase request, ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(RestoreTransactions request, ResponseCode responseCode);

	void postPurchaseStateChange(final PurchaseState purchaseState, final String itemId, final int quantity,
			final long purchaseTime, final String developerPayload) {
		// Posting makes the callback run later on the handler's thread, not inside the caller.
		handler.post(new Runnable() {
			public void run() {
				onPurchaseStateChange(purchaseState, itemId, quantity, purchaseTime, developerPayload);
			}
		});
	}
}
