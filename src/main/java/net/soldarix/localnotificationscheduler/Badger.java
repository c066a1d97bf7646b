/*
 * Sets or clears the count on the launcher icon through the ShortcutBadger library.
 */
package net.soldarix.localnotificationscheduler;

import android.content.Context;

import me.leolin.shortcutbadger.ShortcutBadger;

final class Badger {
	static void updateBadgeCount(Context context, int badgeCount) {
		ShortcutBadger.applyCount(context, badgeCount);
	}

	static void removeBadge(Context context) {
		ShortcutBadger.removeCount(context);
	}
}
