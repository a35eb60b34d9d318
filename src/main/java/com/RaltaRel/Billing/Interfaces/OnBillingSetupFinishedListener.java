/*
 * Callback receiving the setup outcome; InitPurchase queries the inventory when it succeeds.
 */
package com.RaltaRel.Billing.Interfaces;

import com.RaltaRel.Billing.Models.BillingResult;

public interface OnBillingSetupFinishedListener {
	public void onSetupFinished(BillingResult result);
}
