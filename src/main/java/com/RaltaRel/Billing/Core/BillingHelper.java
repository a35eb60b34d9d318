/*
 * Binds to the store's billing service and wraps its calls. startSetup binds, and once connected
 * stores the binder in mService and reports whether inapp billing is supported. Every other call
 * gets that binder through checkSetup, which throws until setup has connected. Inventory queries
 * and consumes make their remote calls on an AsyncTask thread, and their outcomes return through
 * post, which runs them on the main looper and skips them once dispose has run. A purchase spans
 * two calls: launchPurchaseFlow opens the store screen and records the request code and listener,
 * then handleActivityResult verifies the answer and delivers it.
 */
package com.RaltaRel.Billing.Core;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.RaltaRel.Billing.Interfaces.OnBillingPurchaseFinishedListener;
import com.RaltaRel.Billing.Interfaces.OnBillingSetupFinishedListener;
import com.RaltaRel.Billing.Interfaces.OnConsumeFinishedListener;
import com.RaltaRel.Billing.Interfaces.OnConsumeMultiFinishedListener;
import com.RaltaRel.Billing.Interfaces.QueryInventoryFinishedListener;
import com.RaltaRel.Billing.Models.BillingResult;
import com.RaltaRel.Billing.Models.Inventory;
import com.RaltaRel.Billing.Models.Purchase;
import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Talks to the Play Store's in-app billing service (API 3, type "inapp"). Store calls that may
 * block run off the UI thread; every listener is called on the UI thread. Results carry the
 * store's response code, or one of the negative codes below; BillingManager adds -1008 for an
 * unknown error.
 */
public class BillingHelper {

	private static final String TAG = BillingHelper.class.getSimpleName();

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	public static final int HELPER_REMOTE_EXCEPTION = -1001;
	public static final int HELPER_BAD_RESPONSE = -1002;
	public static final int HELPER_VERIFICATION_FAILED = -1003;
	public static final int HELPER_SEND_INTENT_FAILED = -1004;
	public static final int HELPER_USER_CANCELLED = -1005;
	public static final int HELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
	public static final int HELPER_MISSING_TOKEN = -1007;

	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE_INAPP = "inapp";

	private Activity mContext;
	private String mSignatureBase64;
	private boolean mDebugLog = false;
	private boolean mDisposed = false;
	private Handler mHandler = new Handler(Looper.getMainLooper());

	private ServiceConnection mServiceConn;
	/**
	 * Written by the connection callbacks on the main thread and read from callers' threads, hence
	 * volatile; it is null before connection, after a disconnect and after dispose.
	 */
	private volatile IInAppBillingService mService;

	/**
	 * Only one purchase is tracked at a time. A second launchPurchaseFlow before the first answer
	 * replaces both fields, and the first answer is then matched against the new request code.
	 */
	private int mRequestCode;
	private OnBillingPurchaseFinishedListener mPurchaseListener;

	public BillingHelper(Activity context, String base64PublicKey) {
		mContext = context;
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	/**
	 * The outcome arrives later through the listener. Until onServiceConnected has run, mService
	 * is null and every other call throws IllegalStateException from checkSetup.
	 */
	public void startSetup(final OnBillingSetupFinishedListener listener) {
		mServiceConn = new ServiceConnection() {
			public void onServiceDisconnected(ComponentName name) {
				logDebug("Billing service disconnected.");
				// Later calls throw from checkSetup until a reconnect. If the system reconnects,
				// onServiceConnected runs again and calls the setup listener a second time.
				mService = null;
			}

			public void onServiceConnected(ComponentName name, IBinder service) {
				logDebug("Billing service connected.");
				mService = IInAppBillingService.Stub.asInterface(service);
				BillingResult result;
				try {
					int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
					result = new BillingResult(response, response == BILLING_RESPONSE_RESULT_OK
							? "Setup successful." : "In-app billing is not supported.");
				} catch (RemoteException e) {
					result = new BillingResult(HELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
				}
				final BillingResult setupResult = result;
				post(() -> listener.onSetupFinished(setupResult));
			}
		};

		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// When bindService returns false nothing was bound, so mServiceConn is cleared to keep
		// dispose from unbinding it, and the listener gets code 3.
		if (!mContext.bindService(serviceIntent, mServiceConn, Activity.BIND_AUTO_CREATE)) {
			mServiceConn = null;
			post(() -> listener.onSetupFinished(new BillingResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable on device.")));
		}
	}

	/**
	 * Reads the owned purchases, every page of them, and verifies each signature. SKU details are
	 * not fetched, so the flag and the SKU list are not used.
	 */
	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
			final QueryInventoryFinishedListener listener) {
		// Checked on the caller's thread, so a missing service throws to the caller and not inside
		// the task. The task then keeps using this snapshot even if the field is cleared later.
		final IInAppBillingService service = checkSetup();
		AsyncTask.execute(() -> {
			Inventory inventory = new Inventory();
			BillingResult result = new BillingResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
			try {
				String continueToken = null;
				do {
					Bundle owned = service.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
					int response = getResponseCode(owned);
					if (response != BILLING_RESPONSE_RESULT_OK) {
						result = new BillingResult(response, "Error refreshing inventory.");
						break;
					}
					ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
					ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
					if (data == null || signatures == null) {
						result = new BillingResult(HELPER_BAD_RESPONSE, "Bad response while refreshing inventory.");
						break;
					}
					for (int i = 0; i < data.size(); i++) {
						if (!verifyPurchase(data.get(i), signatures.get(i))) {
							result = new BillingResult(HELPER_VERIFICATION_FAILED, "Signature verification failed for a purchase.");
							// This break leaves only the for loop; the while condition then sees
							// the failed result and stops paging. Purchases verified before the
							// bad one stay in the inventory: with three purchases and a bad second
							// one, the listener gets -1003 and an inventory holding the first.
							break;
						}
						// Inventory keys by SKU, so a later purchase of the same SKU replaces an
						// earlier one.
						inventory.addPurchase(new Purchase(data.get(i), signatures.get(i)));
					}
					continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
				} while (result.isSuccess() && !TextUtils.isEmpty(continueToken));
			} catch (RemoteException e) {
				result = new BillingResult(HELPER_REMOTE_EXCEPTION, "RemoteException while refreshing inventory.");
			} catch (JSONException e) {
				result = new BillingResult(HELPER_BAD_RESPONSE, "Bad purchase data while refreshing inventory.");
			}
			final BillingResult queryResult = result;
			// The inventory is passed even on failure and may hold the purchases read before the
			// error.
			post(() -> listener.onQueryInventoryFinished(queryResult, inventory));
		});
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			final OnBillingPurchaseFinishedListener listener, String extraData) {
		IInAppBillingService service = checkSetup();
		BillingResult failure;
		try {
			Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			int response = getResponseCode(buyIntentBundle);
			if (response == BILLING_RESPONSE_RESULT_OK) {
				logDebug("Launching buy intent for " + sku);
				// Recorded before the screen starts so the answer can be matched. The answer
				// arrives through the activity's onActivityResult, which has to hand it to
				// handleActivityResult.
				mRequestCode = requestCode;
				mPurchaseListener = listener;
				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
			failure = new BillingResult(response, "Unable to buy item.");
		} catch (IntentSender.SendIntentException e) {
			failure = new BillingResult(HELPER_SEND_INTENT_FAILED, "Failed to send intent.");
		} catch (RemoteException e) {
			failure = new BillingResult(HELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow.");
		}
		// A SendIntentException comes after both fields were set. Clearing the listener here keeps
		// a later answer under this request code from reaching it a second time.
		mPurchaseListener = null;
		final BillingResult result = failure;
		post(() -> listener.onPurchaseFinished(result, null));
	}

	/**
	 * Takes the store's answer to the purchase screen started by launchPurchaseFlow. Returns false
	 * for any other request.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// With request code 10001 recorded, a result for any other code returns false and calls
		// nothing. So does any result once the pending listener has been used or cleared.
		if (requestCode != mRequestCode || mPurchaseListener == null)
			return false;

		OnBillingPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;
		BillingResult result;
		Purchase purchase = null;

		if (resultCode == Activity.RESULT_CANCELED) {
			result = new BillingResult(HELPER_USER_CANCELLED, "User canceled.");
		} else if (resultCode != Activity.RESULT_OK) {
			result = new BillingResult(HELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
		} else if (data == null) {
			result = new BillingResult(HELPER_BAD_RESPONSE, "Null data in purchase result.");
		} else {
			// getExtras may be null and a missing RESPONSE_CODE counts as 0, so only an explicit
			// nonzero code fails here.
			int response = getResponseCode(data.getExtras());
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			logDebug("Purchase result: " + response + " " + purchaseData);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				result = new BillingResult(response, "Problem purchasing item.");
			} else if (purchaseData == null || signature == null) {
				result = new BillingResult(HELPER_BAD_RESPONSE, "Purchase data or signature missing.");
			} else if (!verifyPurchase(purchaseData, signature)) {
				result = new BillingResult(HELPER_VERIFICATION_FAILED, "Signature verification failed.");
			} else {
				try {
					purchase = new Purchase(purchaseData, signature);
					result = new BillingResult(BILLING_RESPONSE_RESULT_OK, "Success");
				} catch (JSONException e) {
					result = new BillingResult(HELPER_BAD_RESPONSE, "Failed to parse purchase data.");
				}
			}
		}
		// Called directly, not through post, so it runs on the thread that called
		// handleActivityResult. After dispose the listener is already null and the first check
		// returns false.
		listener.onPurchaseFinished(result, purchase);
		return true;
	}

	public void consumeAsync(Purchase purchase, final OnConsumeFinishedListener listener) {
		if (purchase == null)
			throw new IllegalArgumentException("No purchase of that item to consume.");
		consumeAsync(Collections.singletonList(purchase), new OnConsumeMultiFinishedListener() {
			public void onConsumeMultiFinished(List<Purchase> purchases, List<BillingResult> results) {
				listener.onConsumeFinished(purchases.get(0), results.get(0));
			}
		});
	}

	/**
	 * Results line up with purchases by index: each branch of the loop adds exactly one result, so
	 * results.get(i) belongs to purchases.get(i). Purchases are consumed one after another on one
	 * background thread.
	 */
	public void consumeAsync(final List<Purchase> purchases, final OnConsumeMultiFinishedListener listener) {
		final IInAppBillingService service = checkSetup();
		AsyncTask.execute(() -> {
			final List<BillingResult> results = new ArrayList<BillingResult>();
			for (Purchase purchase : purchases) {
				String token = purchase.getToken();
				// Purchase stores an empty token when purchaseToken is absent. Such a purchase
				// gets -1007 without a store call, and the loop goes on to the next.
				if (TextUtils.isEmpty(token)) {
					results.add(new BillingResult(HELPER_MISSING_TOKEN, "No token for sku " + purchase.getSku()));
					continue;
				}
				try {
					int response = service.consumePurchase(API_VERSION, mContext.getPackageName(), token);
					results.add(new BillingResult(response, response == BILLING_RESPONSE_RESULT_OK
							? "Successful consume of sku " + purchase.getSku() : "Error consuming sku " + purchase.getSku()));
				} catch (RemoteException e) {
					results.add(new BillingResult(HELPER_REMOTE_EXCEPTION, "Remote exception while consuming " + purchase.getSku()));
				}
			}
			post(() -> listener.onConsumeMultiFinished(purchases, results));
		});
	}

	public void dispose() {
		logDebug("Disposing.");
		mDisposed = true;
		// mServiceConn is null when startSetup never ran, when its bind failed, or after an
		// earlier dispose, so a second dispose does not unbind again.
		if (mServiceConn != null)
			mContext.unbindService(mServiceConn);
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}

	private IInAppBillingService checkSetup() {
		IInAppBillingService service = mService;
		if (service == null)
			throw new IllegalStateException("In-app billing is not set up.");
		return service;
	}

	/** The store leaves the code out on success, and may send it as an int or a long. */
	private int getResponseCode(Bundle bundle) {
		// An Integer 0 gives 0 and a Long 5L gives 5; a null bundle or a missing key gives 0.
		Object o = bundle == null ? null : bundle.get("RESPONSE_CODE");
		return o == null ? BILLING_RESPONSE_RESULT_OK : ((Number) o).intValue();
	}

	/** The purchase data must carry a valid SHA1withRSA signature of the app's public key. */
	private boolean verifyPurchase(String purchaseData, String signature) {
		try {
			// Every failure is caught below and returns false, whether the key string is not
			// Base64, is not an X.509 RSA key, or the signature is malformed. A wrong key
			// therefore makes every purchase fail verification.
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(KeyFactory.getInstance("RSA")
					.generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
			// The signature covers the exact UTF-8 bytes of the JSON as received, so purchaseData
			// must be passed unaltered.
			sig.update(purchaseData.getBytes("UTF-8"));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			Log.e(TAG, "Signature verification failed: " + e);
			return false;
		}
	}

	/**
	 * mDisposed is read when the runnable runs, not when it is posted, so a dispose in between
	 * still suppresses the call.
	 */
	private void post(final Runnable call) {
		mHandler.post(() -> {
			if (!mDisposed)
				call.run();
		});
	}

	private void logDebug(String msg) {
		if (mDebugLog)
			Log.d(TAG, msg);
	}
}
