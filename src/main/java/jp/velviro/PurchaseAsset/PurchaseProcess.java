/*
 * Runs an in-app billing purchase in a short-lived activity that is started again for each
 * request, and reports each outcome to a Unity GameObject through UnitySendMessage. Each launch
 * with exec "0" runs process(), which picks initialisation, purchase, check or retry from the
 * Intent extras. Static fields carry the billing helper, inventory, session and callback name
 * between these activity instances. Setup queries the inventory; a purchase is consumed, its
 * receipt is saved in SharedPreferences and posted AES-encrypted to url_purchase. The saved
 * receipt is cleared only when the server replies, so a later check or error resends it.
 */
package jp.velviro.PurchaseAsset;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;

import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import jp.velviro.PurchaseAsset.util.Base64;
import jp.velviro.PurchaseAsset.util.IabHelper;
import jp.velviro.PurchaseAsset.util.IabResult;
import jp.velviro.PurchaseAsset.util.Inventory;
import jp.velviro.PurchaseAsset.util.Purchase;

public class PurchaseProcess extends Activity {
	/**
	 * Shared by all activity instances; once setupBilling has created it, initPurchase answers
	 * onPurchaseReady at once.
	 */
	private static IabHelper mBillingHelper     = null;
	private static String    session_id         = null;
	private static String    BILLING_PUBLIC_KEY = null;
	private static Inventory purchaseInventory  = null;
	private static Purchase  purchaseResult     = null;
	private static String    gameObjectName     = null;
	private static String    url_purchase       = null;
	/**
	 * Time of the last purchase start or state save; onDestroy compares it with the current time
	 * against a 2000 ms limit.
	 */
	private static long      saveTimeMillis     = 0;
	private static boolean   resume             = false;
	public  static final Integer BILLING_RESPONSE_RESULT_OK                   = 0;
	public  static final Integer BILLING_RESPONSE_RESULT_USER_CANCELED        = 1;
	public  static final Integer BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE  = 3;
	public  static final Integer BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE     = 4;
	public  static final Integer BILLING_RESPONSE_RESULT_DEVELOPER_ERROR      = 5;
	public  static final Integer BILLING_RESPONSE_RESULT_ERROR                = 6;
	public  static final Integer BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED   = 7;
	public  static final Integer BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED       = 8;
	private static String    sid                = null;
	private static String    public_key         = null;
	/**
	 * True from requestPurchase until a consume finishes or purchaseError runs.
	 */
	private static boolean   start_purchase     = false;
	/**
	 * Set by onDestroy when a purchase is cut off; it makes the inventory listener hand control to
	 * checkPurchase.
	 */
	private static boolean   resume_restore     = false;
	private static boolean   app_paused         = false;

	final Handler handler = new Handler();

	private final int REQUEST_CODE_PURCHASE = 1234253142;
	
	// 購入エラー時の処理
	private void purchaseError(int code) {
		// Both flags are cleared first, so a later check does not treat this attempt as still
		// running.
		start_purchase = false;
		resume_restore = false;
		SharedPreferences sp = getSharedPreferences("purchase_pref", MODE_PRIVATE);
		String s = sp.getString("purchase_json", "");
		String sig = sp.getString("purchase_signature", "");				
	    // A receipt still saved from an earlier consume is resent, and the server's reply decides
	    // what Unity hears. Otherwise Unity gets onPurchaseError with "0" for a user cancel and
	    // "2" for any other code (setup failure code 3 gives "2"), and the helper is disposed.
	    if (!s.equals("")){
			AsyncPurchaseTask task = new AsyncPurchaseTask(s , sig, this);
			task.execute(0);			
		}else{
			int e = 2;
			if(code == IabHelper.IABHELPER_USER_CANCELLED){
				e = 0;
			}
			if(gameObjectName != null) {
				UnityPlayer.UnitySendMessage(gameObjectName, "onPurchaseError", String.valueOf(e));
			}
			finishPurchase();
			finish();
		}
	}

	private String generatePassword(String text) {
		// Takes the first 16 characters as the key text, which gives 16 key bytes when they are
		// single-byte characters; a session id shorter than 16 throws
		// StringIndexOutOfBoundsException.
		return text.substring(0, 16);
	}

	private String encryptAES(String session_id, String text) {
		String passwd = generatePassword(session_id);
		SecretKeySpec skeySpec = new SecretKeySpec(passwd.getBytes(), "AES");
		String CIPHER_INSTANCE_NAME = "AES/ECB/PKCS5Padding";
		String crypto = null;

		byte[] byte_crypto = null;
		// Any cipher failure returns null instead of throwing; success returns the ciphertext
		// Base64-encoded.
		try {
			Cipher cipher = Cipher.getInstance(CIPHER_INSTANCE_NAME);
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
			byte_crypto = cipher.doFinal(text.getBytes());
		} catch (Exception e) {
			return crypto;
		}
		crypto = Base64.encode(byte_crypto);
		return crypto;
	}

	public void finishPurchase() {
		// Disposal errors are ignored and the static helper is cleared, so the next initPurchase
		// runs setupBilling again.
		try {
		if (mBillingHelper != null) {
				mBillingHelper.dispose();
			}
		} catch(Exception e) {
		}
		mBillingHelper = null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			// A false return is treated as a user cancel. A null helper throws here and is
			// reported as code 0.
			boolean result = mBillingHelper.handleActivityResult(requestCode, resultCode, data);
			if(!result) {
				//結果の戻り値が無い場合はキャンセル扱い
				purchaseError(IabHelper.IABHELPER_USER_CANCELLED);
				super.onActivityResult(requestCode, resultCode, data);
			}
		} catch (Exception e) {
			purchaseError(0);
		}
	}

	// 購入初期化
	public void initPurchase(String sid, String public_key) {
		BILLING_PUBLIC_KEY = public_key;
		session_id         = sid;
		app_paused = false;
		// An existing helper means setup is done, so Unity is told it is ready and this instance
		// closes. Otherwise setup goes on asynchronously and the inventory listener closes the
		// activity.
		if(mBillingHelper != null){
			if(gameObjectName != null) {
				UnityPlayer.UnitySendMessage(gameObjectName, "onPurchaseReady", "");
			}
			finish();
		} else {
			setupBilling();
		}
	}

	// 課金セットアップ
	private void setupBilling() {
		if(mBillingHelper == null){
			// With no session id nothing is set up, and code 3 goes to purchaseError.
			if(session_id == null){
				purchaseError(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
			} else {
				mBillingHelper = new IabHelper(this, BILLING_PUBLIC_KEY);
				mBillingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
					@Override
					public void onIabSetupFinished(IabResult result) {
						if (!result.isFailure()) {
							// Inventory is queried right after setup, so checkPurchase can later
							// find an owned product that still needs consuming.
							mBillingHelper.queryInventoryAsync(mGotInventoryListener);
						} else {
							purchaseError(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
						}
					}
				});
			}
		}
	}

	// 購入処理
	public void requestPurchase(String product_id) {
		start_purchase = true;
		resume_restore = false;
		// The start time and flag let onDestroy spot the activity being torn down during the
		// purchase flow.
		saveTimeMillis = System.currentTimeMillis();
		app_paused = false;
		try {
			SharedPreferences sp = getSharedPreferences("purchase_pref", MODE_PRIVATE);
			SharedPreferences.Editor e = sp.edit();
			// Saved so that after an interruption checkPurchase can consume this product if the
			// inventory shows it owned.
			e.putString("request_product_id", product_id);
			e.commit();
			// Throws if the helper is null, for example when initPurchase never ran; that is
			// reported through purchaseError(0).
			mBillingHelper.launchPurchaseFlow(this, product_id, REQUEST_CODE_PURCHASE, mPurchaseFinishedListener, session_id);
		} catch(Exception e) {
			purchaseError(0);
		}
	}

	// 購入情報送信
	public void checkPurchase() {
		SharedPreferences sp = getSharedPreferences("purchase_pref", MODE_PRIVATE);
		String s = sp.getString("purchase_json", "");
		String sig = sp.getString("purchase_signature", "");
		if (!s.equals("")) {//前回データ処理中
			resume_restore = false;
			AsyncPurchaseTask task = new AsyncPurchaseTask(s, sig, this);
			task.execute(0);
		} else {
			// 消費アイテムであれば、購入済みなら即消費
			if(purchaseInventory != null) {
				String pid = sp.getString("request_product_id", "");
				// Uses the inventory from the last query, so an item bought before an interruption
				// is consumed and then uploaded by the consume listener.
				if(!pid.equals("") && purchaseInventory.hasPurchase(pid)) {
					resume_restore = false;
					mBillingHelper.consumeAsync(purchaseInventory.getPurchase(pid), mConsumeFinishedListener);
					return;
				}
			}

			// resume_restore from onDestroy, with start_purchase still true and nothing owned,
			// means the flow was cut off; it is reported as a cancel, which reaches Unity as "0".
			if(resume_restore) {//中断処理						
				resume_restore = false;
				if(start_purchase) {//購入中にキャンセルされた場合							
					purchaseError(IabHelper.IABHELPER_USER_CANCELLED);
					return;
				}
			}

			if(gameObjectName != null) {
				UnityPlayer.UnitySendMessage(gameObjectName, "onPurchaseCheckFinish", "OK");
			}
			finish();
		}
	}

	private void process() {
		Intent intent = getIntent();
		// Sets exec to "1" on this activity's Intent, a value onCreate does not act on.
		intent.putExtra("exec", "1");
		sid        = intent.getStringExtra("session_id");
		public_key = intent.getStringExtra("public_key");
		String product_id = intent.getStringExtra("product_id");
		String check      = intent.getStringExtra("check");
		String retry      = intent.getStringExtra("retry");
		// Session and key are kept so onDestroy can restart setup with them after an interrupted
		// purchase.
		if(sid != null) {
			//データ保存
			SharedPreferences sp = getSharedPreferences("purchase_pref", MODE_PRIVATE);
			SharedPreferences.Editor e = sp.edit();
			e.putString("sid", sid);
			e.putString("public_key", public_key);
			e.putInt("exec", 1);
			e.commit();
		}

		// Checked in order: retry, check, product id, then initialisation. A retry needs
		// purchaseResult, which is set only after a successful consume.
		if(retry != null) {
			AsyncPurchaseTask task = new AsyncPurchaseTask(purchaseResult.getOriginalJson(), purchaseResult.getSignature(), this);
			task.execute(0);
		} else if(check != null) {
			checkPurchase();
		} else if(product_id != null) {
			requestPurchase(product_id);
		} else {
			if(sid != null) {
				// アプリ起動時に呼び出す
				gameObjectName = intent.getStringExtra("game_object");
				url_purchase   = intent.getStringExtra("url_purchase");
				initPurchase(sid, public_key);
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only exec "0" is processed; an Intent without exec makes equals throw a
		// NullPointerException.
		if(getIntent().getStringExtra("exec").equals("0")){
			process();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);		
		// Refreshing the time here means a destroy within 2000 ms of saving state is not taken as
		// an interrupted purchase.
		saveTimeMillis = System.currentTimeMillis();
	}

	@Override
	public void onDestroy(){
		long nowTimeMillis = System.currentTimeMillis();
		long diff_time = nowTimeMillis - saveTimeMillis;
		super.onDestroy();

		// Example: a purchase starts at time t and the destroy comes at t+5000. The gap of 5000 ms
		// is over 2000, so the helper is disposed, resume_restore is set and setup restarts from
		// the saved session. When the inventory arrives, checkPurchase decides between consume,
		// cancel and check finished.
		if(start_purchase){
			//購入中の処理		
			if(diff_time > 2000){
				//購入動作中
				resume_restore = true;
				finishPurchase();
				SharedPreferences sp = getSharedPreferences("purchase_pref", MODE_PRIVATE);
				sid        = sp.getString("sid", null);
				public_key = sp.getString("public_key", null);
				sp.getInt("exec", 0);
				
				if(sid != null) {
					initPurchase(sid, public_key);
				}else{
					purchaseError(IabHelper.IABHELPER_USER_CANCELLED);
				}
			}
		}
	}

	private IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			try {
				if (result.isFailure()) {
					int err = result.getResponse();
					purchaseError(err);
					return;
				} else {
					// The inventory is cached for checkPurchase. In a resume, checkPurchase takes
					// over and closes the activity itself; otherwise Unity gets onPurchaseReady
					// and the activity closes.
					purchaseInventory = inventory;
					if(resume_restore){
						checkPurchase();
						return;
					}
					else if(gameObjectName != null) {
						UnityPlayer.UnitySendMessage(gameObjectName, "onPurchaseReady", "");
					}
				}
			} catch(Exception e) {
				purchaseError(0);
			}
			finish();
		}
	};

	private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			app_paused = false;
			try {
				if (result.isFailure()) {
					int err = result.getResponse();
					purchaseError(err);
				} else {
					// Each successful purchase is consumed at once, so the same product can be
					// bought again.
					mBillingHelper.consumeAsync(purchase, mConsumeFinishedListener);
				}
			} catch(Exception e) {
				purchaseError(0);
			}
		}
	};

	private IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			app_paused = false;
			start_purchase = false;
			try {
				if (result.isSuccess()) {
					// 購入結果を保存
					purchaseResult = purchase;
					SharedPreferences sp = getSharedPreferences("purchase_pref", MODE_PRIVATE);
				    SharedPreferences.Editor e = sp.edit();
				    e.putString("request_product_id", "");
				    e.putString("sid", "");		
				    e.putString("public_key", "");
				    e.putInt("exec",    0);
					e.putString("purchase_json", purchase.getOriginalJson());
					e.putString("purchase_signature", purchase.getSignature());
					e.commit();
					
					AsyncPurchaseTask task = new AsyncPurchaseTask(purchase.getOriginalJson(), purchase.getSignature(), PurchaseProcess.this);
					task.execute(0); 					
				}
			} catch(Exception e) {
				purchaseError(0);
			}
		}
	};

	private class AsyncPurchaseTask extends AsyncTask<Integer, Integer, Integer> {
		/**
		 * Holds the response body, built up in doInBackground and read in onPostExecute.
		 */
		String str = "";
		/**
		 * Used as both the connect and the read timeout.
		 */
		private final int NETWORK_TIMEOUT  = 60000; // [ミリ秒]
		String                   request       = null;
		String                   signature     = null;

		public void onPreExecute() {
		}

		AsyncPurchaseTask(String json, String sig, Context ct) {
			request = json;
			signature = sig;
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			HttpURLConnection urlCon = null;
			InputStream is = null;
			
			try {
				URL url = new URL(url_purchase);
				urlCon = (HttpURLConnection) url.openConnection();
				urlCon.setConnectTimeout(NETWORK_TIMEOUT);
				urlCon.setReadTimeout(NETWORK_TIMEOUT);
				urlCon.setRequestMethod("POST");
				urlCon.setInstanceFollowRedirects(false);
				urlCon.setDoOutput(true);
				urlCon.setUseCaches(false);
				// The body is the signature, a space, then the receipt JSON, encrypted with a key
				// from the session id's first 16 characters and Base64-encoded.
				String enc = encryptAES(session_id, signature + " " + request);
				PrintStream ps = new PrintStream(urlCon.getOutputStream());
				ps.print(enc);
				ps.close();
				is = urlCon.getInputStream();
				byte buf[]  = new byte[4096];
				while(is.read(buf) > 0) {
					str += new String(buf);
				}
			} catch (IOException e) {
			} finally {
				if(is != null) {
					try {
						is.close();
					} catch (IOException e) {
					}
				}
			}

			// Always returns 0; the outcome is carried in str, which stays empty when an
			// IOException stops the request.
			return 0;
		}

		protected void onProgressUpdate(Integer... progress) {
		}

		public void onPostExecute(Integer result) {
			boolean res = false;

			// An empty reply sends onPurchaseError "1" and keeps the saved receipt for a later
			// resend. A reply starting with "OK" sends onPurchaseResult "OK"; any other reply
			// sends error "2". In both of these cases the saved receipt is cleared.
			if (str.length() != 0) {
				if (str.substring(0,2).equals("OK")) {
						res = true;
				} else {
						res = false;
				}

				if(res){
					if(gameObjectName != null) {
						UnityPlayer.UnitySendMessage(gameObjectName, "onPurchaseResult", "OK");
					}
				} else {
					if(gameObjectName != null) {
						UnityPlayer.UnitySendMessage(gameObjectName, "onPurchaseError", "2");
					}
				}
				SharedPreferences sp = getSharedPreferences("purchase_pref", MODE_PRIVATE);
				SharedPreferences.Editor e = sp.edit();
				e.putString("purchase_json", "");
				e.putString("purchase_signature", "");
				e.commit();
			} else {
				// 応答なし
				if(gameObjectName != null) {
					UnityPlayer.UnitySendMessage(gameObjectName, "onPurchaseError", "1");
				}
			}
			resume_restore = false;
			// Every upload ends this activity instance once the reply, or its absence, has been
			// reported.
			finish();
		}
	}
}
