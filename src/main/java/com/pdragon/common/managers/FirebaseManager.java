/*
 * Wraps FirebaseAnalytics. Each onEvent overload puts a label, a value or a map into a Bundle and
 * logs it. init must run before any event, since logEvent uses the field that init sets.
 */
package com.pdragon.common.managers;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Map;

/**
 * Firebase Analytics events; get it through DBTClient.getManager(FirebaseManager.class).
 */
public class FirebaseManager {

	private FirebaseAnalytics firebaseAnalytics;

	public void init(Context context) {
		firebaseAnalytics = FirebaseAnalytics.getInstance(context);
	}

	private void logEvent(String eventName, Bundle bundle) {
		firebaseAnalytics.logEvent(eventName, bundle);
	}

	public void onEvent(String eventName) {
		// A null bundle logs the event without parameters.
		logEvent(eventName, null);
	}

	public void onEvent(String eventName, String label) {
		Bundle bundle = new Bundle();
		bundle.putString("label", label);
		logEvent(eventName, bundle);
	}

	public void onEvent(String eventName, int value) {
		Bundle bundle = new Bundle();
		bundle.putInt("value", value);
		logEvent(eventName, bundle);
	}

	public void onEvent(String eventName, String label, int value) {
		Bundle bundle = new Bundle();
		bundle.putString("label", label);
		bundle.putInt("value", value);
		logEvent(eventName, bundle);
	}

	public void onEventMap(String eventName, Map<String, Object> params) {
		// A null map is logged as a plain event without parameters.
		if (params == null) {
			onEvent(eventName);
			return;
		}
		Bundle bundle = new Bundle();
		for (Map.Entry<String, Object> param : params.entrySet()) {
			// Every value is stored as a string, so true becomes "true" and a null value becomes
			// "null".
			bundle.putString(param.getKey(), String.valueOf(param.getValue()));
		}
		logEvent(eventName, bundle);
	}
}
