/*
 * Decides whether and when to offer an app update, using a strategy object fetched from a server
 * and cached on disk. requestConfig downloads the strategy over wifi, starts DownloadService to
 * fetch the package, caches a dialog image and persists the strategy. showUpdateDialog and
 * showUpdateDialogIfAllowed then apply the same gates in order: a newer version code, a local
 * package whose MD5 matches, a limit on distinct show days and a per-day show count. Those
 * counters live in SharedPreferences, which both show methods read and update.
 */
package com.tallara.update;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleySingleton;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.pdragon.common.BaseActivityHelper;
import com.pdragon.common.UserApp;
import com.pdragon.common.utils.Md5Util;
import com.pdragon.common.utils.TypeUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Calendar;
import java.util.TimeZone;

@SuppressWarnings("deprecation")
public class UpdateManager {

	public static String TAG = "DBT-Update";
	public static String TEST_TAG = "DBT-UpdateTest";

	/**
	 * Current strategy, read from disk in the constructor and replaced when a config response asks
	 * for an update; null when neither has happened.
	 */
	private UpdateBean updateBean;
	/**
	 * Cast to Activity by isUpdatable and showUpdateDialog, so those paths need an Activity here.
	 */
	private Context context;

	/**
	 * Loads the persisted strategy synchronously on the calling thread.
	 */
	public UpdateManager(Context context) {
		this.context = context;

		updateBean = loadLocalBean(context);

		if (updateBean != null) {
			UserApp.LogD(TEST_TAG, "本地升级策略数据:" + updateBean.toString());
		} else {
			UserApp.LogD(TEST_TAG, "没有本地升级策略数据");
		}

	}

	/**
	 *
	 * @Title: isUpdatable
	 * @Description: 校验弹框弹出
	 * @return
	 * 		boolean
	 */
	private boolean isUpdatable() {
		UserApp.LogD(TAG, "校验弹框弹出");

		// 校验版本信息
		if (updateBean != null && context != null && !((Activity) context).isFinishing()) {
			// If the installed version code cannot be converted, TypeUtil falls back to 100.
			int curVercode = TypeUtil.toInt(UserApp.getVersionCode(context), 100);
			int remoteVercode = updateBean.getVercode();

			// Both conditions must hold: the remote version is newer and the downloaded file
			// exists with the expected MD5.
			if (curVercode < remoteVercode && isLocalPackageValid(updateBean)) {
				UserApp.LogD(TEST_TAG, "版本号和MD5比较成功允许升级");
				return true;
			} else if (curVercode < remoteVercode) {
				UserApp.LogD(TAG, "MD5校验失败");
			}
		}
		UserApp.LogD(TEST_TAG, "校验失败不允许升级");
		return false;
	}

	/**
	 * 检查弹出天数 满足 显示条件 返回 true
	 *
	 * @return
	 */
	private boolean isWithinShowDays() {
		// 使用SharePreferences保存已经弹天数
		int spAddShowDays = getPrefInt(SP_KEY_ADD_SHOW_DAYS, 0);
		int configShowDays = updateBean.getShow_days();
		UserApp.LogD(TAG, "检查弹出天数已弹天数：" + spAddShowDays);
		UserApp.LogD(TAG, "检查弹出天数配置能弹框几天：" + configShowDays);
		String lastTime = getPrefString(SP_KEY_LAST_SHOW_TIME, "");
		UserApp.LogD(TAG, "上次弹出时间：" + lastTime);
		// With no recorded last show time, only the day-count limit below applies.
		if (!TextUtils.isEmpty(lastTime)) {
			int daysSinceLastShow = 0;
			try {
				daysSinceLastShow = getDaysSince(Long.valueOf(lastTime));
				UserApp.LogD(TAG, "上次弹与今天的间隔天数：" + daysSinceLastShow);
			} catch (Exception e) {
				UserApp.LogD(TAG, "计算出错：" + e.getMessage());
			}
			// Once the configured number of days has been used up, a later local day is refused.
			// On the last allowed day itself, more shows still pass. Example: show_days 3, stored
			// days 3, last shown yesterday gives false; last shown today gives true. A parse error
			// leaves the gap at 0, which counts as the same day.
			if (daysSinceLastShow >= 1 && spAddShowDays == configShowDays) {
				UserApp.LogD(TAG, "检查弹出天数已弹天数跨天了");
				UserApp.LogD(TEST_TAG, "弹出天数比较是否允许：false");
				return false;
			}
		}
		UserApp.LogD(TEST_TAG, "弹出天数比较是否允许：" + (spAddShowDays <= configShowDays));
		return spAddShowDays <= configShowDays;
	}

	/**
	 *
	 * @Title: showUpdateDialog
	 * @Description: 调起升级框
	 * @return
	 * 		void
	 */
	public void showUpdateDialog() {
		UserApp.LogD(TEST_TAG, "开始尝试调起升级弹框");

		// 校验版本信息
		if (!isUpdatable() || !isWithinShowDays()) {
			UserApp.LogD(TAG, "不需要升级或者没有升级文件。");
			return;
		}

		// 校验当地时间最多弹框次数
		int showCount = getTodayShowCount();
		UserApp.LogD(TAG, String.format("今天弹框%d次，最多弹%d次。", showCount, updateBean.getShow_count()));
		UserApp.LogD(TEST_TAG, String.format("今天弹框已经弹了%d次，服务器要求最多弹%d次。", showCount, updateBean.getShow_count()));
		// 校验符合弹框时机
		if (showCount < updateBean.getShow_count()) {
			UserApp.LogD(TAG, "开始弹出升级框");

			// 开始弹框
			((Activity) context).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Posted to the UI thread. The counters below are written straight after
					// posting, not after the dialog appears.
					UpdateDialog.show(context, updateBean, false);
				}
			});

			// 记录弹框天数
			String lastTime = getPrefString(SP_KEY_LAST_SHOW_TIME, "");
			UserApp.LogD(TAG, "上次弹出时间：" + lastTime);
			// The first show ever counts as day 1. Later, the day count goes up only when the
			// previous show was on an earlier local date.
			if (TextUtils.isEmpty(lastTime)) {
				putPrefInt(SP_KEY_ADD_SHOW_DAYS, 1);
			} else {
				try {
					long last = Long.valueOf(lastTime);
					int distanceDays = getDaysSince(last);
					UserApp.LogD(TAG, "上次弹与今天的间隔天数：" + distanceDays);
					if (distanceDays >= 1) {
						int showDays = getPrefInt(SP_KEY_ADD_SHOW_DAYS, 0) + 1;
						putPrefInt(SP_KEY_ADD_SHOW_DAYS, showDays);
						UserApp.LogD(TAG, "间隔天数大于一天，累加一次后弹框天数:" + showDays);
					}
				} catch (Exception e) {
					UserApp.LogD(TAG, "计算出错：" + e.getMessage());
				}
			}

			// 记录弹出次数
			putPrefInt(SP_KEY_SHOW_TODAY_COUNT, showCount + 1);
			// The last show time is written after the day logic, because that logic compares
			// against the previous value.
			putPrefString(SP_KEY_LAST_SHOW_TIME, String.valueOf(System.currentTimeMillis()));
		}

	}

	/**
	 *
	 * @Title: requestConfig
	 * @Description: 请求升级配置文件
	 * @param configUrl
	 * @return
	 * 		void
	 */
	public void requestConfig(String configUrl) {

		// 校验是否WIFI
		if (!"wifi".endsWith(BaseActivityHelper.getNetworkTypeStatic())) {
			// The network type must be a suffix of "wifi", so "wifi" passes and other types return
			// early.
			UserApp.LogD(TEST_TAG, "升级功能只在wifi下处理");
			return;
		}

		// 开始出发请求
		VolleySingleton volley = VolleySingleton.getInstance(context.getApplicationContext());

		// 拼接URL
		String url = buildConfigUrl(context, configUrl);
		UserApp.LogD(TAG, "开始请求升级配置文件:" + url);
		Response.Listener<String> listener = new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				parseConfig(response);
			}

			// 解析configUrl
			public void parseConfig(String response) {
				UserApp.LogD(TAG, "配置文件返回值:" + response);
				try {
					Gson gson = new Gson();
					// 解析JSON到UpdateBean实体
					UpdateBean bean = gson.fromJson(response, UpdateBean.class);
					// Only code 0 with update 1 leads to a download. Any other combination, or a
					// null parse result, leaves updateBean unchanged.
					if (bean != null && bean.getCode() == 0 && bean.getUpdate() == 1) {
						// 配置文件显示需要下载升级包
						UserApp.LogD(TEST_TAG, "服务器返回是否需要下载升级包：需要");
						if (TextUtils.isEmpty(bean.getFile_md5())) {
							UserApp.LogD(TAG, "更新缺少md5");
							return;
						}
						if (TextUtils.isEmpty(bean.getApk_url())) {
							UserApp.LogD(TAG, "更新缺少文件的URL");
							return;
						}
						// 文件缓存地址
						String path = getCachePath(context) + File.separator + UserApp.getAppPkgName(context) + "_"
								+ bean.getVercode() + ".apk";
						// The file name embeds the package name and remote version code, so each
						// version gets its own APK path in the cache directory.
						UserApp.LogD(TAG, String.format("开始下载%s,下载后存放%s", bean.getApk_url(), path));
						// 开始下载包文件
						UserApp.LogD(TEST_TAG, "更新包开始下载");

						Bundle bundle = new Bundle();
						bundle.putString("url", bean.getApk_url());
						bundle.putString("localPath", path);

						// DownloadService receives the source URL and target path under the bundle
						// keys "url" and "localPath".
						Intent mIntent = new Intent().setClass(context, DownloadService.class).putExtras(bundle);
						context.startService(mIntent);
						String dialogImagePath = getCachePath(context) + File.separator + UserApp.getAppPkgName(context) + "_"
								+ bean.getVercode()+"_dialog.png";
						downloadDialogImage(bean.getDialog_url(), dialogImagePath);

						// The path is stored and the bean is saved before the download finishes.
						// Until the file exists with the right MD5, isLocalPackageValid keeps
						// reporting false, and the show methods refuse.
						bean.setFile_path(path);

						// 文件下载好的存放路径
						saveLocalBean(context, bean);

						updateBean = bean;

					} else if (bean != null && bean.getCode() == 0 && bean.getUpdate() == 0) {
						// 配置文件显示不需要升级
						UserApp.LogD(TEST_TAG, "服务器没有配置升级数据");
					}
				} catch (Exception e) {
					// Any exception from JSON parsing or the steps after it is only logged.
					UserApp.LogD(TAG, "配置文件解析失败");
				}
			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				UserApp.LogD(TAG, "服务器连接失败更新配置文件失败:" + error.getMessage());
			}
		};
		StringRequest stringRequest = new StringRequest(url, listener, errorListener);
		volley.addToRequestQueue(stringRequest);

	}

	/**
	 * Preference key under which the saved dialog image path is stored once the PNG has been
	 * written.
	 */
	final static String SP_KEY_DIALOG_PATH = "sp_key_dialog_path";

	/**
	 * 下载升级弹框图片
	 * 
	 * @param dialogUrl
	 * @param localPath
	 */
	private void downloadDialogImage(String dialogUrl, final String localPath) {

		// 开始变成本地缓存
		UserApp.LogD(TAG, "开始下载弹框图片缓存到本地localPath：" + localPath);

		// Max width and height of 0 mean Volley does not scale the image down. RGB_565 decoding
		// uses two bytes per pixel.
		ImageRequest request = new ImageRequest(dialogUrl, new Response.Listener<Bitmap>() {
			@Override
			public void onResponse(Bitmap response) {

				if (response == null) {
					UserApp.LogD(TAG, "下载弹框图片缓存到本地response == null");
					return;
				}

				// The PNG compression and file write run on the app thread pool, not on the thread
				// that delivered the bitmap.
				UserApp.curApp().getThreadPool().execute(new Runnable() {
					@Override
					public void run() {
						try {
							FileOutputStream fOut = new FileOutputStream(localPath);

							response.compress(Bitmap.CompressFormat.PNG, 100, fOut);
							fOut.flush();
							fOut.close();
							if (!response.isRecycled())
								response.recycle();

							// The path is recorded only after the file is written and closed, so a
							// stored path always names a completed write.
							putPrefString(SP_KEY_DIALOG_PATH, localPath);
							UserApp.LogD(TAG, "下载弹框图片缓存到本地完成保存路径到SP");
						} catch (Exception e) {
							UserApp.LogD(TAG, "下载弹框图片写入失败：" + e.getMessage());
						}
					}
				});
			}
		}, 0, 0, ImageView.ScaleType.FIT_CENTER, Bitmap.Config.RGB_565, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				UserApp.LogD(TAG, "下载弹框图片网络连接请求失败");
			}
		});

		VolleySingleton volley = VolleySingleton.getInstance(context.getApplicationContext());
		volley.addToRequestQueue(request);

	}

	/**
	 * 组装服务器URL
	 *
	 * @param context
	 * @param configUrl
	 * @return
	 */
	private String buildConfigUrl(Context context, String configUrl) {

		// While a downloaded package is valid, its version is reported instead of the installed
		// one. The server then sees the version that is about to be installed.
		int curVercode = 0;
		// 请求升级文件过程中本地又调起升级框尝试调用本地配置文件
		if (updateBean != null && isLocalPackageValid(updateBean)) {
			curVercode = updateBean.getVercode();
		} else {
			curVercode = UserApp.getVersionCode(context);
		}

		// Example result: configUrl + "?pkg=<package>&chnl=<channel>&vercode=12&pver=2.0".
		StringBuffer url = new StringBuffer(configUrl + "?");
		url.append("pkg=" + UserApp.getAppPkgName(context) + "&");
		url.append("chnl=" + UserApp.getAppChannelStatic() + "&");
		url.append("vercode=" + curVercode + "&");
		url.append("pver=2.0");

		return url.toString();
	}

	/**
	 *
	 * @Title: isLocalPackageValid
	 * @Description: 校验apk文件的MD5是否一致
	 * @param bean
	 * @return
	 * 		boolean
	 */
	public static boolean isLocalPackageValid(UpdateBean bean) {
		// Returns false when the path is null, the file is missing, the expected MD5 is empty,
		// hashing throws or the hash is empty.
		String filePath = bean.getFile_path();
		if (filePath == null || !new File(filePath).exists()) {
			UserApp.LogD(TAG, "本地下载包路径为空，也许正在下载");
			return false;
		}
		String md5 = bean.getFile_md5();
		if (TextUtils.isEmpty(md5)) {
			UserApp.LogD(TAG, "本地配置文件md5为空");
			return false;
		}
		String localmd5 = "";
		try {
			localmd5 = Md5Util.getFileMd5(filePath);
		} catch (Exception e) {
			return false;
		}

		if (TextUtils.isEmpty(localmd5)) {
			return false;
		} else {
			UserApp.LogD(TAG, "服务器MD5:" + md5 + "，本地MD5:" + localmd5);
			// String comparison is case-sensitive, so both hashes must use the same letter case.
			if (md5.equals(localmd5))
				return true;
		}

		return false;
	}

	/**
	 * 获取本地策略文件缓存地址
	 * 
	 * @param context
	 * @return
	 */
	private String getBeanCachePath(Context context) {
		// The file name includes the installed version code, so after the app version changes, the
		// previous strategy file is no longer read.
		return context.getFilesDir().getAbsolutePath() + "/dobest_update_bean" + UserApp.getVersionCode(context)
				+ ".config";
	}

	/**
	 * 读取本地升级策略对象
	 * 
	 * @param context
	 * @return
	 */
	private UpdateBean loadLocalBean(Context context) {
		String path = getBeanCachePath(context);
		// Uses Java serialization, so UpdateBean has to be Serializable. A missing or unreadable
		// file yields null.
		try (FileInputStream fis = new FileInputStream(path); ObjectInputStream is = new ObjectInputStream(fis)) {
			return (UpdateBean) is.readObject();
		} catch (IOException e) {
			UserApp.LogD(TAG, path + "文件不存在");
		} catch (ClassNotFoundException e) {
			UserApp.LogD(TAG, "本地更新的配置文件不存在");
		}

		return null;
	}

	/**
	 * 本地缓存升级策略对象
	 * 
	 * @param context
	 * @param bean
	 */
	private void saveLocalBean(Context context, UpdateBean bean) {
		String path = getBeanCachePath(context);
		// Overwrites any previous strategy. Write failures are only printed.
		try (FileOutputStream fos = new FileOutputStream(path); ObjectOutputStream os = new ObjectOutputStream(fos)) {
			os.writeObject(bean);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private String getCachePath(Context context) {
		// Check if media is mounted or storage is built-in, if so, try and use
		// external cache dir, falling back to internal cache dir on failure;
		// otherwise return an empty path
		String cachePath = "";
		// The external cache is used when storage is mounted or built in. If reading it throws,
		// the internal cache is used instead. Otherwise the path stays empty.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
				|| !Environment.isExternalStorageRemovable()) {
			try {
				cachePath = context.getExternalCacheDir().getPath();
			} catch (Exception e) {
				cachePath = context.getCacheDir().getPath();
			}
		}

		return cachePath;
	}

	/**
	 * Key for the number of shows on the current local day.
	 */
	private static final String SP_KEY_SHOW_TODAY_COUNT = "SHOW_UPDATE_DIALOG_COUNT";

	private static final String SP_KEY_ADD_SHOW_DAYS = "sp_key_show_day_count";

	private static final String SP_KEY_LAST_SHOW_TIME = "sp_key_show_last_time";

	/**
	 * 获取今天调起升级框次数
	 *
	 * @return
	 */
	private int getTodayShowCount() {

		// 上次弹出时间
		String lastShowTimeStr = getPrefString(SP_KEY_LAST_SHOW_TIME, "");
		// A missing or unparsable last time is treated as now, so the gap is 0 and the stored
		// count is read.
		long lastShowTime = 0l;
		if (TextUtils.isEmpty(lastShowTimeStr)) {
			lastShowTime = System.currentTimeMillis();
		} else {
			try {
				lastShowTime = Long.valueOf(lastShowTimeStr);
			} catch (Exception e) {
				lastShowTime = System.currentTimeMillis();
			}
		}

		boolean isSameDay = false;
		// 间隔天数
		long deltaDays = getDaysSince(lastShowTime);
		int todayShowCount = 0;
		// Once a new local day has started, the stored count is reset to 0 before 0 is returned.
		if (deltaDays >= 1) {
			// 清零
			putPrefInt(SP_KEY_SHOW_TODAY_COUNT, 0);
		} else {
			isSameDay = true;
		}

		if (!isSameDay) {
			todayShowCount = 0;
		} else {
			todayShowCount = getPrefInt(SP_KEY_SHOW_TODAY_COUNT, 0);
		}

		return todayShowCount;
	}

	private int getDaysSince(long lastShowTime) {
		// 按本地日期算间隔天数
		long now = System.currentTimeMillis();
		TimeZone zone = TimeZone.getDefault();
		// Both instants are shifted by the default zone's offset, then cut to whole days. The
		// result counts calendar days, not 24-hour spans. Example: 23:00 local, then 01:00 the
		// next day, gives 1. The absolute value means a last time in the future also counts as
		// elapsed days.
		return (int) Math.abs((now + zone.getOffset(now)) / DAY_MILLIS - (lastShowTime + zone.getOffset(lastShowTime)) / DAY_MILLIS);
	}

	// 一天的毫秒数
	private static final int DAY_MILLIS = 60 * 24 * 60 * 1000;

	// ////////////////////////////////////////
	public static int getPrefInt(String k, int v) {
		// These helpers go through UserApp.curApp(), not the context field, so they work without
		// an instance.
		return getPrefs(UserApp.curApp()).getInt(k, v);
	}

	public static void putPrefInt(String k, int v) {
		getPrefs(UserApp.curApp()).edit().putInt(k, v).apply();
	}

	public static String getPrefString(String k, String v) {
		return getPrefs(UserApp.curApp()).getString(k, v);
	}

	public static void putPrefString(String k, String v) {
		getPrefs(UserApp.curApp()).edit().putString(k, v).apply();
	}

	private static SharedPreferences getPrefs(Context context) {
		// The preference file name includes the version code, so all counters start fresh for each
		// installed version.
		return context.getSharedPreferences("UPDATE" + UserApp.getVersionCode(context), Context.MODE_PRIVATE);
	}

	// ////////////////////////////////////////

	public int showUpdateDialogIfAllowed() {
		// 校验版本信息
		if (!isUpdatable()) {
			UserApp.LogD(TAG, "不需要升级或者没有升级文件。");
			// Returns 0 when the update must not be shown and 2 when it may. The method never
			// shows a dialog itself.
			return 0;
		}

		// 校验当日时间允许弹出
		if (!isWithinShowDays()) {
			return 0;
		}

		// 校验当地最多弹框次数
		int showCount = getTodayShowCount();
		UserApp.LogD(TAG, String.format("今天弹框%d次，最多弹%d次。", showCount, updateBean.getShow_count()));
		// 校验符合当日次数
		if (showCount < updateBean.getShow_count()) {
			// The same gates as showUpdateDialog apply, but here the count is recorded before the
			// day logic.
			UserApp.LogD(TAG, "能提示升级");

			// 记录弹出次数
			putPrefInt(SP_KEY_SHOW_TODAY_COUNT, showCount + 1);

			// 记录连续天数次数
			// 连续天数
			int showDayCount = getPrefInt(SP_KEY_ADD_SHOW_DAYS, 0);

			// 上次弹出时间
			String lastTimeStr = getPrefString(SP_KEY_LAST_SHOW_TIME, "");
			if (TextUtils.isEmpty(lastTimeStr)) {
				putPrefInt(SP_KEY_ADD_SHOW_DAYS, showDayCount + 1);
			} else {
				try {
					long lastTime = Long.valueOf(lastTimeStr);

					// 间隔天数
					Calendar c = Calendar.getInstance();
					// 取上次弹出时间
					c.setTimeInMillis(lastTime);
					// Days are compared by year and day-of-year in the default calendar, not with
					// getDaysSince. A parse failure leaves the day count unchanged.
					int lastYear = c.get(Calendar.YEAR);
					int lastDay = c.get(Calendar.DAY_OF_YEAR);
					// 取当前时间
					c.setTimeInMillis(System.currentTimeMillis());
					int curYear = c.get(Calendar.YEAR);
					int curDay = c.get(Calendar.DAY_OF_YEAR);
					if (lastYear == curYear && lastDay == curDay) { // 同天
					} else {
						putPrefInt(SP_KEY_ADD_SHOW_DAYS, showDayCount + 1);
					}
				} catch (Exception ex) {
					UserApp.LogD(TAG, SP_KEY_LAST_SHOW_TIME + " 转换失败");
				}
			}

			putPrefString(SP_KEY_LAST_SHOW_TIME, String.valueOf(System.currentTimeMillis()));

			// The last show time is always written when 2 is returned.
			return 2; // 可以提示升级
		}

		return 0;
	}
}
