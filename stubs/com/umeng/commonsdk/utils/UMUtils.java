package com.umeng.commonsdk.utils;

import android.content.Context;

/**
 * Stand-in for the Umeng SDK's utilities, which are not to be had here: the channel is kept in
 * SharedPreferences.
 */
public class UMUtils {

	private static final String PREFS = "umeng_stub";

	public static String getChannel(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("channel", null);
	}

	public static void setChannel(Context context, String channel) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("channel", channel).apply();
	}
}
