// Stands in for Unity's UnityPlayer, which the game's engine supplies: only the members that the plug-ins use.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
	public static Activity currentActivity;

	/**
	 * Only logs; Unity would call the GameObject method.
	 */
	public static void UnitySendMessage(String gameObject, String methodName, String message) {
		Log.i("Unity", "UnitySendMessage(" + gameObject + ", " + methodName + ", " + message + ")");
	}
}
