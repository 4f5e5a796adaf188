package com.pdragon.common.statistic2;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.pdragon.common.statistic.StatisticReporter;

import java.util.concurrent.ExecutorService;

/**
 * Ordered events: each report carries its place in the order of the calls, and they go out in
 * that order when the app enters the background.
 */
public class OrderedStatisticReporter extends StatisticReporter {

	/**
	 * Its own instance and held list, apart from StatisticReporter.getInstance().
	 */
	private static OrderedStatisticReporter instance;

	/**
	 * Starts at 1 again whenever init builds a new instance.
	 */
	private int sequence = 0;

	private OrderedStatisticReporter(Context context, RequestQueue requestQueue) {
		super(context, requestQueue);
	}

	public static void init(Context context, RequestQueue requestQueue, ExecutorService threadPool) {
		instance = new OrderedStatisticReporter(context, requestQueue);
	}

	public static OrderedStatisticReporter getInstance() {
		return instance;
	}

	public static void onOrderedEvent(String eventName, String label) {
		// Numbering and holding happen as one step under this lock, so the held list runs in seq
		// order: "a" with seq=1 before "b" with seq=2.
		synchronized (instance) {
			instance.report(true, "ordered", eventName, "label", label, "seq", ++instance.sequence);
		}
	}
}
