/*
 * Bridges in-app billing to a Unity scene: each public call starts a BillingHelper operation, and
 * that operation's listener sends the outcome to the FFPurchaseController object as fields joined
 * by "|". InitPurchase must run first because it creates the helper; a successful setup then runs
 * QueryInventory, whose result is cached in inventory and read by Consume. Purchases found by the
 * query go to ConsumeAll, successful consumes erase their SKU from the cache, and successful buys
 * add to it. An exception while starting an operation is reported to that operation's Unity method
 * with the code -1008.
 */
package com.RaltaRel.Billing.Core;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.RaltaRel.Billing.Interfaces.OnBillingPurchaseFinishedListener;
import com.RaltaRel.Billing.Interfaces.OnBillingSetupFinishedListener;
import com.RaltaRel.Billing.Interfaces.OnConsumeFinishedListener;
import com.RaltaRel.Billing.Interfaces.OnConsumeMultiFinishedListener;
import com.RaltaRel.Billing.Interfaces.QueryInventoryFinishedListener;
import com.RaltaRel.Billing.Models.BillingResult;
import com.RaltaRel.Billing.Models.Inventory;
import com.RaltaRel.Billing.Models.Purchase;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

public class BillingManager {

	

	private static final String TAG = BillingManager.class.getSimpleName();

	/**
	 * Request code handed to launchPurchaseFlow in BuyItem; it is public so other classes can read
	 * the same value.
	 */
	public static final int PURCHASE_REQUEST = 10001; 

	/**
	 * Unity method names; each operation sends success and failure to the same method, so the
	 * first field, the response code, tells them apart.
	 */
	private static final String UNITY_FUNC_CONSUME = "OnConsume";
	private static final String UNITY_FUNC_QUERY_INVENTORY = "OnQueryInventory";
	private static final String UNITY_FUNC_QUERY_INVENTORY_FINISH = "OnQueryInventoryFinished";
	private static final String UNITY_FUNC_PURCHASE_INIT = "OnPurchaseInitialized";
	private static final String UNITY_FUNC_BUY_ITEM = "OnBuyItem";

	private final String UNITY_LISTNER_NAME = "FFPurchaseController";
	/**
	 * Field separator in every message; a reply built from response 7 and message "x" reads "7|x",
	 * and the Unity side splits on it.
	 */
	private final String UNITY_SPLITTER = "|";

	private Activity mContext;

	private BillingHelper mHelper;
	/**
	 * Stays null until a query succeeds, so Consume cannot find a purchase before then.
	 */
	private Inventory inventory = null;
	
	/**
	 * Set by InitPurchase and handed to queryInventoryAsync each time QueryInventory runs.
	 */
	public ArrayList<String> productList = null;
	
	public BillingManager (Activity cont)
	{
		mContext = cont;
	}
	
	public void InitPurchase(ArrayList<String> products,String base64EncodedPublicKey, boolean bDebugLog)
	{
		try
		{
			// Stored before setup starts because the QueryInventory run from the setup listener
			// reads it.
			productList = products;
			
			mHelper = new BillingHelper(mContext,base64EncodedPublicKey);
			mHelper.enableDebugLogging(bDebugLog);
			
			mHelper.startSetup(new OnBillingSetupFinishedListener() {
				public void onSetupFinished(BillingResult result) {
					// Unity hears the setup result as "response|message" before anything else,
					// whether or not setup succeeded; only a success goes on to the inventory
					// query.
					UnityPlayer.UnitySendMessage(UNITY_LISTNER_NAME, UNITY_FUNC_PURCHASE_INIT, Integer.toString(result.getResponse()) + UNITY_SPLITTER + result.getMessage());
					
					if (result.isSuccess()) {						
						QueryInventory();
					}
				}				
			
			});
			
		}
		catch(Exception ex)
		{
			// Error to unity.
			UnityPlayer.UnitySendMessage(UNITY_LISTNER_NAME, UNITY_FUNC_PURCHASE_INIT, Integer.toString(-1008) + UNITY_SPLITTER + ex.getMessage());
			
			Log.d(TAG, ex.getMessage());
		}
		
	}
	
	/**
	 * Needs mHelper from InitPurchase; without it the call throws inside the try and Unity gets
	 * -1008 on OnQueryInventoryFinished.
	 */
	public void QueryInventory()
	{
		QueryInventoryFinishedListener mQueryFinishedListener = null;
		try
		{
			mQueryFinishedListener = new QueryInventoryFinishedListener() {
			    public void onQueryInventoryFinished(BillingResult result, Inventory inv) {
			                    
			        if (result.isSuccess()) {
			        	inventory = inv;
			        	
			        	StringBuilder info = new StringBuilder();
			        	// Each purchase adds four fields, json|signature|sku|state, and records
			        	// are joined by the same separator; two purchases give eight fields with
			        	// seven separators, so Unity must read the list in groups of four.
			        	List<Purchase> allPurchase = inventory.getAllPurchases();
			        	List<Purchase> needConsumeList = new ArrayList<Purchase>();
			        	boolean firstItem = true;
			        	for(Purchase p : allPurchase)
			        	{
			        		if(firstItem == true)
			        		{
			        			firstItem = false;
			        		}
			        		else
			        		{
			        			info.append(UNITY_SPLITTER);
			        		}
			        		
			        		info.append(p.getOriginalJson());
			        		info.append(UNITY_SPLITTER);
			        		info.append(p.getSignature());
			        		info.append(UNITY_SPLITTER);
			        		info.append(p.getSku());
			        		info.append(UNITY_SPLITTER);
			        		info.append(p.getPurchaseState());
			        		
			        		// Every purchase whose state is not 2 gets consumed.
			        		if(p.getPurchaseState() != 2)
			        		{
			        			needConsumeList.add(p);
							}
			        	}
			        	
			        	// ConsumeAll starts before the inventory string is sent, and its results
			        	// reach Unity separately as OnConsume messages; the string is already
			        	// built, so later erasures from the cache do not change it.
			        	if(needConsumeList.size() > 0)
							ConsumeAll(needConsumeList);
			        	
			        	UnityPlayer.UnitySendMessage(UNITY_LISTNER_NAME, UNITY_FUNC_QUERY_INVENTORY, info.toString());
			        }
			        
			        // Sent for success and failure alike, and after OnQueryInventory when the
			        // query succeeded, so Unity can take it as the end of the query.
			        UnityPlayer.UnitySendMessage(UNITY_LISTNER_NAME, UNITY_FUNC_QUERY_INVENTORY_FINISH, Integer.toString(result.getResponse()) + UNITY_SPLITTER + result.getMessage());
				}
			};

			mHelper.queryInventoryAsync(true, productList, mQueryFinishedListener);
			
		}
		catch(Exception ex)
		{
			// Error to unity.
			UnityPlayer.UnitySendMessage(UNITY_LISTNER_NAME, UNITY_FUNC_QUERY_INVENTORY_FINISH, Integer.toString(-1008) + UNITY_SPLITTER + ex.getMessage());
		}		
	}
	
	/**
	 * Each result becomes its own OnConsume message, "response|message", extended with
	 * "|json|signature" when that consume succeeded.
	 */
	public void ConsumeAll(List<Purchase> lPurchase)
	{
		OnConsumeMultiFinishedListener mConsumeFinishListner = null;
		try
		{
			mConsumeFinishListner = new OnConsumeMultiFinishedListener() {
				public void onConsumeMultiFinished(List<Purchase> purchases, List<BillingResult> results) {
				
					// Takes the purchase at the same index as each result, relying on both lists
					// matching in length and order.
					for(int i =0; i<results.size(); i++)
					{
						BillingResult result = results.get(i);
						Purchase purchase = purchases.get(i);
						
						StringBuilder callbackResult = new StringBuilder();
						callbackResult.append(Integer.toString(result.getResponse()));
						callbackResult.append(UNITY_SPLITTER);
						callbackResult.append(result.getMessage());						
						
						if (result.isSuccess()) {	
							callbackResult.append(UNITY_SPLITTER);
				    		callbackResult.append(purchase.getOriginalJson());
				    		callbackResult.append(UNITY_SPLITTER);
				    		callbackResult.append(purchase.getSignature());
			            
				    		// ConsumeAll is public and may run before any query succeeded, when
				    		// there is no cache to update.
				    		if(inventory != null)
				    			inventory.erasePurchase(purchase.getSku());
						}
						
						UnityPlayer.UnitySendMessage(UNITY_LISTNER_NAME, UNITY_FUNC_CONSUME, callbackResult.toString());
					}
				}
			};
			
			mHelper.consumeAsync(lPurchase,mConsumeFinishListner);
		}
		catch(Exception ex)
		{
			// Error to unity.
			UnityPlayer.UnitySendMessage(UNITY_LISTNER_NAME, UNITY_FUNC_CONSUME, Integer.toString(-1008) + UNITY_SPLITTER + ex.getMessage());
			
			Log.d(TAG, "BillingManager::ConsumeAll Exception : " + ex.getMessage());
		}
	}
	
	/**
	 * Reports through OnConsume in the same format as ConsumeAll.
	 */
	public void Consume(String SKU)
	{
		OnConsumeFinishedListener mConsumeFinishListner  = null;
		
		try
		{
			mConsumeFinishListner = new OnConsumeFinishedListener() {
				public void onConsumeFinished(Purchase purchase, BillingResult result) {
					
					StringBuilder callbackResult = new StringBuilder();
					callbackResult.append(Integer.toString(result.getResponse()));
					callbackResult.append(UNITY_SPLITTER);
					callbackResult.append(result.getMessage());						
					
					if (result.isSuccess()) {	
						callbackResult.append(UNITY_SPLITTER);
			    		callbackResult.append(purchase.getOriginalJson());
			    		callbackResult.append(UNITY_SPLITTER);
			    		callbackResult.append(purchase.getSignature());
		            
			    		if(inventory != null)
			    			inventory.erasePurchase(purchase.getSku());
					}
					
					UnityPlayer.UnitySendMessage(UNITY_LISTNER_NAME, UNITY_FUNC_CONSUME, callbackResult.toString());
				}
			};
			
			
			// The purchase comes from the cached inventory; if no query has succeeded, inventory
			// is null, the call throws, and the catch reports -1008.
			mHelper.consumeAsync(inventory.getPurchase(SKU),mConsumeFinishListner);

		}
		catch(Exception ex)
		{
			// Error to unity.
			UnityPlayer.UnitySendMessage(UNITY_LISTNER_NAME, UNITY_FUNC_CONSUME, Integer.toString(-1008) + UNITY_SPLITTER + ex.getMessage());
			
			Log.d(TAG, "BillingManager::Consume Exception : " + ex.getMessage());
		}
	}
	
	/**
	 * developerPayload goes to the helper with the SKU; the outcome is sent to OnBuyItem.
	 */
	public void BuyItem(String SKU, String developerPayload)
	{
		OnBillingPurchaseFinishedListener mPurchaseFinishedListener = null;
		
		try
		{
			mPurchaseFinishedListener = new OnBillingPurchaseFinishedListener()
			{
				public void onPurchaseFinished(BillingResult result, Purchase purchase) {
					
					StringBuilder callbackResult = new StringBuilder();
					callbackResult.append(Integer.toString(result.getResponse()));
					callbackResult.append(UNITY_SPLITTER);
					callbackResult.append(result.getMessage());						
					
					// A success sends six fields, response|message|json|signature|sku|state, two
					// more than a consume reply.
					if (result.isSuccess()) {	
			    		callbackResult.append(UNITY_SPLITTER);
			    		callbackResult.append(purchase.getOriginalJson());
			    		callbackResult.append(UNITY_SPLITTER);
			    		callbackResult.append(purchase.getSignature());
			    		
			    		callbackResult.append(UNITY_SPLITTER);
			    		callbackResult.append(purchase.getSku());
			    		
			    		callbackResult.append(UNITY_SPLITTER);
			    		callbackResult.append(purchase.getPurchaseState());
		    
	    				// Adding the purchase to the cache lets a later Consume(SKU) find it
	    				// without a new query.
	    				if(inventory != null)
	    					inventory.addPurchase(purchase);
					}
					
					UnityPlayer.UnitySendMessage(UNITY_LISTNER_NAME, UNITY_FUNC_BUY_ITEM, callbackResult.toString());
				}
			};

			mHelper.launchPurchaseFlow(mContext, SKU, PURCHASE_REQUEST, mPurchaseFinishedListener, developerPayload);
			
		}
		catch(Exception ex)
		{
			// Error to unity.
			UnityPlayer.UnitySendMessage(UNITY_LISTNER_NAME, UNITY_FUNC_BUY_ITEM, Integer.toString(-1008) + UNITY_SPLITTER + ex.getMessage());
		}
	}
	
	/**
	 * Returns the helper's answer; needs mHelper, so InitPurchase must have run.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Pass on the activity result to the helper for handling
		return mHelper.handleActivityResult(requestCode, resultCode, data);
	}
	
	public void dispose()
	{
		if(mHelper != null)
			mHelper.dispose();
		
		// Clearing the field makes a second dispose do nothing; later calls that start an
		// operation then throw inside their try blocks and report -1008.
		mHelper = null;
	}
}
