package com.RaltaRel.Billing.Models;

/**
 * Outcome of a billing call: the store's response code (0 is success) or one of BillingHelper's
 * own negative codes, with a message.
 */
public class BillingResult {

	private int mResponse;
	private String mMessage;

	public BillingResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}

	public int getResponse() {
		return mResponse;
	}

	public String getMessage() {
		return mMessage;
	}

	public boolean isSuccess() {
		return mResponse == 0;
	}
}
