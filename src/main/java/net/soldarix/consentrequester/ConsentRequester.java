/*
 * Tracks and requests user consent from the Unity activity. A lazily created ConsentStorage,
 * backed by a preferences file, holds the consent flag, the requested state and a timestamp. A
 * single static dialog asks for consent and cannot be cancelled. Its terms button opens the terms
 * page and reopens the same dialog, and only its accept button stores consent and notifies a named
 * Unity game object. isLocatedInEU decides from the telephony country codes, the time zone and the
 * default locale. Every call depends on UnityPlayer.currentActivity being set.
 */
package net.soldarix.consentrequester;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public final class ConsentRequester {
	private static final String CONSENT_TOS_URL = "https://www.games-studio.example/terms-of-service/";
	private static final String CONSENT_FILE_NAME = "ConsentFile";
	private static final String CONSENT_RETURN_TRUE = "true";
	private static ConsentStorage _consentStorage = null;
	private static AlertDialog _currentDialog = null;

	private static Context getApplicationContext() {
		return UnityPlayer.currentActivity.getApplicationContext();
	}

	/**
	 * Created on first use and then reused. Every public accessor goes through this method, so the
	 * first one called needs a current activity.
	 */
	private static ConsentStorage getConsentStorage() {
		if (_consentStorage == null) {
			_consentStorage = new ConsentStorage(getApplicationContext(), CONSENT_FILE_NAME);
			Utils.DebugLog("Creating ConsentStorage instance");
		}

		return _consentStorage;
	}

	public static long getConsentTimeStamp() {
		return getConsentStorage().getConsentTimeStamp();
	}

	public static boolean hasConsent() {
		return getConsentStorage().getConsent();
	}

	public static boolean hasRequestedConsent() {
		return getConsentStorage().getConsentRequested();
	}

	/**
	 * Upper-case ISO country codes; the telephony and locale values are upper-cased before they
	 * are compared against this list.
	 */
	private static final List<String> EU_ISO_COUNTRY_CODES = Arrays.asList(
		"BE","BG","CZ","DK","DE","EE","IE","GR","ES","FR","HR","IT","CY","LV","LT","LU","HU","MT","NL","AT","PL",
		"PT","RO","SI","SK","FI","SE","GB");
	private static final List<String> EU_TIMEZONES = Arrays.asList(
		"EUROPE/BRUSSELS", "EUROPE/SOFIA", "EUROPE/PRAGUE", "EUROPE/COPENHAGEN", "EUROPE/BERLIN", "EUROPE/BUSINGEN",
		"EUROPE/TALLINN", "EUROPE/DUBLIN", "EUROPE/ATHENS", "EUROPE/MADRID", "AFRICA/CEUTA", "ATLANTIC/CANARY",
		"EUROPE/PARIS", "EUROPE/ZAGREB", "EUROPE/ROME", "ASIA/NICOSIA", "ASIA/FAMAGUSTA", "EUROPE/RIGA", "EUROPE/VILNIUS",
		"EUROPE/LUXEMBOURG", "EUROPE/BUDAPEST", "EUROPE/MALTA", "EUROPE/AMSTERDAM", "EUROPE/VIENNA", "EUROPE/WARSAW",
		"EUROPE/LISBON", "ATLANTIC/MADEIRA", "ATLANTIC/AZORES", "EUROPE/BUCHAREST", "EUROPE/LJUBLJANA", "EUROPE/BRATISLAVA",
		"EUROPE/HELSINKI", "EUROPE/STOCKHOLM", "EUROPE/LONDON"
	);

	/**
	 * Returns true when any check matches. On CDMA phones the check uses the SIM country;
	 * otherwise it uses the network country or the SIM country. The default time zone ID and the
	 * default locale country are checked after that. For example, a device with a US SIM but time
	 * zone Europe/Paris returns true through the time zone check. Without a TelephonyManager, only
	 * the time zone and locale are checked.
	 */
	public static boolean isLocatedInEU() {
		TelephonyManager tm = (TelephonyManager)UnityPlayer.currentActivity.getSystemService(Context.TELEPHONY_SERVICE);

		boolean inEU = false;
		if(tm != null) {
			Utils.DebugLog(String.format(Locale.ENGLISH, "Network ISO: %s", tm.getNetworkCountryIso().toUpperCase()));
			Utils.DebugLog(String.format(Locale.ENGLISH, "Sim ISO: %s", tm.getSimCountryIso().toUpperCase()));
			Utils.DebugLog(String.format(Locale.ENGLISH, "Timezone ID: %s", TimeZone.getDefault().getID().toUpperCase()));
			Utils.DebugLog(String.format(Locale.ENGLISH, "Locale Country: %s", Locale.getDefault().getCountry().toUpperCase()));

			if(tm.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
				// The network country is unreliable on CDMA networks, so only the SIM country is used
				inEU = EU_ISO_COUNTRY_CODES.contains(tm.getSimCountryIso().toUpperCase());
			} else {
				inEU = EU_ISO_COUNTRY_CODES.contains(tm.getNetworkCountryIso().toUpperCase()) || EU_ISO_COUNTRY_CODES.contains(tm.getSimCountryIso().toUpperCase());
			}
		} else {
			Utils.DebugLog(String.format(Locale.ENGLISH, "Timezone ID: %s", TimeZone.getDefault().getID().toUpperCase()));
			Utils.DebugLog(String.format(Locale.ENGLISH, "Locale Country: %s", Locale.getDefault().getCountry().toUpperCase()));
		}

		// These two checks run last and can only turn a false result into true, never the reverse.
		inEU = inEU || EU_TIMEZONES.contains(TimeZone.getDefault().getID().toUpperCase());
		inEU = inEU || EU_ISO_COUNTRY_CODES.contains(Locale.getDefault().getCountry().toUpperCase());

		return inEU;
	}

	public static boolean isShowingConsentDialog() {
		return _currentDialog != null && _currentDialog.isShowing();
	}

	/**
	 * Starts an activity only if one can handle ACTION_VIEW for the URL; otherwise nothing opens
	 * and nothing is logged. Exceptions are logged, not thrown.
	 */
	private static void openWebPage(String urlScheme, Context context) {
		try {
			Uri webpage = Uri.parse(urlScheme);
			Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
			if (intent.resolveActivity(context.getPackageManager()) != null) {
				context.startActivity(intent);
				Utils.DebugLog(String.format(Locale.ENGLISH, "Opening Web Page: %s", urlScheme));
			}
		} catch (Exception e) {
			Utils.ExceptionLog(String.format(Locale.ENGLISH, "Failed to open Web Page: %s", urlScheme), e);
		}
	}

	public static void resetConsent() {
		getConsentStorage().resetConsent(getApplicationContext());
	}

	/**
	 * Returns early while a dialog is still showing, so repeated calls never stack dialogs.
	 */
	public static void showConsentDialog(final String title, final String message, final String tosButtonLabel, final String acceptButtonLabel, final String callbackGameObjectName, final String callbackMethodName) {
		if (_currentDialog != null && _currentDialog.isShowing()) {
			Utils.DebugLog("Consent Dialog is already showing!");
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(UnityPlayer.currentActivity);
		// Because the dialog is not cancellable, back presses and outside taps leave it open, and
		// a button press is the only way to close it.
		builder.setCancelable(false);
		builder.setTitle(title);
		builder.setMessage(message);
		// Terms button: the dialog is dismissed and rebuilt with the same arguments, so the user
		// is asked again after viewing the terms. _currentDialog is cleared before the re-entrant
		// call so that its already-showing check passes.
		builder.setPositiveButton(tosButtonLabel, new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {
				openWebPage(CONSENT_TOS_URL, UnityPlayer.currentActivity);
				dialog.dismiss();
				_currentDialog = null;
				showConsentDialog(title, message, tosButtonLabel, acceptButtonLabel, callbackGameObjectName, callbackMethodName);
			}
		});
		// Accept button: consent is stored before the callback runs. The string "true" is sent to
		// the named method only when both names are non-empty, and both names must be non-null
		// because isEmpty is called on them.
		builder.setNegativeButton(acceptButtonLabel, new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {
				getConsentStorage().setConsent(getApplicationContext(), true);
				dialog.dismiss();
				_currentDialog = null;

				if (!callbackGameObjectName.isEmpty() && !callbackMethodName.isEmpty()) {
					UnityPlayer.UnitySendMessage(callbackGameObjectName, callbackMethodName, CONSENT_RETURN_TRUE);
				}
			}
		});
		_currentDialog = builder.create();
		_currentDialog.show();

		Utils.DebugLog("Showing Consent Dialog.");
	}
}
