/*
 * Keeps the request codes of pending notification alarms in memory and mirrors them to a private
 * preferences file. The constructor loads every integer entry from that file. Callers change the
 * list and then call save, which rewrites the whole file. All access is synchronized on the
 * instance, and getIntentIDs hands out a copy.
 */
package net.soldarix.localnotificationscheduler;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Map;

public class LocalNotificationStorage {
	private ArrayList<Integer> _intentIDs = new ArrayList<Integer>();
	private String _filename = "";

	LocalNotificationStorage(String fileName, Context context) {
		_filename = fileName;
		load(context);
	}

	/**
	 * Any Integer value is loaded whatever its key, and entries of other types are skipped. The
	 * load order isn't guaranteed to follow the INTENT_ID_ index order.
	 */
	private synchronized void load(Context context) {
		Context applicationContext = context.getApplicationContext();
		SharedPreferences sharedPreferences = applicationContext.getSharedPreferences(_filename, Context.MODE_PRIVATE);
		Map<String, ?> allEntries = sharedPreferences.getAll();
		for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
			Object fieldValue = entry.getValue();
			if (fieldValue instanceof Integer) {
				_intentIDs.add((Integer) fieldValue);
			}
		}
	}

	public synchronized void addIntentID(int intentID) {
		_intentIDs.add(intentID);
	}

	public synchronized void clearIntentIDs() {
		_intentIDs.clear();
	}

	public synchronized ArrayList<Integer> getIntentIDs() {
		return new ArrayList<Integer>(_intentIDs);
	}

	/**
	 * The index is found with indexOf so that the int is treated as a value, not a position. If a
	 * value appears twice, only its first occurrence is removed.
	 */
	public synchronized void removeIntentID(int intentID) {
		int indexOfIntentID = _intentIDs.indexOf(intentID);
		if (indexOfIntentID != -1) {
			_intentIDs.remove(indexOfIntentID);
		}
	}

	/**
	 * clear() first removes keys left over from a longer earlier list, and commit() writes
	 * synchronously. For example, the list [7, 9] is saved as INTENT_ID_0=7 and INTENT_ID_1=9.
	 */
	@SuppressLint("ApplySharedPref")
	public synchronized void save(Context context) {
		Context applicationContext = context.getApplicationContext();
		SharedPreferences sharedPreferences = applicationContext.getSharedPreferences(_filename, Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.clear();
		for(int i = 0; i < _intentIDs.size(); i++) {
			editor.putInt("INTENT_ID_" + i, _intentIDs.get(i));
		}
		editor.commit();
	}
}
