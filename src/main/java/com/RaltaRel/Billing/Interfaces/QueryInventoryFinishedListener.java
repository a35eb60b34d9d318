/*
 * Callback delivering a query result and inventory; QueryInventory keeps the inventory only when
 * the result succeeds.
 */
package com.RaltaRel.Billing.Interfaces;

import com.RaltaRel.Billing.Models.BillingResult;
import com.RaltaRel.Billing.Models.Inventory;

public interface QueryInventoryFinishedListener {
	public void onQueryInventoryFinished(BillingResult result, Inventory inv);
}
