/*
 * New events go to the "newevent" channel and are sent at once; init only writes a debug log line.
 */
package com.tallara.common.statistic;

import com.pdragon.common.UserApp;
import com.pdragon.common.statistic.StatisticReporter;

/**
 * New events (platform 1): each one reported at once.
 */
public class NewEventStatistics {

	public static void init(UserApp app) {
		UserApp.LogD("DBT-NewEventStatistics", "新统计初始化:" + UserApp.getAppPkgName(app));
	}

	public static void onEvent(String eventName) {
		// Sent at once, with no parameters beyond the common ones.
		StatisticReporter.getInstance().report(false, "newevent", eventName);
	}

	public static void onEventJson(String eventName, String json) {
		// The JSON string is passed as is as the "params" value; report URI-encodes it.
		StatisticReporter.getInstance().report(false, "newevent", eventName, "params", json);
	}
}
