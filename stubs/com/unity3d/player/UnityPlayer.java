// Stand-in for the Unity engine, which is not rebuilt here: the activity the game runs in, and the
// messages the plug-in sends to the game's objects, each printed as one line on standard output.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String methodName, String message) {
		System.out.println("UnitySendMessage(" + gameObject + ", " + methodName + ", " + message + ")");
	}
}
