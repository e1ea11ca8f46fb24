/*
 * Wraps Google Play's in-app billing service for one-time ("inapp") products. startSetup binds to
 * the service and reports whether billing is supported; the calls that use the bound mService must
 * come only after setup reports success, and dispose ends the binding. queryInventoryAsync and
 * consumeAsync run the service call on a new thread and post their listener to the main thread.
 * launchPurchaseFlow opens Play's purchase dialog, and the host activity must pass its result to
 * handleActivityResult. That method reads the request code and listener saved at launch, and
 * verifies the purchase signature against the public key before reporting.
 */
package jp.velviro.PurchaseAsset.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

// Google Play in-app billing, API 3, type "inapp"
public class IabHelper {
	/**
	 * The negative codes belong to this helper, so they never collide with the service's own
	 * codes, which are zero or above.
	 */
	private static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	private static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	/**
	 * Uses the service's own code for billing unavailable, so a failed bind reads the same as an
	 * unsupported service.
	 */
	private static final int BILLING_UNAVAILABLE = 3;

	private final Context mContext;
	private final String mSignatureBase64;
	/**
	 * Work on a worker thread posts its callback through this handler, so listeners always run on
	 * the main thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Null until onServiceConnected runs, and null again after a disconnect or dispose.
	 */
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;
	/**
	 * launchPurchaseFlow saves the request code and listener here, and handleActivityResult
	 * matches against them; only one purchase flow is tracked at a time.
	 */
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public IabHelper(Context ctx, String base64PublicKey) {
		// The application context is used so the binding is not tied to a single activity.
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		ServiceConnection conn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				int response;
				try {
					response = mService.isBillingSupported(3, mContext.getPackageName(), "inapp");
				} catch (Exception e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				listener.onIabSetupFinished(new IabResult(response));
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		// If bindService returns false, no connection exists; mServiceConn stays null, so dispose
		// skips unbinding.
		if (mContext.bindService(intent, conn, Context.BIND_AUTO_CREATE)) {
			mServiceConn = conn;
		} else {
			listener.onIabSetupFinished(new IabResult(BILLING_UNAVAILABLE));
		}
	}

	public void dispose() {
		if (mServiceConn != null) {
			mContext.unbindService(mServiceConn);
		}
		mServiceConn = null;
		mService = null;
	}

	// off the main thread: the owned purchases whose signature checks
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		new Thread(() -> {
			Inventory inventory = new Inventory();
			int response;
			try {
				// A null continuation token asks for the first page of owned purchases.
				Bundle owned = mService.getPurchases(3, mContext.getPackageName(), "inapp", null);
				response = owned.getInt("RESPONSE_CODE");
				ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
				// Only a zero response reads the lists, so an error answer with no lists is never
				// dereferenced.
				for (int i = 0; response == 0 && i < data.size(); i++) {
					// A purchase whose signature fails verification is dropped, not reported as an
					// error.
					Purchase p = verify(data.get(i), signatures.get(i));
					if (p != null) {
						// The map is keyed by SKU, so a second purchase of the same SKU replaces
						// the first.
						inventory.mPurchases.put(p.mSku, p);
					}
				}
			} catch (Exception e) {
				// Any exception becomes -1001, including a call made before setup while mService
				// is null; entries already added stay in the inventory.
				response = IABHELPER_REMOTE_EXCEPTION;
			}
			IabResult result = new IabResult(response);
			mHandler.post(() -> listener.onQueryInventoryFinished(result, inventory));
		}).start();
	}

	/**
	 * Runs on the caller's thread, and a service exception reaches the caller. A non-zero response
	 * is reported at once, and the listener is then not saved.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) throws Exception {
		Bundle buy = mService.getBuyIntent(3, mContext.getPackageName(), sku, "inapp", extraData);
		int response = buy.getInt("RESPONSE_CODE");
		if (response != 0) {
			listener.onIabPurchaseFinished(new IabResult(response), null);
			return;
		}
		mRequestCode = requestCode;
		mPurchaseListener = listener;
		PendingIntent pendingIntent = buy.getParcelable("BUY_INTENT");
		// Play's answer comes back through the activity's onActivityResult, which must call
		// handleActivityResult with the same request code.
		act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != mRequestCode) {
			return false;
		}
		// A cancel becomes -1005 without reading data, which can be null then. On RESULT_OK, a
		// missing RESPONSE_CODE counts as 0. Example: RESULT_OK with code 0 and a bad signature
		// gives -1003.
		int response = resultCode == Activity.RESULT_CANCELED ? IABHELPER_USER_CANCELLED : data.getIntExtra("RESPONSE_CODE", 0);
		Purchase purchase = null;
		if (response == 0) {
			purchase = verify(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
			if (purchase == null) {
				response = IABHELPER_VERIFICATION_FAILED;
			}
		}
		mPurchaseListener.onIabPurchaseFinished(new IabResult(response), purchase);
		return true;
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		new Thread(() -> {
			int response;
			try {
				// The purchase's token is what identifies it to the service.
				response = mService.consumePurchase(3, mContext.getPackageName(), purchase.mToken);
			} catch (Exception e) {
				response = IABHELPER_REMOTE_EXCEPTION;
			}
			IabResult result = new IabResult(response);
			mHandler.post(() -> listener.onConsumeFinished(purchase, result));
		}).start();
	}

	// a Purchase when SHA1withRSA over the JSON checks against the public key, else null
	private Purchase verify(String json, String signature) {
		try {
			// The key is decoded again on each call, so verify depends only on the string passed
			// to the constructor.
			byte[] key = android.util.Base64.decode(mSignatureBase64, android.util.Base64.DEFAULT);
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key)));
			sig.update(json.getBytes());
			return sig.verify(android.util.Base64.decode(signature, android.util.Base64.DEFAULT)) ? new Purchase(json, signature) : null;
		} catch (Exception e) {
			// Any failure returns null: bad Base64, a bad key, or JSON that Purchase cannot parse.
			return null;
		}
	}
}
