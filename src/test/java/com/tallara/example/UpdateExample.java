/*
 * Runs the update library end to end under Robolectric and prints what happened. It turns on
 * Wi-Fi, starts an activity and sends a few statistic events, then asks UpdateManager for the
 * config at the example.url system property, or at localhost:8000 if that is not set. If a
 * download service was started, the example runs DownloadService itself and waits for the package
 * file and the saved dialog-image path. It then asks for the update dialog and prints the dialog
 * and every log line.
 */
package com.tallara.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.pdragon.common.UserApp;
import com.tallara.common.statistic.StatisticHelper;
import com.tallara.testing.Host;
import com.tallara.update.DownloadService;
import com.tallara.update.UpdateManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

/**
 * The start: a game's use of the library, with Robolectric as its host. It wants a static HTTP
 * server on localhost:8000 over stubs/server (README), and prints the log.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateExample {

	@Test
	public void run() throws Exception {
		// The tests show that without Wi-Fi, requestConfig only logs and sends no request, so this
		// has to come before requestConfig.
		Host.wifi();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		StatisticHelper.initGameActivity(activity);
		StatisticHelper.onResume(activity);
		StatisticHelper.onEvent2(activity, "level_start");
		StatisticHelper.onAdClick("inters_click");

		UpdateManager manager = new UpdateManager(activity);
		manager.requestConfig(System.getProperty("example.url", "http://localhost:8000/update.json"));
		// Robolectric only records started services and never runs them; peek leaves the intent
		// queued for the get below. If the server is down or the config is rejected, nothing is
		// started within the ten seconds, and the download is skipped.
		if (Host.await(() -> shadowOf(UserApp.curApp()).peekNextStartedService() != null)) {
			Intent download = shadowOf(UserApp.curApp()).getNextStartedService();
			Robolectric.buildService(DownloadService.class, download).create().startCommand(0, 1);
			// Both have to hold: the package is on disk, and the dialog image's path has been
			// stored.
			Host.await(() -> new File(download.getStringExtra("localPath")).exists()
					&& !UpdateManager.getPrefString("sp_key_dialog_path", "").isEmpty());
		}
		manager.showUpdateDialog();
		System.out.println("升级弹框: " + ShadowAlertDialog.getLatestAlertDialog());
		StatisticHelper.onPause(activity);
		long end = System.currentTimeMillis() + 2000;
		// The condition only becomes true once two seconds have passed, so this keeps the main
		// looper idling that long.
		Host.await(() -> System.currentTimeMillis() > end); // the reports still in flight

		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			System.out.println(item.tag + ": " + item.msg);
		}
	}
}
