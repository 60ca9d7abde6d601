/*
 * Keeps one static observer. Every method is synchronized on the class, so registering and
 * delivering never interleave. An answer that arrives while no observer is registered is dropped.
 */
package com.pelroria.im.billing;

import com.pelroria.im.billing.BillingService.RequestPurchase;
import com.pelroria.im.billing.BillingService.RestoreTransactions;
import com.pelroria.im.billing.PurchaseConstants.PurchaseState;
import com.pelroria.im.billing.PurchaseConstants.ResponseCode;

/**
 * Hands the billing answers to the registered PurchaseObserver.
 */
public class ResponseHandler {
	/**
	 * Only the latest registered observer receives answers; registering null stops delivery.
	 */
	private static PurchaseObserver purchaseObserver;

	public static synchronized void register(PurchaseObserver observer) {
		purchaseObserver = observer;
	}

	public static synchronized void purchaseResponse(PurchaseState purchaseState, String itemId, int quantity,
			long purchaseTime, String developerPayload) {
		if (purchaseObserver != null) {
			// Goes through postPurchaseStateChange, so the observer sees the change on its
			// handler's thread.
			purchaseObserver.postPurchaseStateChange(purchaseState, itemId, quantity, purchaseTime, developerPayload);
		}
	}

	public static synchronized void responseCodeReceived(RequestPurchase request, ResponseCode responseCode) {
		if (purchaseObserver != null) {
			// Called directly on the caller's thread while the class lock is held.
			purchaseObserver.onRequestPurchaseResponse(request, responseCode);
		}
	}

	public static synchronized void responseCodeReceived(RestoreTransactions request, ResponseCode responseCode) {
		if (purchaseObserver != null) {
			purchaseObserver.onRestoreTransactionsResponse(request, responseCode);
		}
	}
}
