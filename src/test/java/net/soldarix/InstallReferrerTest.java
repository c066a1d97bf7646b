/*
 * Robolectric tests for InstallReferrer, the receiver of the store's install-referrer broadcast.
 * Each test sends the broadcast through the application, idles the main looper so it is delivered,
 * then reads the ReferralParamsFile preferences or the query string that InstallReferrer rebuilds
 * from them. Together they pin which values are decoded and kept, what happens to malformed or
 * missing input, and which other receivers get the broadcast passed on.
 */
package net.soldarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InstallReferrerTest {
	private static final String ACTION = "com.android.vending.INSTALL_REFERRER";
	/**
	 * Static because Android creates the receiver instances itself; the receivers add to it and
	 * the test reads it. Only the forwarding test clears it first.
	 */
	private static final List<Intent> handedOn = new ArrayList<Intent>();
	private final Application context = RuntimeEnvironment.getApplication();

	public static class OtherReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			handedOn.add(intent);
		}
	}

	/**
	 * Same onReceive as OtherReceiver but registered as not exported, so any delivery to it would
	 * make the count of forwarded intents two.
	 */
	public static class HiddenReceiver extends OtherReceiver {
	}

	private SharedPreferences stored() {
		return context.getSharedPreferences("ReferralParamsFile", Context.MODE_PRIVATE);
	}

	private void broadcast(Intent intent) {
		context.sendBroadcast(intent);
		// sendBroadcast only queues the delivery; idling the paused main looper runs the receivers
		// before the assertions.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void storesTheUtmValuesAndReadsThemBackAsAQueryString() {
		// The whole referrer arrives URL-encoded: %3D is '=', %26 is '&' and %20 a space.
		broadcast(new Intent(ACTION).putExtra("referrer",
				"utm_source%3Dstore%26utm_medium%3Dbanner%26utm_term%3Dsnow%26utm_content%3Dad%26utm_campaign%3Dwinter%20sale%26gclid%3Dabc"));

		assertEquals("store", stored().getString("utm_source", null));
		assertEquals("banner", stored().getString("utm_medium", null));
		assertEquals("snow", stored().getString("utm_term", null));
		assertEquals("ad", stored().getString("utm_content", null));
		assertEquals("winter sale", stored().getString("utm_campaign", null));
		// Five keys, not six: gclid is decoded but not stored.
		assertEquals(5, stored().getAll().size());
		// Compared as sets because the parameter order of the query string is not fixed; the space
		// comes back form-encoded as '+'.
		assertEquals(new HashSet<String>(Arrays.asList("utm_source=store", "utm_medium=banner", "utm_term=snow", "utm_content=ad", "utm_campaign=winter+sale")),
				new HashSet<String>(Arrays.asList(InstallReferrer.retrieveRefererParamsAsQueryString(context).split("&"))));
	}

	@Test
	public void keepsAReferrerWithAStrayPercentAsItCame() {
		// The value is not encoded and its '%' has no two hex digits after it, yet it must be
		// split on '&' and '=' and stored as it stands.
		broadcast(new Intent(ACTION).putExtra("referrer", "utm_source=store&utm_term=100%"));

		assertEquals("store", stored().getString("utm_source", null));
		assertEquals("100%", stored().getString("utm_term", null));
	}

	@Test
	public void handsTheBroadcastOnToTheAppsOtherExportedReceiversOnly() {
		handedOn.clear();
		for (Class<?> receiver : Arrays.asList(OtherReceiver.class, HiddenReceiver.class)) {
			ComponentName component = new ComponentName(context, receiver);
			// Only OtherReceiver is marked exported in Robolectric's package manager; both get a
			// filter for the referrer action.
			shadowOf(context.getPackageManager()).addReceiverIfNotPresent(component).exported = receiver == OtherReceiver.class;
			shadowOf(context.getPackageManager()).addIntentFilterForReceiver(component, new IntentFilter(ACTION));
		}

		broadcast(new Intent(ACTION).putExtra("referrer", "utm_source%3Dstore"));

		// One forward means HiddenReceiver was skipped; the forwarded intent names its component
		// and still carries the referrer encoded.
		assertEquals(1, handedOn.size());
		assertEquals(OtherReceiver.class.getName(), handedOn.get(0).getComponent().getClassName());
		assertEquals("utm_source%3Dstore", handedOn.get(0).getStringExtra("referrer"));
	}

	@Test
	public void storesNothingForAnotherActionOrAnEmptyReferrer() {
		// Called directly because no receiver is registered for this action; the receiver must
		// ignore it.
		new InstallReferrer().onReceive(context, new Intent("android.intent.action.VIEW").putExtra("referrer", "utm_source%3Dstore"));
		broadcast(new Intent(ACTION).putExtra("referrer", ""));
		broadcast(new Intent(ACTION));

		// None of the three calls may write anything, and an empty file reads back as an empty
		// query string.
		assertTrue(stored().getAll().isEmpty());
		assertEquals("", InstallReferrer.retrieveRefererParamsAsQueryString(context));
	}
}
