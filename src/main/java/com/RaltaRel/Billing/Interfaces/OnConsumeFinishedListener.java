/*
 * Callback for one consumed purchase and its result; Consume reports it and drops the SKU.
 */
package com.RaltaRel.Billing.Interfaces;

import com.RaltaRel.Billing.Models.BillingResult;
import com.RaltaRel.Billing.Models.Purchase;

public interface OnConsumeFinishedListener {
	public void onConsumeFinished(Purchase purchase, BillingResult result);
}
