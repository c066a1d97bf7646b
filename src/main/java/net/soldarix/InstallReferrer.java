/*
 * Receives the install-referrer broadcast and does two things with it. First it hands the same
 * intent to every other enabled, exported receiver of this package that resolves for it. Then it
 * splits the referrer query into key/value pairs and saves the five utm_ parameters to a private
 * preferences file. The static readers later load whichever of those five keys were saved and can
 * rebuild them as an encoded query string. A key missing from a later referrer keeps its earlier
 * stored value, because only keys that are present are written.
 */
package net.soldarix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InstallReferrer extends BroadcastReceiver {
	private static final String TAG = InstallReferrer.class.getSimpleName();

	private static final String PREFS_FILE_NAME = "ReferralParamsFile";
	private static final String[] EXPECTED_PARAMETERS = { "utm_source",
			"utm_medium", "utm_term", "utm_content", "utm_campaign" };

	/**
	 * Returns only the expected keys that have a stored value, or an empty map if nothing has been
	 * saved yet.
	 */
	private static Map<String, String> retrieveReferralParams(Context context) {
		Map<String, String> values = new HashMap<String, String>();
		SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE_NAME,
				Context.MODE_PRIVATE);
		for (String param : EXPECTED_PARAMETERS) {
			String value = prefs.getString(param, null);
			if (value != null) {
				values.put(param, value);
			}
		}

		return values;
	}

	/**
	 * Skips values equal to the text "null" in any letter case, so {utm_source=abc,
	 * utm_medium=NULL} gives "utm_source=abc". Pair order follows the HashMap's key iteration, not
	 * EXPECTED_PARAMETERS. The result is an empty string when nothing is stored.
	 */
	public static String retrieveRefererParamsAsQueryString(Context context) {

		Map<String, String> values = retrieveReferralParams(context);
		List<String> queryList = new ArrayList<String>();
		for (String key : values.keySet()) {
			if(values.get(key) != null && values.get(key).equalsIgnoreCase("null") == false)
				queryList.add(key + "=" + URLEncoder.encode(values.get(key)));
		}

		return TextUtils.join("&", queryList);
	}

	/**
	 * Keys in values other than the five expected ones are dropped, and apply() writes
	 * asynchronously.
	 */
	private static void storeReferralParams(Context context,
			Map<String, String> values) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE_NAME,
				Context.MODE_PRIVATE);
		Editor editor = prefs.edit();
		for (String param : EXPECTED_PARAMETERS) {
			String value = values.get(param);
			if (value != null) {
				editor.putString(param, value);
			}
		}
		editor.apply();
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
        // Touching the extras forces them to be unparcelled, so malformed extras are rejected here
        try {
            Bundle extras = intent.getExtras();
            if(extras != null) {
                extras.containsKey(null);
            }
        } catch (Exception exception) {
            return;
        }

        // Clearing the component lets queryBroadcastReceivers match every receiver by action,
        // instead of resolving only the explicitly named one.
        intent.setComponent(null);

        // =========================
        // This calls receivers registered within the manifest
        // =========================

        for (ResolveInfo info : context.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            try {
                ActivityInfo ai = info.activityInfo;
                // Only receivers in this package are forwarded to, and this class is skipped so
                // that the loop never calls itself again.
                if(ai.enabled && ai.exported && ai.packageName.equals(context.getPackageName())) {
                    String className = ai.name;
                    if(ai.name.equals(this.getClass().getName())) {
                        continue;
                    }

                    // Each target is created by reflection through its no-argument constructor,
                    // and the intent is retargeted to it. A failure in one receiver is logged and
                    // the loop moves on to the next.
                    BroadcastReceiver receiver = (BroadcastReceiver)Class.forName(className).newInstance();
                    intent.setClassName(context, className);
                    receiver.onReceive(context, intent);
                }
            } catch (Throwable throwable) {
                Log.e(TAG, "Error while propagating INSTALL_REFERRER broadcast to receiver " + info, throwable);
            }
        }


		Map<String, String> values = new HashMap<String, String>();

		// The forwarding above runs for any action, but only the referrer broadcast is parsed and
		// stored.
		String action = intent.getAction();
		if (action == null || !action.equals("com.android.vending.INSTALL_REFERRER"))
			return;

		String referrer = intent.getStringExtra("referrer");
		if (referrer == null || referrer.length() == 0)
			return;

		String decodedReferrer;
		try {
			decodedReferrer = URLDecoder.decode(referrer, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return;
		} catch (IllegalArgumentException e) {
			// A stray or incomplete percent escape: keep the referrer as it came
			decodedReferrer = referrer;
		}

		// For example, "utm_source=a&utm_medium=b=c&x" stores utm_source=a and utm_medium=b. A
		// pair without a value, such as "x" or "key=", is dropped, and any text after a second '='
		// is lost.
		String[] pairs = decodedReferrer.split("&");
		for (String pair : pairs) {
			String[] param = pair.split("=");
			if (param.length > 1) {
				values.put(param[0], param[1]);
			}
		}

		storeReferralParams(context, values);
	}
}
