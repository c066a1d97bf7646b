/*
 * A single Robolectric test that drives the three plug-ins through their static entry points in
 * the order of a game session and prints what each produced instead of asserting. Building the
 * stub activity comes first because its onCreate sets UnityPlayer.currentActivity, the context the
 * test then uses, while the plug-in calls themselves take no context argument. Output goes to
 * standard output only, so the test fails only if a call throws.
 */
package net.soldarix;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import net.soldarix.consentrequester.ConsentRequester;
import net.soldarix.localnotificationscheduler.LocalNotificationScheduler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

// The start: plays Unity's part, calling the plug-ins as the game's scripts and the store do.
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
	@Test
	public void playsTheGame() {
		// setup takes the activity through create, start and resume, which sets
		// UnityPlayer.currentActivity.
		Robolectric.buildActivity(UnityPlayerActivity.class).setup();
		Context context = UnityPlayer.currentActivity;

		LocalNotificationScheduler.registerForNotifications();
		// The delay is in seconds: 0 posts the notification at once, 60 sets an alarm a minute
		// ahead; the last argument becomes the badge count.
		LocalNotificationScheduler.scheduleNotification(0, "Snow Town", "Your village is waiting", true, 1);
		LocalNotificationScheduler.scheduleNotification(60, "Snow Town", "The ice rink is ready", false, 2);
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Lists only the first notification; the second waits on an alarm that nothing fires here.
		for (Notification notification : shadowOf(notificationManager).getAllNotifications()) {
			System.out.println("Notification shown: " + notification.extras.getString(Notification.EXTRA_TITLE) + " - " + notification.extras.getString(Notification.EXTRA_TEXT));
		}
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
			// Prints the remaining delay rounded to whole seconds, about 60 for the second
			// notification.
			System.out.println("Alarm set in " + Math.round((alarm.getTriggerAtMs() - System.currentTimeMillis()) / 1000.0) + " s");
		}

		System.out.println("Located in EU: " + ConsentRequester.isLocatedInEU());
		ConsentRequester.showConsentDialog("Privacy", "Do you accept our terms?", "Terms", "Accept", "ConsentHandler", "OnConsent");
		// The dialog stays up because nothing clicks its buttons.
		System.out.println("Consent dialog showing: " + ConsentRequester.isShowingConsentDialog());

		context.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
				.putExtra("referrer", "utm_source%3Dstore%26utm_medium%3Dbanner%26utm_campaign%3Dwinter%20sale"));
		// The referrer broadcast is delivered only when the main looper is idled.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("Stored referrer: " + InstallReferrer.retrieveRefererParamsAsQueryString(context));
	}
}
