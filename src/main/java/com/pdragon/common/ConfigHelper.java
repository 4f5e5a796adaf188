/*
 * Reads typed values from the manifest's application meta-data. The bundle is fetched again from
 * PackageManager on every call, so nothing is cached.
 */
package com.pdragon.common;

import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * The app's settings: the meta-data of its manifest, read on every call.
 */
public class ConfigHelper {

	private static Bundle getMetaData() {
		UserApp app = UserApp.curApp();
		try {
			Bundle metaData = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA).metaData;
			// An app with no meta-data gets an empty bundle, so callers receive their defaults
			// instead of a NullPointerException.
			return metaData != null ? metaData : new Bundle();
		} catch (PackageManager.NameNotFoundException e) {
			return new Bundle();
		}
	}

	public static boolean getBoolean(String key, boolean defValue) {
		return getMetaData().getBoolean(key, defValue);
	}

	public static String getString(String key) {
		// An absent key yields an empty string rather than null.
		return getMetaData().getString(key, "");
	}
}
