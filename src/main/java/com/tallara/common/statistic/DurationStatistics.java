/*
 * Sends duration, ad-click and level events on the "duration" channel, always with hold false so
 * they go out at once.
 */
package com.tallara.common.statistic;

import android.content.Context;

import com.pdragon.common.statistic.StatisticReporter;

/**
 * Durations, ad clicks and usage levels, each reported at once.
 */
public class DurationStatistics {

	private static void report(String eventName, Object... keyValues) {
		// hold is false, so the report is sent now rather than waiting for the background.
		StatisticReporter.getInstance().report(false, "duration", eventName, keyValues);
	}

	public static void onEventDuration(Context context, String eventName, String label, int time) {
		report(eventName, "label", label, "duration", time);
	}

	public static void onAdClick(String eventName) {
		// The event name is always "ad_click"; the name passed in travels as the "ad" parameter.
		report("ad_click", "ad", eventName);
	}

	public static void onClickLevel(Context context, String eventName, int level) {
		report(eventName, "level", level);
	}

	public static void onAppUsageLevel(int level) {
		report("app_usage_level", "level", level);
	}
}
