/*
 * Keeps three consent values in memory and mirrors them to a private SharedPreferences file whose
 * name the caller gives. The constructor reads the file once, the getters then serve the cached
 * fields, and each setter rewrites the whole file before returning. Every method locks on the
 * instance, so a save never runs alongside another update.
 */
package net.soldarix.consentrequester;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

public class ConsentStorage {
	private static final String CONSENT_KEY = "Consent";
	private static final String CONSENT_REQUESTED_KEY = "ConsentRequested";
	private static final String CONSENT_TIME_STAMP_KEY = "ConsentTimeStamp";
	private boolean _consent = false;
	private boolean _consentRequested = false;
	/**
	 * 0 means no answer is stored; setConsent stores wall-clock milliseconds here.
	 */
	private long _consentTimeStamp = 0;
	private String _filename = "";

	ConsentStorage(Context context, String fileName) {
		_filename = fileName;
		load(context);
	}

	/**
	 * Missing keys fall back to false, false and 0, so a new or cleared file reads as never asked.
	 */
	private synchronized void load(Context context) {
		Context applicationContext = context.getApplicationContext();
		SharedPreferences sharedPreferences = applicationContext.getSharedPreferences(_filename, Context.MODE_PRIVATE);
		_consent = sharedPreferences.getBoolean(CONSENT_KEY, false);
		_consentRequested = sharedPreferences.getBoolean(CONSENT_REQUESTED_KEY, false);
		_consentTimeStamp = sharedPreferences.getLong(CONSENT_TIME_STAMP_KEY, 0);
	}

	public synchronized boolean getConsent() {
		return _consent;
	}

	public synchronized boolean getConsentRequested() {
		return _consentRequested;
	}

	public synchronized long getConsentTimeStamp() {
		return _consentTimeStamp;
	}

	public synchronized void setConsent(Context context, boolean consent) {
		_consent = consent;
		// Either answer, true or false, marks consent as requested.
		_consentRequested = true;
		_consentTimeStamp = System.currentTimeMillis();
		save(context);
	}

	public synchronized void resetConsent(Context context) {
		_consent = false;
		_consentRequested = false;
		_consentTimeStamp = 0;
		save(context);
	}

	@SuppressLint("ApplySharedPref")
	private synchronized void save(Context context) {
		Context applicationContext = context.getApplicationContext();
		SharedPreferences sharedPreferences = applicationContext.getSharedPreferences(_filename, Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = sharedPreferences.edit();
		// clear drops any other keys in the file, so after saving it holds exactly these three.
		editor.clear();
		editor.putBoolean(CONSENT_KEY, _consent);
		editor.putBoolean(CONSENT_REQUESTED_KEY, _consentRequested);
		editor.putLong(CONSENT_TIME_STAMP_KEY, _consentTimeStamp);
		// commit writes synchronously, so the values are on disk before setConsent or resetConsent
		// returns; the lint suppression covers choosing commit over apply.
		editor.commit();
	}
}
