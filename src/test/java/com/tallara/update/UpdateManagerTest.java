/*
 * Tests UpdateManager against a Host loopback server that serves the package bytes, an 8×8 PNG as
 * the dialog image, and a JSON config built for each test. The requestConfig helper clears the log
 * and has a fresh UpdateManager fetch the config. It waits for the manager's "配置文件返回值" log line
 * and returns the service intent it queued, if any. The download helper then runs DownloadService
 * the way the system would. Each later UpdateManager reads the strategy, counts and times from the
 * stored preferences, so tests can change them in between.
 */
package com.tallara.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;

import com.google.gson.Gson;
import com.pdragon.common.UserApp;
import com.tallara.testing.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {

	private static final byte[] PACKAGE = "package v101".getBytes();
	/**
	 * The tests treat this as the MD5 of PACKAGE: the download in the first test and
	 * isLocalPackageValid both check it against those bytes.
	 */
	private static final String MD5 = "fe0eb5675351d149e7bae0f61df4ba79";

	private UserApp app;
	private Host host;
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		app = UserApp.curApp();
		host = new Host();
		Host.wifi();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		host.files.put("/game.apk", PACKAGE);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		host.files.put("/dialog.png", png.toByteArray());
	}

	@After
	public void tearDown() {
		host.stop();
	}

	/**
	 * Builds the inner fields only; requestConfig wraps them with code 0, update 1 and show_days
	 * 3.
	 */
	private String config(int vercode, int showCount) {
		return "\"vercode\":" + vercode + ",\"show_count\":" + showCount + ",\"file_md5\":\"" + MD5 + "\",\"apk_url\":\""
				+ host.url("/game.apk") + "\",\"dialog_url\":\"" + host.url("/dialog.png") + "\"";
	}

	/** Serves a config with these fields, has UpdateManager read it; answers the download it started. */
	private Intent requestConfig(String fields) throws Exception {
		host.files.put("/update.json", ("{\"code\":0,\"update\":1,\"show_days\":3," + fields + "}").getBytes());
		ShadowLog.clear();
		new UpdateManager(activity).requestConfig(host.url("/update.json"));
		assertTrue(Host.await(() -> Host.logs(UpdateManager.TAG).stream().anyMatch(line -> line.startsWith("配置文件返回值"))));
		// Null when the manager queued no service, which is what the rejection test checks.
		return shadowOf(app).getNextStartedService();
	}

	/** Runs the download, as the system would, and waits for the package and the dialog image. */
	private String download(Intent service) throws Exception {
		// Starting the service by hand is needed because Robolectric does not run started
		// services.
		Robolectric.buildService(DownloadService.class, service).create().startCommand(0, 1);
		String path = service.getStringExtra("localPath");
		// Also waits until the stored dialog-image path names a file that exists.
		assertTrue(Host.await(() -> new File(path).exists() && new File(UpdateManager.getPrefString(UpdateManager.SP_KEY_DIALOG_PATH, "")).exists()));
		return path;
	}

	@Test
	public void requestConfigDownloadsThePackageAndTheNextManagerLoadsTheStrategy() throws Exception {
		Intent service = requestConfig(config(101, 1));
		// The config request goes out once, and its query carries package, channel, vercode=100
		// and pver.
		assertEquals(1, host.received("/update.json", "pkg=com.tallara.demo", "chnl=demo", "vercode=100", "pver=2.0").size());
		assertEquals(host.url("/game.apk"), service.getStringExtra("url"));
		assertEquals(MD5, com.pdragon.common.utils.Md5Util.getFileMd5(download(service)));
		// Only the constructor runs here, and it logs under TEST_TAG the strategy it loaded, which
		// proves the config was persisted.
		new UpdateManager(activity);
		assertTrue(Host.logs(UpdateManager.TEST_TAG).stream().anyMatch(line -> line.startsWith("本地升级策略数据") && line.contains("\"vercode\":101")));
	}

	@Test
	public void requestConfigStopsWithoutWifiAnMd5OrAUrl() throws Exception {
		// The config has no file_md5, so no download is queued, although the response is still
		// logged.
		assertNull(requestConfig("\"vercode\":101,\"apk_url\":\"" + host.url("/game.apk") + "\""));
		// The config has no apk_url, so again no download is queued.
		assertNull(requestConfig("\"vercode\":101,\"file_md5\":\"" + MD5 + "\""));

		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		host.requests.clear();
		// No await here: the Wi-Fi check and its log line happen within the call, before any
		// request.
		new UpdateManager(activity).requestConfig(host.url("/update.json"));
		assertTrue(Host.logs(UpdateManager.TEST_TAG).contains("升级功能只在wifi下处理"));
		assertTrue(host.requests.isEmpty());
	}

	@Test
	public void showUpdateDialogShowsANewerPackageThatMatchesItsMd5UpToShowCount() throws Exception {
		String path = download(requestConfig(config(101, 1)));
		UpdateManager manager = new UpdateManager(activity);
		manager.showUpdateDialog();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// Clicking install should start an activity on the package's file Uri.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Uri.fromFile(new File(path)), shadowOf(activity).getNextStartedActivity().getData());
		// show_count is 1, so a second call shows no new dialog and the latest one stays the same.
		manager.showUpdateDialog();
		assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void showUpdateDialogKeepsToShowDaysTheVersionAndTheMd5() throws Exception {
		String path = download(requestConfig(config(101, 5)));
		// With show_days 3, a day count of 3 and a last showing two days ago gives no dialog;
		// lowering the count to 2 lets the dialog show.
		UpdateManager.putPrefInt("sp_key_show_day_count", 3);
		UpdateManager.putPrefString("sp_key_show_last_time", String.valueOf(System.currentTimeMillis() - 2 * 86400000L));
		new UpdateManager(activity).showUpdateDialog();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		UpdateManager.putPrefInt("sp_key_show_day_count", 2);
		new UpdateManager(activity).showUpdateDialog();
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shown.isShowing());

		Files.write(new File(path).toPath(), "changed".getBytes());
		// The file no longer matches the MD5, so no dialog is shown.
		new UpdateManager(activity).showUpdateDialog();
		Files.write(new File(path).toPath(), PACKAGE);
		// An installed versionCode of 101 equals the config's vercode, so the package is not newer
		// and assertSame shows neither call opened a dialog.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 101;
		new UpdateManager(activity).showUpdateDialog();
		assertSame(shown, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void showUpdateDialogIfAllowedAnswersTwoUntilShowCountIsReachedToday() throws Exception {
		download(requestConfig(config(101, 2)));
		UpdateManager manager = new UpdateManager(activity);
		// With show_count 2, the first two calls answer 2 and the third answers 0.
		assertEquals(2, manager.showUpdateDialogIfAllowed());
		assertEquals(2, manager.showUpdateDialogIfAllowed());
		assertEquals(0, manager.showUpdateDialogIfAllowed());
	}

	@Test
	public void isLocalPackageValidComparesTheFileWithItsMd5() throws Exception {
		File file = new File(app.getCacheDir(), "game.apk");
		Files.write(file.toPath(), PACKAGE);
		UpdateBean bean = new Gson().fromJson("{\"file_md5\":\"" + MD5 + "\"}", UpdateBean.class);
		bean.setFile_path(file.getPath());
		assertTrue(UpdateManager.isLocalPackageValid(bean));
		Files.write(file.toPath(), "changed".getBytes());
		assertFalse(UpdateManager.isLocalPackageValid(bean));
		assertTrue(file.delete());
		// A missing file counts as invalid.
		assertFalse(UpdateManager.isLocalPackageValid(bean));
	}
}
