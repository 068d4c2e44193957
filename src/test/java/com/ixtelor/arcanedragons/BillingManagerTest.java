/*
 * Drives BillingManager the way the game's scripts would, against the stub IabHelper and
 * UnityPlayer, and checks the messages sent to the _BillingManager object. setUp resets the shared
 * store, gives UnityPlayer an activity, makes a manager and calls Init, keeping Init's output in
 * started. call() runs one step, drains the main looper and returns the printed lines. Purchases
 * enter the store only through own() or through a paid result handed to handleActivityResult, as
 * buyPaid() does.
 */
package com.ixtelor.arcanedragons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.IabHelper;
import com.android.vending.billing.Inventory;
import com.android.vending.billing.Purchase;
import com.android.vending.billing.SkuDetails;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {
	/**
	 * The Result 0 message the tests expect on success.
	 */
	private static final String OK = "{\"Result\":0}";
	private final PrintStream stdout = System.out;
	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	private BillingManager billing;
	private String started;

	@Before
	public void setUp() {
		// The store is static and shared by every helper, so a fresh Inventory stops purchases
		// leaking from one test into the next.
		IabHelper.store = new Inventory();
		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
		billing = new BillingManager(); // closes the last test's manager
		System.setOut(new PrintStream(printed, true));
		billing.SetPublicKey("test-key");
		// Holds the InitCallback and first sync messages, which the first test checks.
		started = call(() -> billing.Init("_BillingManager", "[\"gem\",\"gold\"]"));
	}

	@After
	public void tearDown() {
		System.setOut(stdout);
	}

	/** Makes the call as Unity does, runs the main looper, and returns what the game was sent. */
	private String call(Runnable unityCall) {
		unityCall.run();
		// Messages posted to the main looper only arrive when it is drained.
		shadowOf(Looper.getMainLooper()).idle();
		String messages = printed.toString();
		printed.reset();
		return messages;
	}

	private static String game(String method, String message) {
		return "UnitySendMessage(_BillingManager, " + method + ", " + message + ")\n";
	}

	private static String purchaseData(String sku) {
		// For example, purchaseData("gem") gives {'productId':'gem','orderId':'order.gem'}. It has
		// no double quotes, so bought() can embed it in a JSON string without escaping.
		return "{'productId':'" + sku + "','orderId':'order." + sku + "'}";
	}

	private static String bought(String sku) {
		return "{\"Result\":0,\"ProductID\":\"" + sku + "\",\"OrderID\":\"order." + sku + "\",\"OriginalJson\":\""
				+ purchaseData(sku) + "\",\"Signature\":\"signature." + sku + "\"}";
	}

	private static String details(String sku) {
		return "{\"ProductID\":\"" + sku + "\",\"Price\":\"1.00\",\"Title\":\"" + sku + " title\",\"Description\":\""
				+ sku + " description\",\"Type\":\"inapp\"}";
	}

	/** The test's own call that makes the store hold a purchase of the sku. */
	private static void own(String sku) throws JSONException {
		// The item type is inapp so owned-sku lookups by that type find it. The details are needed
		// for the complete-sync message.
		IabHelper.store.addPurchase(new Purchase(IabHelper.ITEM_TYPE_INAPP, purchaseData(sku), "signature." + sku));
		IabHelper.store.addSkuDetails(new SkuDetails(IabHelper.ITEM_TYPE_INAPP, sku, "1.00", sku + " title", sku + " description"));
	}

	private boolean activityResult(int resultCode, Intent data) {
		// Uses RC_REQUEST, the code the tests expect Buy to start the flow with; the stub returns
		// false for any other code.
		return billing.handleActivityResult(BillingManager.RC_REQUEST, resultCode, data);
	}

	private String buyPaid(String sku) {
		call(() -> billing.Buy(sku));
		// These extra keys are the ones the stub reads, so it parses a Purchase and adds it to the
		// store.
		Intent data = new Intent().putExtra("INAPP_PURCHASE_DATA", purchaseData(sku))
				.putExtra("INAPP_DATA_SIGNATURE", "signature." + sku);
		// The handled flag is asserted inside the call so that the output it causes is captured
		// too.
		return call(() -> assertTrue(activityResult(Activity.RESULT_OK, data)));
	}

	@Test
	public void initAnswersTheGameAndSyncsAnEmptyInventory() {
		assertEquals(game("InitCallback", OK) + game("InventoryCompleteSyncCallback", "{\"Result\":0,\"Purchase\":[]}"), started);
	}

	@Test
	public void syncHandsOwnedItemsToTheGameOneAtATime() throws JSONException {
		own("gem");
		own("gold");
		// Sync hands over only the first owned item in the order it was added: gem, not gold.
		assertEquals(game("InventoryBuyCallback", bought("gem")), call(billing::Sync));
		assertEquals(game("InventorySyncCallback", "{\"Result\":10}") + game("InventoryBuyCallback", bought("gold")),
				call(() -> billing.InventoryConsume("gem")));
		assertEquals(game("InventorySyncCallback", "{\"Result\":10}") + game("InventoryCompleteSyncCallback",
				"{\"Result\":0,\"Purchase\":[" + details("gem") + "," + details("gold") + "]}"),
				call(() -> billing.InventoryConsume("gold")));
		// Once the store holds no gold, consuming it answers Result -10.
		assertTrue(call(() -> billing.InventoryConsume("gold")).startsWith(
				"UnitySendMessage(_BillingManager, InventorySyncCallback, {\"Result\":-10,"));

		own("gem");
		// After a complete sync, Sync starts from the first owned item again.
		assertEquals(game("InventoryBuyCallback", bought("gem")), call(billing::Sync));
	}

	@Test
	public void buyAnswersTheGameWithTheActivityResult() {
		call(() -> billing.Buy("gem"));
		String canceled = call(() -> assertTrue(activityResult(Activity.RESULT_CANCELED, null)));
		// The output is also the assertion message, so a failure shows what was actually sent.
		assertTrue(canceled, canceled.startsWith("UnitySendMessage(_BillingManager, BuyCallback, {\"Result\":-30,"));

		// A new Buy still works after a cancel.
		assertEquals(game("BuyCallback", bought("gem")), buyPaid("gem"));
	}

	@Test
	public void consumeUsesUpTheLastBoughtItem() {
		// Nothing has been bought yet, so the expected answer is Result -50.
		assertEquals(game("ConsumeCallback", "{\"Result\":-50}"), call(() -> billing.Consume("gem")));
		buyPaid("gem");
		assertEquals(game("ConsumeCallback", OK), call(() -> billing.Consume("gem")));
	}

	@Test
	public void aNewManagerClosesTheOldOne() {
		call(() -> billing.Buy("gem"));
		BillingManager next = new BillingManager();
		// ClosedInApp shows up only once the looper runs, hence the empty step.
		assertEquals(game("ClosedInApp", ""), call(() -> { }));
		assertSame(next, BillingManager.getInstance());
		// A result for the old manager's Buy is no longer handled.
		assertFalse(activityResult(Activity.RESULT_CANCELED, null));
	}
}
