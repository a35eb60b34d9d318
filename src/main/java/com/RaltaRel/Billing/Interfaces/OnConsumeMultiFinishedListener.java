/*
 * Callback for a batch consume; ConsumeAll reads both lists by the same index, so result i belongs
 * to purchase i.
 */
package com.RaltaRel.Billing.Interfaces;

import com.RaltaRel.Billing.Models.BillingResult;
import com.RaltaRel.Billing.Models.Purchase;

import java.util.List;

public interface OnConsumeMultiFinishedListener {
	public void onConsumeMultiFinished(List<Purchase> purchases, List<BillingResult> results);
}
