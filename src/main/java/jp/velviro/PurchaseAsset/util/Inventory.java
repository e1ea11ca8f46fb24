/*
 * Holds verified owned purchases by SKU, filled by the helper's inventory query; getPurchase
 * returns null for an absent SKU.
 */
package jp.velviro.PurchaseAsset.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
	/**
	 * Package-private so that IabHelper can fill it directly.
	 */
	final Map<String, Purchase> mPurchases = new HashMap<String, Purchase>();

	public boolean hasPurchase(String sku) {
		return mPurchases.containsKey(sku);
	}

	public Purchase getPurchase(String sku) {
		return mPurchases.get(sku);
	}
}
