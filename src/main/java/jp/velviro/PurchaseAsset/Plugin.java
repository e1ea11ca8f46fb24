/*
 * Static entry points called from Unity; each builds an Intent for PurchaseProcess and starts it
 * on the current Unity activity. Every Intent carries exec "0", which PurchaseProcess.onCreate
 * needs before acting, plus one extra that process() dispatches on: retry, check, product_id, or,
 * with only a session id, initialisation. initPurchase must run first, because it supplies the
 * session id, key, callback GameObject and server URL that later calls rely on through
 * PurchaseProcess's static fields.
 */
package jp.velviro.PurchaseAsset;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class Plugin {
	private static String strGameObject = null;

	// アプリ起動時に呼び出す
	public static void initPurchase(String gon, String sid, String public_key, String url_purchase) {
		strGameObject = gon;
		Activity context = UnityPlayer.currentActivity;
		Intent intent = new Intent(context, PurchaseProcess.class);
		intent.putExtra("session_id", sid);
		intent.putExtra("public_key", public_key);
		intent.putExtra("game_object", strGameObject);
		intent.putExtra("url_purchase", url_purchase);
		intent.putExtra("exec", "0");
		context.startActivity(intent);
	}

	// 購入チェック時に呼び出す
	public static void checkPurchase() {
		Activity context = UnityPlayer.currentActivity;
		Intent intent = new Intent(context, PurchaseProcess.class);
		// process() sends a non-null "check" to checkPurchase, which resends a pending receipt or
		// reports onPurchaseCheckFinish.
		intent.putExtra("check", "1");
		intent.putExtra("exec", "0");
		context.startActivity(intent);
	}

	// 購入開始時に呼び出す
	public static void startPurchase(String product_id) {
		Activity context = UnityPlayer.currentActivity;
		Log.d("debug", "start!!" + product_id);
		Intent intent = new Intent(context, PurchaseProcess.class);
		intent.putExtra("product_id", product_id);
		intent.putExtra("exec", "0");
		context.startActivity(intent);
	}

	// 購入リトライ時に呼び出す(ネットワークエラーや無課金の場合に購入関連の情報を再送)
	public static void retryPurchase() {
		Activity context = UnityPlayer.currentActivity;
		Intent intent = new Intent(context, PurchaseProcess.class);
		// process() tests "retry" before any other extra and resends the receipt in
		// PurchaseProcess.purchaseResult, which is set only when a consume succeeds.
		intent.putExtra("retry", "1");
		intent.putExtra("exec", "0");
		context.startActivity(intent);
	}
}
