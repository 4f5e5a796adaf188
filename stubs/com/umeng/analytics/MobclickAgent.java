/*
 * Writes each Umeng analytics call to the log under the tag "UmengStub" and sends nothing
 * anywhere.
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the Umeng analytics SDK, which is not to be had here: each call is written to the
 * log under the tag "UmengStub" and goes nowhere else.
 */
public class MobclickAgent {

	public enum PageMode {
		MANUAL
	}

	static void log(String call) {
		Log.d("UmengStub", call);
	}

	public static void setPageCollectionMode(PageMode mode) {
		log("MobclickAgent.setPageCollectionMode " + mode);
	}

	public static void setSessionContinueMillis(long millis) {
		log("MobclickAgent.setSessionContinueMillis " + millis);
	}

	public static void onResume(Context context) {
		log("MobclickAgent.onResume " + context.getClass().getSimpleName());
	}

	public static void onPause(Context context) {
		log("MobclickAgent.onPause " + context.getClass().getSimpleName());
	}

	public static void onPageStart(String pageName) {
		log("MobclickAgent.onPageStart " + pageName);
	}

	public static void onPageEnd(String pageName) {
		log("MobclickAgent.onPageEnd " + pageName);
	}

	public static void onEvent(Context context, String eventId) {
		log("MobclickAgent.onEvent " + eventId);
	}

	public static void onEvent(Context context, String eventId, String label) {
		log("MobclickAgent.onEvent " + eventId + " " + label);
	}

	public static void onEventObject(Context context, String eventId, Map<String, Object> params) {
		log("MobclickAgent.onEventObject " + eventId + " " + params);
	}

	public static void onEventValue(Context context, String eventId, Map<String, String> params, int value) {
		log("MobclickAgent.onEventValue " + eventId + " " + params + " " + value);
	}

	public static void reportError(Context context, String error) {
		log("MobclickAgent.reportError " + error);
	}

	public static void onKillProcess(Context context) {
		log("MobclickAgent.onKillProcess");
	}
}
