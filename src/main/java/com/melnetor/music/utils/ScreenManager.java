/*
 * Activities add and remove themselves here. finishAllActivity finishes and forgets them,
 * optionally sparing one class, and AppExit does the same for all of them.
 */
package com.melnetor.music.utils;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's open activities, so they can be finished together.
 */
public class ScreenManager {
	private static ScreenManager instance = new ScreenManager();
	private final List<Activity> activities = new ArrayList<Activity>();

	public static ScreenManager getScreenManager() {
		return instance;
	}

	public synchronized void pushActivity(Activity activity) {
		activities.add(activity);
	}

	public synchronized void popActivity(Activity activity) {
		activities.remove(activity);
	}

	public void finishAllActivity() {
		finishAllActivity(null);
	}

	/**
	 * Finishes every activity except those of the class keep.
	 */
	public synchronized void finishAllActivity(Class<?> keep) {
		// Iterates a copy because entries are removed inside the loop. keep must match the exact
		// class, so subclasses are finished too.
		for (Activity activity : new ArrayList<Activity>(activities)) {
			if (keep == null || !keep.equals(activity.getClass())) {
				activity.finish();
				activities.remove(activity);
			}
		}
	}

	public void AppExit(Context context) {
		finishAllActivity();
	}
}
