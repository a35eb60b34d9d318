/*
 * Drives RaltaRelManager's Unity-facing purchase calls against InAppBillingStore under Robolectric
 * and compares, in order, the messages recorded in UnityPlayer.sent. Each test gets a fresh RSA
 * key pair: purchase JSON is signed with the private key and the public key goes to InitPurchase,
 * so only data signed exactly as sold verifies. Every asynchronous step is followed by
 * UnityHost.settle() before anything is asserted.
 */
package com.RaltaRel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.InAppBillingStore;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.List;

/** Purchases through RaltaRelManager, against the stand-in store. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {

	/**
	 * Purchase JSON for SKU gem with token t-gem. Reports repeat it verbatim, as in
	 * json|signature|gem|0, where the last field is its purchaseState.
	 */
	private static final String GEM = "{\"orderId\":\"o1\",\"packageName\":\"com.RaltaRel\",\"productId\":\"gem\","
			+ "\"purchaseTime\":1,\"purchaseState\":0,\"developerPayload\":\"payload1\",\"purchaseToken\":\"t-gem\"}";

	private KeyPair keys;
	private InAppBillingStore store;
	private ActivityController<RaltaRelManager> controller;
	private RaltaRelManager activity;

	@Before
	public void setUp() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		keys = generator.generateKeyPair();
		store = UnityHost.phone();
		controller = UnityHost.start();
		activity = controller.get();
	}

	private String sign(String data) throws Exception {
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(keys.getPrivate());
		signature.update(data.getBytes("UTF-8"));
		// Written in the standard padded Base64 alphabet, which android.util.Base64.DEFAULT
		// decodes in verifyPurchase.
		return Base64.getEncoder().encodeToString(signature.sign());
	}

	private void initPurchase() throws Exception {
		// getEncoded gives the X.509 form that verifyPurchase expects. Clearing sent afterwards
		// leaves each test only the messages it causes.
		activity.InitPurchase("gem,coin", Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()), true);
		UnityHost.settle();
		UnityPlayer.sent.clear();
	}

	/** BuyItem, then the store's screen answers. */
	private void buy(int resultCode, Intent answer) throws Exception {
		activity.BuyItem("gem", "payload1");
		UnityHost.settle();
		// BuyItem must start the store screen with request code 10001, the code the answer is
		// delivered under.
		assertEquals(10001, shadowOf(activity).getLastIntentSenderRequest().requestCode);
		shadowOf(activity).callOnActivityResult(10001, resultCode, answer);
		UnityHost.settle();
	}

	@Test
	public void initPurchaseSetsUpAndQueries() throws Exception {
		// "key" is not a valid key, but nothing is owned, so no signature is checked and both
		// setup and the empty query succeed.
		activity.InitPurchase("gem,coin", "key", false);
		UnityHost.settle();
		assertEquals(List.of("FFPurchaseController.OnPurchaseInitialized(0|Setup successful.)",
				"FFPurchaseController.OnQueryInventory()",
				"FFPurchaseController.OnQueryInventoryFinished(0|Inventory refresh successful.)"), UnityPlayer.sent);
	}

	@Test
	public void initPurchaseReportsABindThatFails() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
		activity.InitPurchase("gem,coin", "key", false);
		UnityHost.settle();
		assertEquals(List.of("FFPurchaseController.OnPurchaseInitialized(3|Billing service unavailable on device.)"), UnityPlayer.sent);
	}

	@Test
	public void queryInventoryReportsAndConsumesOwnedItems() throws Exception {
		initPurchase();
		String signature = sign(GEM);
		store.sell(GEM, signature);
		activity.QueryInventory();
		UnityHost.settle();
		// An owned item is reported, the query finishes, and then the item is consumed, so the
		// second query finds nothing.
		assertEquals(List.of("FFPurchaseController.OnQueryInventory(" + GEM + "|" + signature + "|gem|0)",
				"FFPurchaseController.OnQueryInventoryFinished(0|Inventory refresh successful.)",
				"FFPurchaseController.OnConsume(0|Successful consume of sku gem|" + GEM + "|" + signature + ")"), UnityPlayer.sent);

		UnityPlayer.sent.clear();
		activity.QueryInventory();
		UnityHost.settle();
		assertEquals("FFPurchaseController.OnQueryInventory()", UnityPlayer.sent.get(0));
	}

	@Test
	public void queryInventoryFailsOnABadSignature() throws Exception {
		initPurchase();
		// A signature over other data fails verification, so the item is never reported and the
		// query ends with -1003.
		store.sell(GEM, sign("{}"));
		activity.QueryInventory();
		UnityHost.settle();
		assertEquals(List.of("FFPurchaseController.OnQueryInventoryFinished(-1003|Signature verification failed for a purchase.)"),
				UnityPlayer.sent);
	}

	@Test
	public void buyItemReportsTheVerifiedPurchase() throws Exception {
		initPurchase();
		String signature = sign(GEM);
		buy(Activity.RESULT_OK, store.sell(GEM, signature));
		assertEquals(List.of("FFPurchaseController.OnBuyItem(0|Success|" + GEM + "|" + signature + "|gem|0)"), UnityPlayer.sent);
	}

	@Test
	public void buyItemRefusesACancelOrABadSignature() throws Exception {
		initPurchase();
		buy(Activity.RESULT_CANCELED, null);
		buy(Activity.RESULT_OK, store.sell(GEM, sign("{}")));
		assertEquals(List.of("FFPurchaseController.OnBuyItem(-1005|User canceled.)",
				"FFPurchaseController.OnBuyItem(-1003|Signature verification failed.)"), UnityPlayer.sent);
	}

	@Test
	public void consumeUsesTheBoughtItemOnce() throws Exception {
		initPurchase();
		String signature = sign(GEM);
		buy(Activity.RESULT_OK, store.sell(GEM, signature));
		UnityPlayer.sent.clear();
		activity.Consume("gem");
		UnityHost.settle();
		activity.Consume("gem");
		UnityHost.settle();
		// After the first consume the item is gone. The second Consume reports -1008 with the
		// message consumeAsync throws for a null purchase.
		assertEquals(List.of("FFPurchaseController.OnConsume(0|Successful consume of sku gem|" + GEM + "|" + signature + ")",
				"FFPurchaseController.OnConsume(-1008|No purchase of that item to consume.)"), UnityPlayer.sent);
	}
}
