/*
 * Writes debug lines, and error lines with the exception's stack trace, under one fixed tag.
 */
package net.soldarix.consentrequester;

import android.util.Log;

final class Utils {
	private static final String TAG = "ConsentRequester";

	static void DebugLog(String message) {
		Log.d(TAG, message);
	}

	static void ExceptionLog(String message, Exception exception) {
		Log.e(TAG, message, exception);
	}
}
