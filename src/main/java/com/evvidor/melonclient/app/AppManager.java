/*
 * Keeps a process-wide registry of activities. Screens call addActivity in onCreate, and
 * finishActivity or AppExit later closes them. The stack is static, so it is shared, and
 * getAppManager lazily creates the one instance.
 */
package com.evvidor.melonclient.app;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Stack;

/**
 * Keeps the app's live activities so that any screen can close another one, and the app can end
 * all of them at once.
 */
public class AppManager {
	/**
	 * Holds screens in the order they registered; an activity that never calls addActivity is not
	 * closed by AppExit.
	 */
	private static Stack<Activity> activityStack = new Stack<Activity>();
	private static AppManager instance;

	private AppManager() {
	}

	public static AppManager getAppManager() {
		if (instance == null) {
			instance = new AppManager();
		}
		return instance;
	}

	public void addActivity(Activity activity) {
		activityStack.add(activity);
	}

	public void finishActivity(Activity activity) {
		if (activity != null) {
			// The activity is removed before finish(), so the stack no longer holds it once it is
			// finished.
			activityStack.remove(activity);
			activity.finish();
		}
	}

	/**
	 * Finishes every live instance of cls; there may be none.
	 */
	public void finishActivity(Class<?> cls) {
		// The loop runs over a copy because finishActivity removes entries from activityStack. The
		// class must match exactly, so instances of subclasses of cls are kept.
		for (Activity activity : new ArrayList<Activity>(activityStack)) {
			if (activity.getClass().equals(cls)) {
				finishActivity(activity);
			}
		}
	}

	/**
	 * Finishes all activities and ends the app's process.
	 */
	public void AppExit(Context context) {
		for (Activity activity : new ArrayList<Activity>(activityStack)) {
			finishActivity(activity);
		}
		// Ending the process after the finishes also drops all static state, this stack included.
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
