/*
 * Static helpers for activities. One reads the current network type from ConnectivityManager, and
 * the other forwards a new statistics event with platform 0 to StatisticHelper.
 */
package com.pdragon.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.tallara.common.statistic.StatisticHelper;

import java.util.HashMap;

public class BaseActivityHelper {

	/**
	 * 当前网络类型：wifi、mobile 或 none
	 */
	@SuppressWarnings("deprecation")
	public static String getNetworkTypeStatic() {
		ConnectivityManager cm = (ConnectivityManager) UserApp.curApp().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network, or one that is not yet connected, both count as "none".
		if (info == null || !info.isConnected()) {
			return "none";
		}
		// Any connected type other than Wi-Fi, ethernet included, is reported as "mobile".
		return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
	}

	/**
	 * 新统计事件，上报到全部平台
	 */
	public static void onNewEvent(String eventName, HashMap<String, Object> params) {
		StatisticHelper.onNewEventWithParams(eventName, params, 0);
	}
}
