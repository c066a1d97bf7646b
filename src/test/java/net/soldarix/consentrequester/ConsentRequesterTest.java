/*
 * Robolectric tests for ConsentRequester, driven through its static calls and read back through
 * Robolectric's dialog and log shadows. Each test builds the stub Unity activity, resets consent,
 * and dismisses the newest dialog afterwards. The dialog's positive button is Terms and its
 * negative button is Accept; an accepted answer is seen as the line the stub UnitySendMessage
 * logs, and the stored answer is reread from the ConsentFile preferences through a fresh
 * ConsentStorage. The last test pins the order of the EU checks.
 */
package net.soldarix.consentrequester;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class ConsentRequesterTest {
	/**
	 * The stub UnitySendMessage logs exactly this line under tag Unity, so finding it shows that
	 * true reached ConsentHandler.OnConsent.
	 */
	private static final String SENT = "UnitySendMessage(ConsentHandler, OnConsent, true)";
	private Activity activity;

	@Before
	public void startGame() {
		activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		// resetConsent clears both the file and what ConsentRequester reports, as the reset test
		// checks, so no answer from an earlier test leaks in.
		ConsentRequester.resetConsent();
	}

	@After
	public void closeDialog() {
		// Dismisses the newest dialog so one left open is not still showing when the next test
		// starts.
		if (ShadowAlertDialog.getLatestAlertDialog() != null) {
			ShadowAlertDialog.getLatestAlertDialog().dismiss();
		}
	}

	private AlertDialog show(String gameObject, String method) {
		ConsentRequester.showConsentDialog("Privacy", "Do you accept?", "Terms", "Accept", gameObject, method);
		// The newest dialog, which is the one this call showed if it showed any.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Click handlers may post work to the main looper; idling runs it before the assertions.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private boolean sent() {
		return ShadowLog.getLogsForTag("Unity").stream().anyMatch(log -> log.msg.equals(SENT));
	}

	@Test
	public void showsOneDialogThatCannotBeCancelled() {
		AlertDialog dialog = show("ConsentHandler", "OnConsent");

		assertTrue(ConsentRequester.isShowingConsentDialog());
		assertEquals("Privacy", shadowOf(dialog).getTitle());
		assertEquals("Do you accept?", shadowOf(dialog).getMessage());
		assertEquals("Terms", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
		assertEquals("Accept", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
		assertFalse(shadowOf(dialog).isCancelable());

		// A second call while the dialog is up must add no dialog.
		show("ConsentHandler", "OnConsent");
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void termsButtonOpensTheTermsWhereABrowserIsAndShowsTheDialogAgain() {
		AlertDialog first = show("ConsentHandler", "OnConsent");
		click(first, DialogInterface.BUTTON_POSITIVE);
		// With no activity able to handle an https VIEW intent, nothing starts and a dialog is
		// still showing.
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertTrue(ConsentRequester.isShowingConsentDialog());

		// Registers a browser that handles https VIEW intents with the default category, so the
		// next click finds a handler.
		ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("https");
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, filter);
		// Takes whichever dialog is current after the first click.
		AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
		click(second, DialogInterface.BUTTON_POSITIVE);

		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://www.games-studio.example/terms-of-service/", view.getDataString());
		// A new dialog replaces the clicked one, and consent stays unrequested because opening the
		// terms is not an answer.
		assertNotSame(second, ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(ConsentRequester.isShowingConsentDialog());
		assertFalse(ConsentRequester.hasRequestedConsent());
	}

	@Test
	public void acceptStoresTheConsentAndSendsTrueToTheNamedMethod() {
		long before = System.currentTimeMillis();
		click(show("ConsentHandler", "OnConsent"), DialogInterface.BUTTON_NEGATIVE);

		assertFalse(ConsentRequester.isShowingConsentDialog());
		assertTrue(ConsentRequester.hasConsent());
		// The timestamp is set during the click, so it lies between the time read before it and
		// now.
		assertTrue(ConsentRequester.getConsentTimeStamp() >= before && ConsentRequester.getConsentTimeStamp() <= System.currentTimeMillis());
		assertTrue(sent());

		ShadowLog.clear();
		// With an empty GameObject name or an empty method name, accepting must send nothing to
		// Unity.
		click(show("", "OnConsent"), DialogInterface.BUTTON_NEGATIVE);
		click(show("ConsentHandler", ""), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(ShadowLog.getLogsForTag("Unity").isEmpty());
	}

	@Test
	public void storedConsentReadsBackAcrossRestarts() {
		assertFalse(ConsentRequester.hasRequestedConsent());
		click(show("ConsentHandler", "OnConsent"), DialogInterface.BUTTON_NEGATIVE);

		// A new ConsentStorage rereads the file as the next app start would, and must agree with
		// what ConsentRequester reports.
		ConsentStorage restarted = new ConsentStorage(activity, "ConsentFile");
		assertTrue(restarted.getConsent() && ConsentRequester.hasConsent());
		assertTrue(restarted.getConsentRequested() && ConsentRequester.hasRequestedConsent());
		assertEquals(ConsentRequester.getConsentTimeStamp(), restarted.getConsentTimeStamp());
	}

	@Test
	public void resetConsentClearsTheStoredConsent() {
		click(show("ConsentHandler", "OnConsent"), DialogInterface.BUTTON_NEGATIVE);
		ConsentRequester.resetConsent();

		ConsentStorage restarted = new ConsentStorage(activity, "ConsentFile");
		assertFalse(ConsentRequester.hasConsent() || restarted.getConsent());
		assertFalse(ConsentRequester.hasRequestedConsent() || restarted.getConsentRequested());
		// 0 is the timestamp stored when no answer is stored.
		assertEquals(0, ConsentRequester.getConsentTimeStamp());
	}

	@Test
	public void locatedInEUBySimNetworkTimeZoneOrLocale() {
		// Saves the JVM defaults that the test changes; the finally block restores them for later
		// tests.
		TimeZone timeZone = TimeZone.getDefault();
		Locale locale = Locale.getDefault();
		TelephonyManager tm = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
			Locale.setDefault(Locale.US);
			shadowOf(tm).setSimCountryIso("us");
			shadowOf(tm).setNetworkCountryIso("fr");
			// On a CDMA phone the network country does not count: SIM us with network fr gives
			// false, SIM de gives true.
			shadowOf(tm).setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
			assertFalse(ConsentRequester.isLocatedInEU());
			shadowOf(tm).setSimCountryIso("de");
			assertTrue(ConsentRequester.isLocatedInEU());

			shadowOf(tm).setSimCountryIso("us");
			// On a GSM phone the network country counts: network fr gives true despite SIM us, and
			// with both us it is false.
			shadowOf(tm).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
			assertTrue(ConsentRequester.isLocatedInEU());
			shadowOf(tm).setNetworkCountryIso("us");
			assertFalse(ConsentRequester.isLocatedInEU());

			// A European time zone alone, with SIM and network us, gives true.
			TimeZone.setDefault(TimeZone.getTimeZone("Europe/Lisbon"));
			assertTrue(ConsentRequester.isLocatedInEU());
			TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
			// With the time zone back in America, a German locale alone gives true.
			Locale.setDefault(Locale.GERMANY);
			assertTrue(ConsentRequester.isLocatedInEU());
		} finally {
			TimeZone.setDefault(timeZone);
			Locale.setDefault(locale);
		}
	}
}
