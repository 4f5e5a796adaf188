package com.umeng.analytics.game;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Umeng game analytics SDK, which is not to be had here: each call is written to
 * the log under the tag "UmengStub" and goes nowhere else.
 */
public class UMGameAgent {

	private static void log(String call) {
		Log.d("UmengStub", call);
	}

	public static void init(Context context) {
		log("UMGameAgent.init");
	}

	public static void onResume(Context context) {
		log("UMGameAgent.onResume " + context.getClass().getSimpleName());
	}

	public static void onPause(Context context) {
		log("UMGameAgent.onPause " + context.getClass().getSimpleName());
	}

	public static void startLevel(String level) {
		log("UMGameAgent.startLevel " + level);
	}

	public static void failLevel(String level) {
		log("UMGameAgent.failLevel " + level);
	}

	public static void finishLevel(String level) {
		log("UMGameAgent.finishLevel " + level);
	}

	public static void buy(String item, int number, double price) {
		log("UMGameAgent.buy " + item + " " + number + " " + price);
	}
}
