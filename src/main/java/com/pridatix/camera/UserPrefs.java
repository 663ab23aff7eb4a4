/*
 * The first getInstance call in a process builds the only instance and so counts the start. Later
 * calls return that instance and ignore their context. The rated flag is read from the preferences
 * on every call.
 */
package com.pridatix.camera;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Process-wide settings kept in SharedPreferences: whether the app was rated, and how many times
 * it started before this process. getInstance has no locking, so call it from one thread.
 */
public class UserPrefs {

	static UserPrefs instance = null;

	private final SharedPreferences prefs;
	private final int launchCount;

	/**
	 * Counts this start once: the stored count is read, then stored again plus one.
	 */
	private UserPrefs(Context context) {
		prefs = context.getSharedPreferences("user", Context.MODE_PRIVATE);
		launchCount = prefs.getInt("launchCount", 0);
		// apply stores the new count asynchronously, while the field keeps the value read: a
		// stored 3 reads as 3 here, and the store then holds 4.
		prefs.edit().putInt("launchCount", launchCount + 1).apply();
	}

	public static UserPrefs getInstance(Context context) {
		if(instance == null) {
			instance = new UserPrefs(context);
		}
		return instance;
	}

	/**
	 * The number of earlier starts, so the first start reads 0.
	 */
	public int getLaunchCount() {
		return launchCount;
	}

	public boolean isRated() {
		return prefs.getBoolean("rated", false);
	}

	public void setRated(boolean rated) {
		prefs.edit().putBoolean("rated", rated).apply();
	}
}
