/*
 * Billing enums: purchase states and request response codes.
 */
package com.pelroria.im.billing;

public class PurchaseConstants {
	public enum PurchaseState {
		PURCHASED, REFUNDED, VERIFIED
	}

	public enum ResponseCode {
		RESULT_OK, RESULT_USER_CANCELED, RESULT_BILLING_UNAVAILABLE
	}
}
