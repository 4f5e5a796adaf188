/*
 * Builds an AlertDialog whose view is an image decoded from the stored dialog path. Its positive
 * button opens the APK at bean.getFile_path() in the package installer, and force removes both
 * cancelling and the "later" button.
 */
package com.tallara.update;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.ImageView;

import java.io.File;

/**
 * 升级弹框：下载好的弹框图片，“立即更新”打开升级包安装；force 为 true 时不能关闭
 */
public class UpdateDialog {

	public static void show(final Context context, final UpdateBean bean, boolean force) {
		ImageView image = new ImageView(context);
		// decodeFile returns null when the file is missing or unreadable, which leaves the image
		// empty.
		image.setImageBitmap(BitmapFactory.decodeFile(UpdateManager.getPrefString(UpdateManager.SP_KEY_DIALOG_PATH, "")));
		// When force is true, back and outside taps cannot dismiss the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(context).setView(image).setCancelable(!force)
				.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// FLAG_ACTIVITY_NEW_TASK lets a context that is not an activity start the
						// installer.
						Intent install = new Intent(Intent.ACTION_VIEW)
								.setDataAndType(Uri.fromFile(new File(bean.getFile_path())), "application/vnd.android.package-archive")
								.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(install);
					}
				});
		if (!force) {
			// A null listener means the button only dismisses the dialog.
			builder.setNegativeButton("以后再说", null);
		}
		builder.show();
	}
}
