/*
 * Relays Android connectivity broadcasts to Unity and to an optional Java listener. The
 * constructor stores the shared static Unity target name, and onReceive sends every message to
 * that name with an empty string argument. For a connectivity-change intent, onReceive first
 * reports one overall connected or disconnected message and listener code. Then, for every intent
 * it receives, it separately reports whether the mobile and Wi-Fi networks are connected.
 */
package com.ObnoNia.Manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.unity3d.player.UnityPlayer;

public class NetCheckManager extends BroadcastReceiver {
	/**
	 * Static, so all instances and all Unity messages share the name written by the most recent
	 * constructor.
	 */
	public static String UNITY_OBJ;
	
	private WifiManager m_WifiManager = null;
	private ConnectivityManager m_ConnManager = null;
	
	private OnChangeNetworkStatusListener m_OnChangeNetworkStatusListener = null;
	
	public static final int WIFI_STATE_DISABLED = 0;
	public static final int WIFI_STATE_DISABLING = 1;
	public static final int WIFI_STATE_ENABLED = 2;
	public static final int WIFI_STATE_ENABLING = 3;
	public static final int WIFI_STATE_UNKNOWN = 4;
	
	/**
	 * Codes passed to OnChangeNetworkStatusListener.OnChanged; onReceive only ever sends CONNECTED
	 * (5) or DISCONNECTED (7).
	 */
	public static final int NETWORK_STATE_CONNECTED = 5;
	public static final int NETWORK_STATE_CONNECTING = 6;
	public static final int NETWORK_STATE_DISCONNECTED = 7;
	public static final int NETWORK_STATE_DISCONNECTING = 8;
	public static final int NETWORK_STATE_SUSPENDED = 9;
	public static final int NETWORK_STATE_UNKNOWN = 10;
	
	/**
	 * 생성자
	 * 
	 * @param ctx
	 */
	public NetCheckManager(Context ctx) {
		
		UNITY_OBJ = "_NetworkCheckManager";
		
		m_WifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
		m_ConnManager = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);

	}
	/**
	 * 네트워크 상태 변경 리스너 설정
	 * 
	 */
	public void setOnChangeNetworkStatusListener(OnChangeNetworkStatusListener listener) {
		// Only one listener is held: a later call replaces the earlier one, and passing null turns
		// the callbacks off because onReceive checks for null.
		m_OnChangeNetworkStatusListener = listener;
	}
	
	/**
	 * Method 
	 * 네트워크 Connect 확인시 동작 코드 
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if(action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			ConnectivityManager connectivityManager = 
					(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			
			// A null active network means there is no default network; it is reported exactly like
			// a network that is present but not connected.
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
			if(networkInfo == null) {				
				UnityPlayer.UnitySendMessage(UNITY_OBJ, "RecvNetServiceDisConnect", "");
				if(m_OnChangeNetworkStatusListener != null) m_OnChangeNetworkStatusListener.OnChanged(NETWORK_STATE_DISCONNECTED);
			}						
			else if(networkInfo.isConnected()) {				
				UnityPlayer.UnitySendMessage(UNITY_OBJ, "RecvNetServiceConnect", "");
				if(m_OnChangeNetworkStatusListener != null) m_OnChangeNetworkStatusListener.OnChanged(NETWORK_STATE_CONNECTED);
				
			} else{
				UnityPlayer.UnitySendMessage(UNITY_OBJ, "RecvNetServiceDisConnect", "");
				if(m_OnChangeNetworkStatusListener != null) m_OnChangeNetworkStatusListener.OnChanged(NETWORK_STATE_DISCONNECTED);
			}
			            
        }
		// This part runs for every intent, not only connectivity changes, and asks the service
		// afresh through the callback's context.
		ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobileNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);     
		NetworkInfo wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);		       
		
		// A null NetworkInfo means that network type is absent, so nothing is sent for it and
		// Unity may get only one of the mobile and Wi-Fi messages, or neither.
		if (mobileNetworkInfo != null) { 
		    if (mobileNetworkInfo.isConnected()) {
		    	UnityPlayer.UnitySendMessage(UNITY_OBJ, "RecvConnect_Mobile", "");
		    }
		    else {
		    	UnityPlayer.UnitySendMessage(UNITY_OBJ, "RecvDisConnect_Mobile", "");
		    }
		} 		
		if (wifiNetworkInfo != null) {
		    if (wifiNetworkInfo.isConnected()) {
		    	UnityPlayer.UnitySendMessage(UNITY_OBJ, "RecvConnect_Wifi", "");
		    }
		    else {
		    	UnityPlayer.UnitySendMessage(UNITY_OBJ, "RecvDisConnect_Wifi", "");
		       }
		 }
		       
	}
	
	/**
	 * 네트워크 상태값을 받을 리스너
	 *
	 */
	public interface OnChangeNetworkStatusListener {
		/**
		 * Called after the matching Unity message has already been sent.
		 */
		void OnChanged(int state);
	}
	
}
