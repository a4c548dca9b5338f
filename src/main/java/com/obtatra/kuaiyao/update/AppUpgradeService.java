/*
 * Downloads the file named by the downloadUrl extra on a background thread into update.apk in the
 * app's external files folder. It then opens the package installer on that file and stops this
 * start request.
 */
package com.obtatra.kuaiyao.update;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载安装包(downloadUrl)到应用目录，完成后打开系统安装界面
 */
public class AppUpgradeService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		// A null intent leaves the URL null, so the URL constructor throws and the thread goes
		// straight to stopSelf.
		final String downloadUrl = intent == null ? null : intent.getStringExtra("downloadUrl");
		new Thread(new Runnable() {
			public void run() {
				try {
					File apk = new File(getExternalFilesDir(null), "update.apk");
					HttpURLConnection conn = (HttpURLConnection) new URL(downloadUrl).openConnection();
					InputStream in = conn.getInputStream();
					FileOutputStream out = new FileOutputStream(apk);
					byte[] b = new byte[8192];
					int n;
					while ((n = in.read(b)) > 0) {
						out.write(b, 0, n);
					}
					out.close();
					in.close();
					conn.disconnect();
					Intent install = new Intent(Intent.ACTION_VIEW);
					install.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
					// A service has no task of its own, so starting an activity from it needs
					// FLAG_ACTIVITY_NEW_TASK.
					install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(install);
				} catch (Exception e) {
				}
				// Stopping with startId ends the service only if no later start request has
				// arrived.
				stopSelf(startId);
			}
		}).start();
		return START_NOT_STICKY;
	}
}
