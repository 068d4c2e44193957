/*
 * Checks, under Robolectric, what NetCheckManager tells the game when the connectivity broadcast
 * arrives. Each test sets the network that the shadow ConnectivityManager reports and fires
 * CONNECTIVITY_ACTION through a real activity, so the registered receiver runs. It then drains the
 * main looper and compares the UnitySendMessage lines that the stub printed to standard output.
 * The second test records the listener's status codes instead of the printed text.
 */
package com.ObnoNia.Manager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetCheckManagerTest {
	/**
	 * Kept so tearDown can restore the console; otherwise later tests would print into this test's
	 * buffer.
	 */
	private final PrintStream stdout = System.out;
	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	private Activity activity;
	private NetCheckManager receiver;
	private ShadowConnectivityManager network;

	@Before
	public void setUp() {
		// Autoflush is on, so each println from the UnityPlayer stub reaches the buffer before it
		// is read.
		System.setOut(new PrintStream(printed, true));
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		receiver = new NetCheckManager(activity);
		// The test registers the receiver for CONNECTIVITY_ACTION itself, so that sendBroadcast in
		// broadcast() reaches it.
		activity.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		network = shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE));
	}

	@After
	public void tearDown() {
		System.setOut(stdout);
	}

	/**
	 * Gives subtype 0 and available true, and sets both the detailed and the coarse state to
	 * CONNECTED or DISCONNECTED together.
	 */
	private static NetworkInfo info(int type, boolean connected) {
		return ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
	}

	/** Sends the connectivity broadcast with the given active network; returns what the game was sent. */
	private String broadcast(NetworkInfo active) {
		// A null argument means there is no active network at all.
		network.setActiveNetworkInfo(active);
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Robolectric delivers the broadcast on the main looper, so without idle the receiver
		// would not have run and the result would be empty.
		shadowOf(Looper.getMainLooper()).idle();
		String messages = printed.toString();
		// Cleared so the next broadcast returns only its own messages.
		printed.reset();
		return messages;
	}

	private static String game(String method) {
		// For example, game("RecvConnect_Mobile") gives "UnitySendMessage(_NetworkCheckManager,
		// RecvConnect_Mobile, )\n", with an empty message and println's newline.
		return "UnitySendMessage(_NetworkCheckManager, " + method + ", )\n";
	}

	@Test
	public void sendsTheNetworkStatusToTheGame() {
		NetworkInfo mobile = info(ConnectivityManager.TYPE_MOBILE, true);
		network.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
		network.setNetworkInfo(ConnectivityManager.TYPE_WIFI, info(ConnectivityManager.TYPE_WIFI, false));
		// With mobile active and connected and Wi-Fi known but down, the expected order is the
		// service first, then mobile, then Wi-Fi.
		assertEquals(game("RecvNetServiceConnect") + game("RecvConnect_Mobile") + game("RecvDisConnect_Wifi"), broadcast(mobile));
		// With no active network, only the service message is expected and no per-type one.
		assertEquals(game("RecvNetServiceDisConnect"), broadcast(null));
	}

	@Test
	public void tellsTheListenerWhenTheNetworkComesAndGoes() {
		List<Integer> states = new ArrayList<Integer>();
		receiver.setOnChangeNetworkStatusListener(states::add);
		broadcast(info(ConnectivityManager.TYPE_WIFI, true));
		broadcast(info(ConnectivityManager.TYPE_WIFI, false));
		broadcast(null);
		// A Wi-Fi network that is present but disconnected and no network at all are both expected
		// to report DISCONNECTED.
		assertEquals(Arrays.asList(NetCheckManager.NETWORK_STATE_CONNECTED, NetCheckManager.NETWORK_STATE_DISCONNECTED,
				NetCheckManager.NETWORK_STATE_DISCONNECTED), states);
	}
}
