/*
 * Parses a purchase's JSON for its product id and token, and keeps the raw JSON and signature
 * unchanged so they can be passed on as Play sent them.
 */
package jp.velviro.PurchaseAsset.util;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
	final String mSku;
	final String mToken;
	private final String mOriginalJson;
	private final String mSignature;

	/**
	 * Throws JSONException when productId or purchaseToken is missing; verify turns that into a
	 * null purchase.
	 */
	public Purchase(String json, String signature) throws JSONException {
		JSONObject o = new JSONObject(json);
		mSku = o.getString("productId");
		mToken = o.getString("purchaseToken");
		mOriginalJson = json;
		mSignature = signature;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}
}
