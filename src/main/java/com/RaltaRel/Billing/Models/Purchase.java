/*
 * Parses the purchase JSON once, in the constructor, and keeps the raw string and signature
 * unchanged for reporting.
 */
package com.RaltaRel.Billing.Models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the store reports it: its purchase data JSON and the signature over it.
 */
public class Purchase {

	private String mOriginalJson;
	private String mSignature;
	private String mSku;
	private int mPurchaseState;
	private String mToken;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;

		JSONObject o = new JSONObject(jsonPurchaseInfo);
		// getString throws JSONException when productId is absent, so no Purchase exists without a
		// SKU. The optional fields fall back to 0 and an empty string.
		mSku = o.getString("productId");
		mPurchaseState = o.optInt("purchaseState");
		mToken = o.optString("purchaseToken");
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}

	public String getSku() {
		return mSku;
	}

	public int getPurchaseState() {
		return mPurchaseState;
	}

	public String getToken() {
		return mToken;
	}
}
