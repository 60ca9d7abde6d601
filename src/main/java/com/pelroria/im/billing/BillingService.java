package com.pelroria.im.billing;

import android.content.Context;

import com.pelroria.im.billing.PurchaseConstants.ResponseCode;
import com.pelroria.im.util.Log;

/**
 * Client of the Market in-app billing service. No Market billing service answers on this host, so
 * billing is unsupported: requests are answered RESULT_BILLING_UNAVAILABLE and nothing is purchased.
 */
public class BillingService {
	private static final String LOG_TAG = "BillingService";

	public class RequestPurchase {
		public final String productId;
		public final String developerPayload;

		RequestPurchase(String productId, String developerPayload) {
			this.productId = productId;
			this.developerPayload = developerPayload;
		}
	}

	public class RestoreTransactions {
	}

	public void setContext(Context context) {
		// no Market billing service to bind to with it
	}

	public boolean checkBillingSupported() {
		if (Log.debugEnabled()) {
			Log.d(LOG_TAG, "checkBillingSupported: no Market billing service");
		}
		return false;
	}

	public boolean requestPurchase(String productId, String developerPayload) {
		ResponseHandler.responseCodeReceived(new RequestPurchase(productId, developerPayload), ResponseCode.RESULT_BILLING_UNAVAILABLE);
		return false;
	}

	public boolean restoreTransactions() {
		ResponseHandler.responseCodeReceived(new RestoreTransactions(), ResponseCode.RESULT_BILLING_UNAVAILABLE);
		return false;
	}

	public void unbind() {
	}
}
