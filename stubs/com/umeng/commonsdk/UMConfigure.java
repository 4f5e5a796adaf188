package com.umeng.commonsdk;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Umeng common SDK, which is not to be had here: each call is written to the log
 * under the tag "UmengStub" and goes nowhere else.
 */
public class UMConfigure {

	public static final int DEVICE_TYPE_PHONE = 1;

	private static void log(String call) {
		Log.d("UmengStub", call);
	}

	public static void setEncryptEnabled(boolean enabled) {
		log("UMConfigure.setEncryptEnabled " + enabled);
	}

	/**
	 * Ignores appKey, which real Umeng requires.
	 */
	public static void init(Context context, String appKey, String channel, int deviceType, String pushSecret) {
		log("UMConfigure.init channel=" + channel + " deviceType=" + deviceType);
	}

	public static void setLogEnabled(boolean enabled) {
		log("UMConfigure.setLogEnabled " + enabled);
	}
}
