/*
 * Sends third-party events on the "thirdparty" channel, held until the background or sent at once
 * as init chose. Map parameters travel as one JSON string under "params".
 */
package com.tallara.common.statistic;

import android.content.Context;

import com.google.gson.Gson;
import com.pdragon.common.UserApp;
import com.pdragon.common.statistic.StatisticReporter;

import java.util.HashMap;

/**
 * Third-party events (platform 3): held until the app enters the background when reporting is
 * delayed, else reported at once.
 */
public class ThirdPartyStatistics {

	/**
	 * false until init sets it, so reports made earlier are sent at once.
	 */
	private static boolean delayReport;

	public static void init(UserApp app, boolean delay) {
		delayReport = delay;
	}

	private static void report(String eventName, Object... keyValues) {
		StatisticReporter.getInstance().report(delayReport, "thirdparty", eventName, keyValues);
	}

	public static void onEvent(String eventName) {
		report(eventName);
	}

	public static void onEventWithParams(String eventName, HashMap<String, Object> params) {
		// Gson turns the map into JSON, and a null map becomes the text "null".
		report(eventName, "params", new Gson().toJson(params));
	}

	public static void onEventDuration(Context context, String eventName, String label, int time) {
		// The context argument is not used; only the label and the time are sent.
		report(eventName, "label", label, "duration", time);
	}

	public static void onAdClick(String eventName) {
		report("ad_click", "ad", eventName);
	}

	public static void onClickLevel(Context context, String eventName, int level) {
		report(eventName, "level", level);
	}

	public static void onPurchase(Float value, String contentType, String contentId, String currency) {
		// A null value is sent as "null".
		report("purchase", "value", value, "content_type", contentType, "content_id", contentId, "currency", currency);
	}

	public static void onRetention(Context context) {
		report("retention");
	}

	public static void onAppUsageTime(Long time, int level) {
		report("app_usage_time", "time", time, "level", level);
	}

	public static void onAppUsageLevel(int level) {
		report("app_usage_level", "level", level);
	}
}
