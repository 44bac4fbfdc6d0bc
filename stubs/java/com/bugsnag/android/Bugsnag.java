package com.bugsnag.android;

/**
 * Stand-in for the Bugsnag crash-reporting library (com.bugsnag:bugsnag-android, not served):
 * only the members the app calls. Breadcrumbs and reports go to the log.
 */
public class Bugsnag {
	public static void leaveBreadcrumb(String message) {
		android.util.Log.i("Bugsnag", message);
	}

	public static void notify(Throwable exception) {
		android.util.Log.w("Bugsnag", exception);
	}
}
