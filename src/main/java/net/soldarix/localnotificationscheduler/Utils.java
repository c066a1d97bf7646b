/*
 * Writes debug log lines under this plug-in's fixed tag.
 */
package net.soldarix.localnotificationscheduler;

import android.util.Log;

final class Utils {
	private static final String TAG = "LocalNotificationScheduler";

	static void DebugLog(String message) {
		Log.d(TAG, message);
	}
}
