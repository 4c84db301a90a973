/*
 * Downloads the package named HJAppConfig.APKNAME from HJAppConfig.URL into the app's external
 * files directory on a worker thread. Progress goes to a horizontal dialog. When done, the file is
 * opened with the package installer. Dialog updates and the install intent are posted to the main
 * looper through mHandler. A null result from download stands for any failure and gives an error
 * toast.
 */
package com.belvedor.MWDForDeliver;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.belvedor.common.NetManager;
import com.belvedor.common.OtherManager;
import com.belvedor.util.HJAppConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Downloads the server's package with a progress dialog, then hands it to the installer.
 */
public class UpdateManager {
	private final Context mContext;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private ProgressDialog progressDialog;

	public UpdateManager(Context context) {
		mContext = context;
	}

	public void checkUpdateInfo() {
		// Must be called on the main thread since it shows the dialog. The dialog cannot be
		// cancelled, so it stays until the download ends either way.
		progressDialog = new ProgressDialog(mContext);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMessage("正在下载新版本，请稍后...");
		progressDialog.setCancelable(false);
		progressDialog.show();
		new Thread("UpdateManager") {
			@Override
			public void run() {
				final File apk = download();
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						progressDialog.dismiss();
						if (apk == null) {
							OtherManager.Toast(mContext,
									mContext.getResources().getString(R.string.public_net_or_data_error));
						} else {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
							// NEW_TASK lets the installer start even when mContext is not an
							// activity.
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							mContext.startActivity(intent);
						}
					}
				});
			}
		}.start();
	}

	/** The downloaded file, or null when the download failed. */
	private File download() {
		try {
			HttpURLConnection conn = NetManager.getInstance(mContext)
					.execute(HJAppConfig.URL + "/" + HJAppConfig.APKNAME, null, null);
			try {
				// Any non-200 status yields null; the finally block still disconnects.
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return null;
				}
				// The length is -1 when the server sends none.
				final int length = conn.getContentLength();
				File apk = new File(mContext.getExternalFilesDir(null), HJAppConfig.APKNAME);
				InputStream in = conn.getInputStream();
				FileOutputStream out = new FileOutputStream(apk);
				byte[] buf = new byte[8192];
				int n, total = 0;
				// read returns -1 at the end of the stream, which ends the loop.
				while ((n = in.read(buf)) > 0) {
					out.write(buf, 0, n);
					total += n;
					final int done = total;
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							// The maximum never drops below the bytes received, so an unknown
							// length still shows progress. With length -1 after 16384 bytes, the
							// maximum is 16384 and the bar is full; with length 100000 it reads
							// 16384 of 100000.
							progressDialog.setMax(Math.max(length, done));
							progressDialog.setProgress(done);
						}
					});
				}
				out.close();
				in.close();
				return apk;
			} finally {
				conn.disconnect();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
