/*
 * Keeps purchases keyed by SKU in insertion order. Adding a purchase whose SKU is already present
 * replaces the old one in its place, and getAllPurchases returns a new list.
 */
package com.RaltaRel.Billing.Models;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The owned purchases, kept by SKU.
 */
public class Inventory {

	private Map<String, Purchase> mPurchaseMap = new LinkedHashMap<String, Purchase>();

	public List<Purchase> getAllPurchases() {
		return new ArrayList<Purchase>(mPurchaseMap.values());
	}

	public Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}

	public void addPurchase(Purchase p) {
		mPurchaseMap.put(p.getSku(), p);
	}

	public void erasePurchase(String sku) {
		mPurchaseMap.remove(sku);
	}
}
