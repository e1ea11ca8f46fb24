/*
 * Drives Plugin the way Unity would, on Robolectric. Each test registers a paid BillingStore as
 * Play's billing service and starts a GameServer. It makes Plugin calls, opens each
 * PurchaseProcess those calls start, and reads the messages sent to Unity one at a time. The tests
 * check consuming, reporting to the server, recovery after a cancel or a destroyed process, and
 * the error codes for billing and server failures.
 */
package jp.velviro.PurchaseAsset;

import static jp.velviro.PurchaseAsset.Example.answerDialog;
import static jp.velviro.PurchaseAsset.Example.host;
import static jp.velviro.PurchaseAsset.Example.next;
import static jp.velviro.PurchaseAsset.Example.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import com.android.vending.billing.BillingStore;

import gameserver.GameServer;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
	/**
	 * The expected messages, as UnityPlayer formats them: the method, a space, then the argument
	 * in quotes.
	 */
	private static final String READY = "onPurchaseReady \"\"";
	private static final String RESULT_OK = "onPurchaseResult \"OK\"";
	private static final String CANCELLED = "onPurchaseError \"0\"";
	private static final String ERROR = "onPurchaseError \"2\"";
	private GameServer server;
	private BillingStore store;

	@Before
	public void setUp() throws Exception {
		new PurchaseProcess().finishPurchase(); // billing set up by an earlier test
		server = new GameServer();
		// Making the store paid means getBuyIntent records an owned, signed purchase, and the
		// dialog answers success.
		store = new BillingStore(getApplication()) {
			@Override
			protected boolean paid() {
				return true;
			}
		};
		host(store);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Sends initPurchase, opens the PurchaseProcess it started, and returns the first message that
	 * process sends.
	 */
	private String init(String sessionId, String publicKey, String url) throws Exception {
		Plugin.initPurchase("Shop", sessionId, publicKey, url);
		open();
		return next();
	}

	private String init() throws Exception {
		return init(server.sessionId, store.publicKey(), server.url());
	}

	/**
	 * answerDialog delivers the result that the store put into the buy intent.
	 */
	private String buy(String product) throws Exception {
		Plugin.startPurchase(product);
		answerDialog(open().get());
		return next();
	}

	private List<String> owned() throws Exception {
		// Asks the store directly, without going through Plugin; the store ignores the package
		// name.
		return store.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST");
	}

	// the jobs

	@Test
	public void paidPurchaseIsConsumedAndReported() throws Exception {
		assertEquals(READY, init());
		assertEquals(RESULT_OK, buy("coin"));
		// After a success the item is consumed, and exactly one report naming the product has
		// reached the server.
		assertTrue(owned().isEmpty());
		assertEquals(1, server.accepted.size());
		assertTrue(server.accepted.get(0).contains("\"productId\":\"coin\""));
	}

	@Test
	public void userBacksOutThenCheckConsumesOwnedItemOfLastRequestedProduct() throws Exception {
		init();
		Plugin.startPurchase("coin");
		PurchaseProcess process = open().get();
		// the user backs out, though Play has charged
		shadowOf(process).callOnActivityResult(shadowOf(process).getLastIntentSenderRequest().requestCode, Activity.RESULT_CANCELED, null);
		// A cancel with null data still gives error "0", while the store keeps the charged item
		// owned.
		assertEquals(CANCELLED, next());
		assertEquals(1, owned().size());
		assertEquals(READY, init());
		// After a new init, checkPurchase finds the owned item and reports it, and the item is
		// then consumed.
		Plugin.checkPurchase();
		open();
		assertEquals(RESULT_OK, next());
		assertTrue(owned().isEmpty());
	}

	@Test
	public void purchaseInterruptedIsRecoveredFromSavedSession() throws Exception {
		init();
		Plugin.startPurchase("coin");
		ActivityController<PurchaseProcess> process = open();
		Thread.sleep(2100);
		// Destroying the process while the purchase is still open must still end in OK, with the
		// item consumed and reported once.
		process.destroy();
		assertEquals(RESULT_OK, next());
		assertTrue(owned().isEmpty());
		assertEquals(1, server.accepted.size());
	}

	@Test
	public void mainActivityStartsPurchaseOfCoinsetA() throws Exception {
		init();
		// MainActivity starts a PurchaseProcess by itself, and the values that process stores are
		// the placeholder strings, not those from init.
		Activity main = Robolectric.buildActivity(MainActivity.class).create().get();
		Intent started = shadowOf(main).getNextStartedActivity();
		PurchaseProcess process = Robolectric.buildActivity(PurchaseProcess.class, started).create().get();
		SharedPreferences prefs = process.getSharedPreferences("purchase_pref", 0);
		assertEquals("SESSION_ID_PLACEHOLDER", prefs.getString("sid", null));
		assertEquals("BILLING_PUBLIC_KEY_PLACEHOLDER", prefs.getString("public_key", null));
		assertNotNull(shadowOf(process).getLastIntentSenderRequest());
		// With no dialog answer delivered, the charged android_coinset_a stays owned.
		assertTrue(owned().get(0).contains("\"productId\":\"android_coinset_a\""));
	}

	// billing's error paths

	@Test
	public void noBillingServiceToBindIsError2() throws Exception {
		// The bind now fails, so setup reports billing unavailable, and the plugin sends error
		// "2".
		shadowOf(getApplication()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
		assertEquals(ERROR, init());
	}

	@Test
	public void signatureNotMatchingGameKeyIsError2() throws Exception {
		// The key comes from another store instance, so signature verification fails, and nothing
		// is reported.
		init(server.sessionId, new BillingStore(getApplication()).publicKey(), server.url());
		assertEquals(ERROR, buy("coin"));
		assertTrue(server.accepted.isEmpty());
	}

	// the report to the game's server

	@Test
	public void serverOfAnotherSessionIsError2() throws Exception {
		// The server decrypts with its own session id, so a report made with another id is
		// answered "NG".
		init("another-session-id", store.publicKey(), server.url());
		assertEquals(ERROR, buy("coin"));
		assertTrue(server.accepted.isEmpty());
	}

	@Test
	public void unansweredReportIsSentAgainByCheckAndRetry() throws Exception {
		GameServer down = new GameServer();
		// The server is stopped before use, so the report gets no answer, and the plugin sends
		// error "1".
		down.stop();
		init(server.sessionId, store.publicKey(), down.url());
		assertEquals("onPurchaseError \"1\"", buy("coin"));
		init();
		// Both checkPurchase and retryPurchase send the report again; the server receives two
		// identical reports.
		Plugin.checkPurchase();
		open();
		assertEquals(RESULT_OK, next());
		Plugin.retryPurchase();
		open();
		assertEquals(RESULT_OK, next());
		assertEquals(2, server.accepted.size());
		assertEquals(server.accepted.get(0), server.accepted.get(1));
	}
}
