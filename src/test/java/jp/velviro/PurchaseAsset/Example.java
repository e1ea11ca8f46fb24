// Stand-in for the Unity game that hosts the plug-in, on Robolectric as the Android host. Run by
// the README's start command: the game's server and Play's billing service (unpaid) as stand-ins,
// set-up, two purchases that the user backs out of, then a check; each message to Unity printed.
package jp.velviro.PurchaseAsset;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.BillingStore;
import com.unity3d.player.UnityPlayer;

import gameserver.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class Example {
	private static int read;

	// registers the store as Play's billing service and gives Unity an activity
	static void host(BillingStore store) {
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName("com.android.vending", "InAppBillingService"), store);
		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.messages.clear();
		read = 0;
	}

	// opens the PurchaseProcess that the last Plugin call started, as Android would
	static ActivityController<PurchaseProcess> open() {
		Intent started = shadowOf(UnityPlayer.currentActivity).getNextStartedActivity();
		return Robolectric.buildActivity(PurchaseProcess.class, started).create();
	}

	// delivers the purchase dialog's result to the PurchaseProcess that started it
	static void answerDialog(PurchaseProcess process) {
		ShadowActivity.IntentSenderRequest request = shadowOf(process).getLastIntentSenderRequest();
		Intent result = shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent();
		int code = result.getIntExtra("RESPONSE_CODE", 1) == 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
		shadowOf(process).callOnActivityResult(request.requestCode, code, result);
	}

	// the next message to Unity, once the work off the main thread has ended
	static String next() throws InterruptedException {
		for (int i = 0; i < 1000 && UnityPlayer.messages.size() <= read; i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		return UnityPlayer.messages.get(read++);
	}

	@Test
	public void run() throws Exception {
		GameServer server = new GameServer();
		BillingStore store = new BillingStore(RuntimeEnvironment.getApplication());
		host(store);
		for (String product : new String[] {"android_coinset_a", "android_coinset_b"}) {
			Plugin.initPurchase("Shop", server.sessionId, store.publicKey(), server.url());
			open();
			next();
			Plugin.startPurchase(product);
			answerDialog(open().get());
			next();
		}
		Plugin.checkPurchase();
		open();
		next();
		server.stop();
	}
}
