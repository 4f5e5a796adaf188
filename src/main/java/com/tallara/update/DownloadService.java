/*
 * Downloads the URL in the intent extras to a temporary file on the app's thread pool. Only when
 * the copy completes is the file renamed to localPath, and then the service stops for this start
 * id.
 */
package com.tallara.update;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.pdragon.common.UserApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * 下载升级包：extras url 与 localPath；下载完成前文件不出现在 localPath
 */
public class DownloadService extends Service {

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		// Both extras are needed; a null url makes the URL constructor throw, which is caught and
		// logged.
		final String url = intent.getStringExtra("url");
		final String localPath = intent.getStringExtra("localPath");
		// onStartCommand runs on the main thread, so the network copy is handed to the shared
		// pool.
		UserApp.curApp().getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				// Data is written beside the target with a ".tmp" suffix so that a partial file
				// never appears at localPath.
				File tmp = new File(localPath + ".tmp");
				boolean downloaded = false;
				try (InputStream in = new URL(url).openStream(); OutputStream out = new FileOutputStream(tmp)) {
					byte[] buffer = new byte[8192];
					int n;
					while ((n = in.read(buffer)) > 0) {
						out.write(buffer, 0, n);
					}
					// Set only after the whole stream was copied and before the streams close.
					downloaded = true;
				} catch (Exception e) {
					UserApp.LogD(UpdateManager.TAG, "升级包下载失败:" + e.getMessage());
				}
				// A failed download or a failed rename leaves nothing at localPath, and only
				// success is logged.
				if (downloaded && tmp.renameTo(new File(localPath))) {
					UserApp.LogD(UpdateManager.TAG, "升级包下载完成:" + localPath);
				}
				// stopSelf(startId) stops the service only if no newer start request has arrived
				// since.
				stopSelf(startId);
			}
		});
		// If the process is killed, the download is not restarted.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
