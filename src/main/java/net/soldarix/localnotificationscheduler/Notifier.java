/*
 * Builds and posts a notification. Notify is called either directly by LocalNotificationScheduler
 * for an immediate notification, or from onReceive when a scheduled alarm fires. The alarm's
 * extras carry the notification ID, the alarm's request code, the texts, the sound flag and the
 * badge count. After posting, Notify updates the badge and removes the request code from
 * LocalNotificationStorage. Tapping the notification opens the package's launch activity.
 */
package net.soldarix.localnotificationscheduler;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.util.Locale;

public final class Notifier extends BroadcastReceiver {
	static final String NOTIFICATION_IDENTIFIER_KEY = "identifier";
	static final String INTENT_IDENTIFIER_KEY = "intentIdentifier";
	static final String TITLE_KEY = "title";
	static final String BODY_TEXT_KEY = "bodyText";
	static final String SOUND_KEY = "sound";
	static final String BADGE_COUNT_KEY = "badgeCount";

	private static int GetAppIconId(Resources resources, String packageName) {
		return resources.getIdentifier("app_icon", "drawable", packageName);
	}

	/**
	 * On Lollipop and later, a drawable named notification_icon is used if it exists. Otherwise,
	 * and on older versions, app_icon is used. getIdentifier returns 0 when a name is missing.
	 */
	private static int GetSmallIconId(Resources resources, String packageName) {
		int resourceId;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			resourceId = resources.getIdentifier("notification_icon", "drawable", packageName);
			if (resourceId != 0) {
				return resourceId;
			}
		}
		resourceId = GetAppIconId(resources, packageName);
		return resourceId;
	}

	static void Notify(Context context, int notificationIdentifier, int intentIdentifier, String title, String bodyText, boolean playSound, int badgeCount) {
		Context applicationContext = context.getApplicationContext();
		String packageName = applicationContext.getPackageName();
		Resources resources = context.getResources();

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, LocalNotificationScheduler.NOTIFICATION_CHANNEL_ID);
		builder.setContentTitle(title);
		builder.setContentText(bodyText);
		builder.setSmallIcon(GetSmallIconId(resources, packageName));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			builder.setLargeIcon(BitmapFactory.decodeResource(resources, GetAppIconId(resources, packageName)));
		}
		// Without sound, the defaults are DEFAULT_ALL with the DEFAULT_SOUND bit cleared, so the
		// other defaults stay on.
		builder.setDefaults((playSound) ? Notification.DEFAULT_ALL : ~Notification.DEFAULT_SOUND & Notification.DEFAULT_ALL);
		builder.setAutoCancel(true);
		builder.setWhen(System.currentTimeMillis());

		PackageManager packageManager = context.getPackageManager();
		// The tap target is the class of the package's launch activity, rebuilt into a plain
		// component intent without the launcher's action or categories.
		Intent launchIntent = packageManager.getLaunchIntentForPackage(packageName);
		ComponentName launchableComponent = launchIntent.getComponent();
		String launchableActivityName = launchableComponent.getClassName();
		ComponentName componentName = new ComponentName(packageName, launchableActivityName);
		Intent activityIntent = new Intent().setComponent(componentName);
		// The notification ID serves as the request code, and FLAG_CANCEL_CURRENT replaces any
		// earlier PendingIntent with that code, so each ID gets a fresh tap intent.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationIdentifier, activityIntent, PendingIntent.FLAG_CANCEL_CURRENT);

		builder.setContentIntent(pendingIntent);

		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(notificationIdentifier, builder.build());

		// The badge is set to this notification's count; it is not added to the current badge
		// value.
		Badger.updateBadgeCount(context, badgeCount);

		LocalNotificationScheduler.removeScheduledNotification(intentIdentifier, context);

		Utils.DebugLog(String.format(Locale.ENGLISH, "Notification Shown (ID: %d, Title: %s, Body: %s) with%s sound.", notificationIdentifier, title, bodyText, (playSound) ? "" : "out"));
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Missing extras default to 0, null or false, and an intent identifier of 0 removes
		// nothing from storage.
		int identifier = intent.getIntExtra(NOTIFICATION_IDENTIFIER_KEY, 0);
		int intentIdentifier = intent.getIntExtra(INTENT_IDENTIFIER_KEY, 0);
		String title = intent.getStringExtra(TITLE_KEY);
		String bodyText = intent.getStringExtra(BODY_TEXT_KEY);
		boolean playSound = intent.getBooleanExtra(SOUND_KEY, false);
		int badgeCount = intent.getIntExtra(BADGE_COUNT_KEY, 0);

		Notify(context, identifier, intentIdentifier, title, bodyText, playSound, badgeCount);
	}
}
