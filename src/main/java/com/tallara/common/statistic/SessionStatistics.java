/*
 * Reports on the "session" channel, held or immediate as init chose. onResume stores a resume time
 * per activity class, and the matching onPause turns it into a duration.
 */
package com.tallara.common.statistic;

import android.app.Activity;
import android.os.SystemClock;

import com.pdragon.common.UserApp;
import com.pdragon.common.statistic.StatisticReporter;

import java.util.HashMap;

/**
 * Sessions: how long each activity was resumed, purchases and usage time; held until the app
 * enters the background when reporting is delayed, else reported at once.
 */
public class SessionStatistics {

	/**
	 * false until init sets it, so reports made earlier are sent at once.
	 */
	private static boolean delayReport;

	/**
	 * Keyed by the activity's class name, so two live instances of one class share an entry and a
	 * second resume overwrites the first.
	 */
	private static final HashMap<String, Long> resumeTimes = new HashMap<>();

	public static void init(UserApp app, boolean delay) {
		delayReport = delay;
	}

	private static void report(String eventName, Object... keyValues) {
		StatisticReporter.getInstance().report(delayReport, "session", eventName, keyValues);
	}

	public static void onResume(Activity activity) {
		// elapsedRealtime is monotonic and counts deep sleep, so wall-clock changes don't skew
		// durations.
		resumeTimes.put(activity.getClass().getName(), SystemClock.elapsedRealtime());
	}

	public static void onPause(Activity activity) {
		// Removing the entry means a pause without a prior resume, or a second pause, reports
		// nothing.
		Long resumeTime = resumeTimes.remove(activity.getClass().getName());
		if (resumeTime != null) {
			// For example, resumed at 10000 ms and paused at 13000 ms gives duration=3000 with
			// page set to the class's simple name.
			report("session", "page", activity.getClass().getSimpleName(), "duration", SystemClock.elapsedRealtime() - resumeTime);
		}
	}

	public static void onPurchase(Float value, String contentType, String contentId, String currency) {
		// Null arguments are sent as the text "null", since report uses String.valueOf.
		report("purchase", "value", value, "content_type", contentType, "content_id", contentId, "currency", currency);
	}

	public static void onAppUsageTime(Long time, int level) {
		report("app_usage_time", "time", time, "level", level);
	}
}
