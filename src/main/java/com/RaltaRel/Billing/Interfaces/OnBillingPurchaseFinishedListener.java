/*
 * Callback receiving the result and purchase when a purchase flow ends; BuyItem forwards both to
 * Unity.
 */
package com.RaltaRel.Billing.Interfaces;

import com.RaltaRel.Billing.Models.BillingResult;
import com.RaltaRel.Billing.Models.Purchase;

public interface OnBillingPurchaseFinishedListener {
	public void onPurchaseFinished(BillingResult result, Purchase info);
}
