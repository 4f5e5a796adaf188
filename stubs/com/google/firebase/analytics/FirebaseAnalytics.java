package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * Stand-in for Firebase Analytics, which is not to be had here: each event is written to the log
 * under the tag "FirebaseStub" and goes nowhere else.
 */
public class FirebaseAnalytics {

	private static final FirebaseAnalytics instance = new FirebaseAnalytics();

	public static FirebaseAnalytics getInstance(Context context) {
		Log.d("FirebaseStub", "FirebaseAnalytics.getInstance");
		return instance;
	}

	public void logEvent(String name, Bundle params) {
		Log.d("FirebaseStub", "FirebaseAnalytics.logEvent " + name + " " + params);
	}
}
