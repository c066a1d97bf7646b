/*
 * Schedules, shows and cancels local notifications for the Unity activity. A positive delay sets
 * an RTC_WAKEUP alarm whose broadcast goes to Notifier, and the alarm's PendingIntent request code
 * is recorded in a lazily created LocalNotificationStorage. Notifier removes that code again once
 * it shows the notification. A zero or negative delay calls Notifier.Notify directly.
 * cancelAllNotifications uses the stored codes to rebuild and cancel the matching PendingIntents,
 * then clears shown notifications and the badge. On Android O and later, the shared channel is
 * created before anything is posted.
 */
package net.soldarix.localnotificationscheduler;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Locale;

public final class LocalNotificationScheduler {
	private static final String LOCAL_NOTIFICATION_FILE_NAME = "LocalNotificationFile";
	private static LocalNotificationStorage _localNotificationStorage = null;
	/**
	 * Last value handed out by createID; each call makes it larger than before.
	 */
	private static int _lastID = 0;
	private static final String NOTIFICATION_CHANNEL_NAME = "General Notifications";
	static final String NOTIFICATION_CHANNEL_ID = "LocalNotificationScheduler";

	public static void cancelAllNotifications() {
		Activity activeActivity = UnityPlayer.currentActivity;
		Context context = getApplicationContext();
		LocalNotificationStorage localNotificationStorage = getLocalNotificationStorage(context);

		// Cancel all scheduled notifications
		ArrayList<Integer> intentIDs = localNotificationStorage.getIntentIDs();
		Utils.DebugLog("Amount of Scheduled Notifications to cancel: " + intentIDs.size());
		AlarmManager alarmManager = (AlarmManager)activeActivity.getSystemService(Context.ALARM_SERVICE);
		// A PendingIntent matches by request code and by an intent with the same target, and
		// extras are ignored in that match. That is why the bare intent from getPendingIntent
		// finds the alarm that scheduleNotificationWithID set with extras.
		for (Integer intentID: intentIDs) {
			PendingIntent pendingIntent = getPendingIntent(intentID);
			pendingIntent.cancel();
			alarmManager.cancel(pendingIntent);
		}
		// The list is cleared and saved only after every alarm has been cancelled, which leaves
		// the preferences file empty.
		localNotificationStorage.clearIntentIDs();
		localNotificationStorage.save(activeActivity.getApplicationContext());

		// Remove any shown notifications
		NotificationManager nm =  (NotificationManager)activeActivity.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancelAll();

		// Reset badge count
		Badger.removeBadge(context);

		Utils.DebugLog("Cancelled All Notifications.");
	}

	/**
	 * For example, with _lastID at 1700000000 and a truncated clock value of 1699999999, the
	 * result is 1700000001. The method is synchronized so that two threads never receive the same
	 * value.
	 */
	private static synchronized int createID() {
		// Each call gets its own ID, also within the same millisecond
		_lastID = Math.max(_lastID + 1, Math.abs((int)System.currentTimeMillis()));
		return _lastID;
	}

	/**
	 * Does nothing below Android O. On O and later it creates the channel only if it is missing
	 * and leaves an existing channel unchanged.
	 */
	@TargetApi(Build.VERSION_CODES.O)
	private static void createNotificationChannel() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			Activity activity = UnityPlayer.currentActivity;

			// Grab the notification manager
			NotificationManager nm =  (NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);

			// See if the channel already exists
			NotificationChannel channel = nm.getNotificationChannel(NOTIFICATION_CHANNEL_ID);
			if (channel == null) {
				channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
				nm.createNotificationChannel(channel);
			}
		}
	}

	private static Context getApplicationContext() {
		Activity activeActivity = UnityPlayer.currentActivity;
		return activeActivity.getApplicationContext();
	}

	/**
	 * Loads from the preferences file on first use; later calls ignore the context argument.
	 */
	private static synchronized LocalNotificationStorage getLocalNotificationStorage(Context context) {
		if (_localNotificationStorage == null) {
			_localNotificationStorage = new LocalNotificationStorage(LOCAL_NOTIFICATION_FILE_NAME, context);
			Utils.DebugLog("Creating LocalNotificationStorage instance");
		}

		return _localNotificationStorage;
	}

	/**
	 * Rebuilds the PendingIntent that was scheduled with this request code. With flags 0 it
	 * returns the existing one, or creates one if none exists.
	 */
	private static PendingIntent getPendingIntent(int intentIdentifier) {
		Activity activeActivity = UnityPlayer.currentActivity;
		Intent intent = new Intent(activeActivity, Notifier.class);
		return PendingIntent.getBroadcast(activeActivity, intentIdentifier, intent, 0);
	}

	public static void registerForNotifications() {
		createNotificationChannel();
	}

	/**
	 * Called by Notifier.Notify with the receiver's context. An unknown ID, such as the 0 passed
	 * for an immediate notification, leaves the list unchanged but still rewrites the file.
	 */
	static void removeScheduledNotification(int intentID, Context context) {
		LocalNotificationStorage localNotificationStorage = getLocalNotificationStorage(context);
		localNotificationStorage.removeIntentID(intentID);
		localNotificationStorage.save(context);
	}

	public static void scheduleNotification(final int triggerTimeInSeconds, final String title, final String bodyText, final boolean playSound, final int badgeCount) {
		scheduleNotificationWithID(createID(), triggerTimeInSeconds, title, bodyText, playSound, badgeCount);
	}

	public static void scheduleNotificationWithID(final int identifier, final int triggerTimeInSeconds, final String title, final String bodyText, final boolean playSound, final int badgeCount) {
		// Negative identifiers and badge counts are made positive, so -5 becomes 5.
		final int notificationIdentifier = Math.abs(identifier);
		final int absBadgeCount = Math.abs(badgeCount);

		// Make sure the notification channel exists
		createNotificationChannel();

		Activity activity = UnityPlayer.currentActivity;
		final Context context = getApplicationContext();

		if (triggerTimeInSeconds <= 0) {
			// Trigger notification right now, without scheduling it
			Notifier.Notify(context, notificationIdentifier, 0, title, bodyText, playSound, absBadgeCount);
		} else {
			// The 1000L literal keeps the multiplication in long arithmetic; for example, 3600
			// seconds adds 3,600,000 ms to the current time.
			long triggerTime = System.currentTimeMillis() + 1000L * triggerTimeInSeconds;

			AlarmManager alarmManager = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
			// The alarm gets its own request code, separate from the notification ID, so two
			// alarms with the same notification ID don't replace each other's PendingIntent.
			int intentIdentifier = createID();

			Intent intent = new Intent(activity, Notifier.class);
			intent.putExtra(Notifier.NOTIFICATION_IDENTIFIER_KEY, notificationIdentifier);
			intent.putExtra(Notifier.INTENT_IDENTIFIER_KEY, intentIdentifier);
			intent.putExtra(Notifier.TITLE_KEY, title);
			intent.putExtra(Notifier.BODY_TEXT_KEY, bodyText);
			intent.putExtra(Notifier.SOUND_KEY, playSound);
			intent.putExtra(Notifier.BADGE_COUNT_KEY, absBadgeCount);

			PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, intentIdentifier, intent, 0);
			alarmManager.set(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);

			// The code is saved right after the alarm is set, so cancelAllNotifications can still
			// find it after the process restarts and reloads the file.
			LocalNotificationStorage localNotificationStorage = getLocalNotificationStorage(context);
			localNotificationStorage.addIntentID(intentIdentifier);
			localNotificationStorage.save(context);

			Utils.DebugLog(String.format(
					Locale.ENGLISH,
					"Scheduled Notification (IntentID: %d, ID: %d, Title: %s, Body: %s) in %d seconds with%s sound.",
					intentIdentifier, notificationIdentifier, title, bodyText, triggerTimeInSeconds, ((playSound) ? "" : "out")
			));
		}
	}
}
