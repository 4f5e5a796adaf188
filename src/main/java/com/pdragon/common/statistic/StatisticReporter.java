/*
 * Builds query strings for the statistics server and sends them through Volley. A held report
 * waits in a list until onEnterBackground; any other report is sent at once. The static onEvent
 * methods all hold their reports on the "statistic" channel and need init to have run first.
 */
package com.pdragon.common.statistic;

import android.content.Context;
import android.net.Uri;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.pdragon.common.ConfigHelper;
import com.pdragon.common.UserApp;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * The project's own statistics server: each report is a GET request to the STATISTIC_URL of the
 * manifest. Held reports go out together when the app enters the background.
 */
public class StatisticReporter {

	private static final String TAG = "DBT-StatisticReporter";

	/**
	 * Set by init and read by the static helpers; they fail with a NullPointerException if init
	 * has not been called.
	 */
	private static StatisticReporter instance;

	private final Context context;
	private final RequestQueue requestQueue;
	/**
	 * Reports waiting for the background, in the order they were added; every access locks on the
	 * list itself.
	 */
	private final List<String> heldReports = new ArrayList<>();

	protected StatisticReporter(Context context, RequestQueue requestQueue) {
		this.context = context;
		this.requestQueue = requestQueue;
	}

	public static void init(Context context, RequestQueue requestQueue, ExecutorService threadPool) {
		instance = new StatisticReporter(context, requestQueue);
	}

	public static StatisticReporter getInstance() {
		return instance;
	}

	public static void onEvent(String eventName) {
		instance.report(true, "statistic", eventName);
	}

	public static void onEventWithLabel(String eventName, String label) {
		instance.report(true, "statistic", eventName, "label", label);
	}

	public static void onEventCount(String eventName, int count) {
		instance.report(true, "statistic", eventName, "count", count);
	}

	public static void onEventLabelCount(String eventName, String label, int count) {
		instance.report(true, "statistic", eventName, "label", label, "count", count);
	}

	public static void onEventDuration(String eventName, long duration) {
		instance.report(true, "statistic", eventName, "duration", duration);
	}

	public static void onEventLabelDuration(String eventName, String label, long duration) {
		instance.report(true, "statistic", eventName, "label", label, "duration", duration);
	}

	/**
	 * 组装上报参数：渠道、应用、事件及其键值对；hold 为 true 时等进入后台再上报
	 */
	public void report(boolean hold, String channel, String eventName, Object... keyValues) {
		// For example, report(true, "statistic", "load", "duration", 500L) builds
		// "channel=statistic&pkg=…&chnl=…&vercode=…&event=load&duration=500".
		StringBuilder query = new StringBuilder("channel=" + channel + "&");
		query.append("pkg=" + UserApp.getAppPkgName(context) + "&");
		query.append("chnl=" + UserApp.getAppChannelStatic() + "&");
		query.append("vercode=" + UserApp.getVersionCode(context) + "&");
		query.append("event=" + Uri.encode(eventName));
		// The varargs are read as key/value pairs. With an odd count the last key has no value and
		// is dropped, so three items give only one pair.
		for (int i = 0; i + 1 < keyValues.length; i += 2) {
			// Each value goes through String.valueOf and is then URI-encoded; the keys are
			// appended as given.
			query.append("&" + keyValues[i] + "=" + Uri.encode(String.valueOf(keyValues[i + 1])));
		}
		if (hold) {
			synchronized (heldReports) {
				heldReports.add(query.toString());
			}
		} else {
			send(query.toString());
		}
	}

	/**
	 * Sends the held reports in the order they were added, then empties the list. Holding the lock
	 * makes a report that arrives meanwhile wait and join the next flush.
	 */
	public void onEnterBackground() {
		synchronized (heldReports) {
			for (String query : heldReports) {
				send(query);
			}
			heldReports.clear();
		}
	}

	private void send(String query) {
		// The base URL is read when the report is sent, not when it is built, so a held report
		// uses the URL current at the background.
		final String url = ConfigHelper.getString("STATISTIC_URL") + "?" + query;
		StringRequest request = new StringRequest(url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				UserApp.LogD(TAG, "上报成功:" + url);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				UserApp.LogD(TAG, "上报失败:" + url);
			}
		});
		// Caching is turned off so that identical report URLs each reach the server.
		request.setShouldCache(false);
		requestQueue.add(request);
	}
}
