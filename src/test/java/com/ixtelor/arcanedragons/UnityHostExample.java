/*
 * Runs the plug-in through one scripted session and checks nothing, so it fails only if a call
 * throws. NetCheckManager first gets a broadcast for the shadow's default network, then one with
 * Wi-Fi connected. BillingManager is then given a key, initialised, asked to buy, handed a
 * canceled result, asked to consume and destroyed. Messages for the game appear on standard output
 * through the UnityPlayer stub.
 */
package com.ixtelor.arcanedragons;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.ObnoNia.Manager.NetCheckManager;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Plays Unity's part, with Robolectric as the Android host: makes the game's activity, creates the
 * plug-in classes and calls them as the game's scripts do. Run it with mvn test -Dtest=UnityHostExample.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

	@Test
	public void runPlugin() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = activity;

		NetCheckManager netCheck = new NetCheckManager(activity);
		activity.registerReceiver(netCheck, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Each idle delivers queued broadcasts and posted work before the next step, so the output
		// follows the call order.
		idle();

		ShadowConnectivityManager network = shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE));
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
				true, NetworkInfo.State.CONNECTED);
		network.setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		// Sets both the per-type lookup and the active network, so either query sees Wi-Fi.
		network.setActiveNetworkInfo(wifi);
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();

		BillingManager billing = new BillingManager();
		billing.SetPublicKey("BASE64_PUBLIC_KEY");
		billing.Init("_BillingManager", "[\"gem_pack\"]");
		idle();
		billing.Buy("gem_pack");
		idle();
		// No data and a canceled code: the stub reports user canceled to the purchase listener.
		billing.handleActivityResult(BillingManager.RC_REQUEST, Activity.RESULT_CANCELED, null);
		idle();
		// Nothing was bought, so in BillingManagerTest this same call answers Result -50.
		billing.Consume("gem_pack");
		idle();
		billing.destory();
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
