/*
 * Launches PurchaseProcess with fixed session, key and product extras and exec "0", which sends it
 * straight to requestPurchase for that product. On destroy it disposes the billing helper of a
 * held PurchaseProcess, if one is set.
 */
package jp.velviro.PurchaseAsset;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class MainActivity extends Activity {
	private PurchaseProcess m_PurchaseProcess = null;

	@Override
	public void onDestroy() {
		if (m_PurchaseProcess != null) {
			m_PurchaseProcess.finishPurchase();
		}
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 Intent intent = new Intent(this, PurchaseProcess.class);
		 intent.putExtra("session_id", "SESSION_ID_PLACEHOLDER");
		 intent.putExtra("public_key", "BILLING_PUBLIC_KEY_PLACEHOLDER");
		 intent.putExtra("product_id", "android_coinset_a");
		 // PurchaseProcess.onCreate runs process() only when exec is "0".
		 intent.putExtra("exec", "0");

				this.startActivity(intent);
	}
}
