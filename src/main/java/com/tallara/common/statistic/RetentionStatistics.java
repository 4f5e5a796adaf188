/*
 * Sends retention, ad-click and level events on the "retention" channel, always at once.
 */
package com.tallara.common.statistic;

import android.content.Context;

import com.pdragon.common.statistic.StatisticReporter;

/**
 * Retention, ad clicks and usage levels, each reported at once.
 */
public class RetentionStatistics {

	private static void report(String eventName, Object... keyValues) {
		StatisticReporter.getInstance().report(false, "retention", eventName, keyValues);
	}

	public static void onRetention(Context context) {
		// The event name is "retention" and it carries no parameters.
		report("retention");
	}

	public static void onAdClick(String eventName) {
		report("ad_click", "ad", eventName);
	}

	public static void onClickLevel(Context context, String eventName, int level) {
		report(eventName, "level", level);
	}

	public static void onAppUsageLevel(int level) {
		report("app_usage_level", "level", level);
	}
}
