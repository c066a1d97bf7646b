/*
 * Robolectric tests for LocalNotificationScheduler: posting at once, alarms for later, the
 * notification channel, the badge and cancelling. Setup builds the stub Unity activity, installs a
 * fake home launcher with a receiver for the badge broadcast, and cancels everything left over.
 * The badge is read from the newest badge broadcast, and the request codes of pending alarms from
 * the LocalNotificationFile preferences; alarms are fired by hand and the main looper idled so
 * their notifications get posted.
 */
package net.soldarix.localnotificationscheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.jaltavio.snowtownicevillageworldwinterage.resources.R;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationSchedulerTest {
	/**
	 * The action and the badge_count extra read below are those of ShortcutBadger's default
	 * badger.
	 */
	private static final String BADGE_ACTION = "android.intent.action.BADGE_COUNT_UPDATE";
	private Activity activity;
	private NotificationManager notificationManager;
	private AlarmManager alarmManager;

	@Before
	public void startGameOnALauncher() {
		activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		notificationManager = (NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);
		alarmManager = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);

		PackageManager packageManager = activity.getPackageManager();
		// ShortcutBadger resolves the default home activity to pick how to badge, so the test
		// installs one plus a receiver for the badge action.
		ComponentName home = new ComponentName("org.example.launcher", "org.example.launcher.Home");
		IntentFilter homeFilter = new IntentFilter(Intent.ACTION_MAIN);
		homeFilter.addCategory(Intent.CATEGORY_HOME);
		homeFilter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(packageManager).addActivityIfNotPresent(home);
		shadowOf(packageManager).addIntentFilterForActivity(home, homeFilter);
		ComponentName badgeReceiver = new ComponentName("org.example.launcher", "org.example.launcher.BadgeReceiver");
		shadowOf(packageManager).addReceiverIfNotPresent(badgeReceiver);
		shadowOf(packageManager).addIntentFilterForReceiver(badgeReceiver, new IntentFilter(BADGE_ACTION));

		// The scheduler keeps its storage in a static field that outlives one test
		LocalNotificationScheduler.cancelAllNotifications();
	}

	private int badgeCount() {
		List<Intent> broadcasts = shadowOf(activity.getApplication()).getBroadcastIntents();
		// Walks back from the newest broadcast so the count is the latest badge update; -1 means
		// none was sent.
		for (int i = broadcasts.size() - 1; i >= 0; i--) {
			if (BADGE_ACTION.equals(broadcasts.get(i).getAction())) {
				return broadcasts.get(i).getIntExtra("badge_count", -1);
			}
		}
		return -1;
	}

	private List<?> storedIntentIDs() {
		// Only the values matter: the request codes of alarms still pending, whatever their keys.
		return new ArrayList<Object>(activity.getSharedPreferences("LocalNotificationFile", Context.MODE_PRIVATE).getAll().values());
	}

	@Test
	public void registerCreatesOneChannel() {
		LocalNotificationScheduler.registerForNotifications();
		// Registering twice must still leave a single channel.
		LocalNotificationScheduler.registerForNotifications();

		List<NotificationChannel> channels = notificationManager.getNotificationChannels();
		assertEquals(1, channels.size());
		assertEquals("LocalNotificationScheduler", channels.get(0).getId());
		assertEquals("General Notifications", channels.get(0).getName());
	}

	@Test
	public void triggerTimeOfZeroShowsTheNotificationNowAndSetsTheBadge() {
		// ID -7 is posted as notification 7; a delay of 0 posts at once with no alarm, so nothing
		// is stored, and 3 becomes the badge count.
		LocalNotificationScheduler.scheduleNotificationWithID(-7, 0, "Snow Town", "Your village is waiting", true, 3);

		Notification notification = shadowOf(notificationManager).getNotification(7);
		assertEquals("Snow Town", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Your village is waiting", notification.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(R.drawable.notification_icon, notification.getSmallIcon().getResId());
		assertEquals("LocalNotificationScheduler", notification.getChannelId());
		// Tapping the notification opens the Unity activity.
		assertEquals(UnityPlayerActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		assertEquals(3, badgeCount());
		assertTrue(storedIntentIDs().isEmpty());
	}

	@Test
	public void laterTriggerTimeSetsAnAlarmThatShowsTheNotificationWhenItFires() {
		long now = System.currentTimeMillis();
		LocalNotificationScheduler.scheduleNotificationWithID(9, 60, "Snow Town", "The ice rink is ready", false, 2);

		assertNull(shadowOf(notificationManager).getNotification(9));
		ScheduledAlarm alarm = shadowOf(alarmManager).peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		// 60 seconds become 60000 ms after the time read before the call, within a one-second
		// tolerance.
		assertEquals(now + 60000, alarm.getTriggerAtMs(), 1000);
		List<?> stored = storedIntentIDs();
		assertEquals(1, stored.size());
		// The stored value equals the alarm's PendingIntent request code.
		assertEquals(shadowOf(alarm.operation).getRequestCode(), stored.get(0));

		// Firing delivers the alarm's intent; idling lets it post notification 9, set the badge to
		// 2 and drop the stored ID.
		shadowOf(alarmManager).fireAlarm(alarm);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("The ice rink is ready", shadowOf(notificationManager).getNotification(9).extras.getString(Notification.EXTRA_TEXT));
		assertEquals(2, badgeCount());
		assertTrue(storedIntentIDs().isEmpty());
	}

	@Test
	@Config(instrumentedPackages = "net.soldarix") // so that the plug-in reads Robolectric's paused clock
	public void notificationsScheduledInTheSameMillisecondKeepTheirOwnAlarms() {
		// With the clock paused both calls read the same time, yet two alarms and both texts must
		// appear, so the second schedule never replaces the first.
		LocalNotificationScheduler.scheduleNotification(60, "Snow Town", "First", false, 1);
		LocalNotificationScheduler.scheduleNotification(60, "Snow Town", "Second", false, 2);

		List<ScheduledAlarm> alarms = shadowOf(alarmManager).getScheduledAlarms();
		assertEquals(2, alarms.size());
		for (ScheduledAlarm alarm : alarms) {
			shadowOf(alarmManager).fireAlarm(alarm);
		}
		shadowOf(Looper.getMainLooper()).idle();

		List<String> texts = new ArrayList<String>();
		for (Notification notification : shadowOf(notificationManager).getAllNotifications()) {
			texts.add(notification.extras.getString(Notification.EXTRA_TEXT));
		}
		assertEquals(new HashSet<String>(Arrays.asList("First", "Second")), new HashSet<String>(texts));
	}

	@Test
	public void cancelAllRemovesAlarmsStoredIDsNotificationsAndTheBadge() {
		// One notification shown now and one pending; cancelling must clear the alarm, its stored
		// ID and the shown notification, and set the badge to 0.
		LocalNotificationScheduler.scheduleNotificationWithID(10, 0, "Snow Town", "Now", false, 1);
		LocalNotificationScheduler.scheduleNotificationWithID(11, 60, "Snow Town", "Later", false, 2);

		LocalNotificationScheduler.cancelAllNotifications();

		assertTrue(shadowOf(alarmManager).getScheduledAlarms().isEmpty());
		assertTrue(storedIntentIDs().isEmpty());
		assertTrue(shadowOf(notificationManager).getAllNotifications().isEmpty());
		assertEquals(0, badgeCount());
	}
}
