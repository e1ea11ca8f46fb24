// Stand-in for Google Play's billing service: an in-memory store. It answers unpaid: the purchase
// dialog's result is the user backing out. Only a test makes it paid, by overriding paid().
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONObject;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class BillingStore extends IInAppBillingService.Stub {
	private final Context context;
	private final KeyPair keys;
	// purchase token -> {purchase JSON, signature}
	private final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();

	public BillingStore(Context context) throws Exception {
		this.context = context;
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		keys = generator.generateKeyPair();
	}

	// what a game passes to Plugin.initPurchase
	public String publicKey() {
		return Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
	}

	protected boolean paid() {
		return false;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion == 3 && "inapp".equals(type) ? 0 : 3; // 3: billing unavailable
	}

	// the dialog's result lies in the intent of the buy intent, read by the host that shows it
	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Intent dialog = new Intent("com.android.vending.billing.PURCHASE").putExtra("RESPONSE_CODE", 1);
		if (paid()) {
			try {
				String token = UUID.randomUUID().toString();
				String json = new JSONObject().put("productId", sku).put("purchaseToken", token)
						.put("developerPayload", developerPayload).put("purchaseTime", System.currentTimeMillis()).toString();
				Signature signer = Signature.getInstance("SHA1withRSA");
				signer.initSign(keys.getPrivate());
				signer.update(json.getBytes());
				String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
				owned.put(token, new String[] {json, signature});
				dialog.putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", json).putExtra("INAPP_DATA_SIGNATURE", signature);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", 0);
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, dialog, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		return answer;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		for (String[] purchase : owned.values()) {
			data.add(purchase[0]);
			signatures.add(purchase[1]);
		}
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", 0);
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return answer;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return owned.remove(purchaseToken) != null ? 0 : 8; // 8: item not owned
	}
}
