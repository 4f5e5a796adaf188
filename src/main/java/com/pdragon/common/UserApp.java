/*
 * The Application subclass. onCreate publishes the instance for static callers and then starts the
 * statistics with the shared thread pool. It also offers debug-only logging, the version code,
 * manifest channel values and int settings in a private SharedPreferences file.
 */
package com.pdragon.common;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.tallara.common.statistic.StatisticHelper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The game's Application: keeps the instance, the one thread pool and the app's settings, and
 * starts the statistics.
 */
public class UserApp extends Application {

	private static UserApp curApp;

	/**
	 * A cached pool makes threads on demand and reuses idle ones; DownloadService and the
	 * statistics run their work on it.
	 */
	private final ExecutorService threadPool = Executors.newCachedThreadPool();

	public static UserApp curApp() {
		return curApp;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before init2, so code reached from the statistics start-up can already use curApp()
		// and ConfigHelper.
		curApp = this;
		StatisticHelper.init2(this, getThreadPool());
	}

	public ExecutorService getThreadPool() {
		return threadPool;
	}

	public static boolean isShowLog() {
		// Logs appear only after onCreate and only in debuggable builds; before onCreate curApp is
		// null and this returns false.
		return curApp != null && (curApp.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	public static void LogD(String tag, String msg) {
		if (isShowLog()) {
			Log.d(tag, msg);
		}
	}

	public static int getVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// If the package cannot be found, the version is reported as 0.
			return 0;
		}
	}

	public static String getAppPkgName(Context context) {
		return context.getPackageName();
	}

	public static String getAppChannelStatic() {
		// Read from the manifest meta-data on each call; returns an empty string when the key is
		// missing.
		return ConfigHelper.getString("APP_CHANNEL");
	}

	public String getUmengChannel() {
		return ConfigHelper.getString("UMENG_CHANNEL");
	}

	public String getUmengAppKey() {
		return ConfigHelper.getString("UMENG_APPKEY");
	}

	private SharedPreferences getSharePref() {
		// Every int setting lives in one private file named "UserApp".
		return getSharedPreferences("UserApp", Context.MODE_PRIVATE);
	}

	public int getSharePrefParamIntValue(String key, int defValue) {
		return getSharePref().getInt(key, defValue);
	}

	public void setSharePrefParamIntValue(String key, int value) {
		// apply writes to disk in the background, but the new value can be read in this process at
		// once.
		getSharePref().edit().putInt(key, value).apply();
	}
}
