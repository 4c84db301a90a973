package com.belvedor.common;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import com.belvedor.MWDForDeliver.EasyEatApplication;
import com.belvedor.util.HJAppConfig;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;

/**
 * Fetches images off the main thread and sets each as its view's background; the default
 * drawable stands in when an image can't be had.
 */
public class LoadImage {
	private final Context context;
	private final ArrayList<Object[]> tasks = new ArrayList<Object[]>();

	public LoadImage(Context context) {
		this.context = context;
	}

	public void addTask(String url, View view, int defaultResId) {
		tasks.add(new Object[] { url, view, defaultResId });
	}

	public void doTask() {
		final ArrayList<Object[]> todo = new ArrayList<Object[]>(tasks);
		tasks.clear();
		new Thread("LoadImage") {
			@Override
			public void run() {
				for (Object[] task : todo) {
					show((View) task[1], fetch((String) task[0]), (Integer) task[2]);
				}
			}
		}.start();
	}

	private Bitmap fetch(String url) {
		if (!url.startsWith("http")) {
			url = HJAppConfig.URL + (url.startsWith("/") ? "" : "/") + url;
		}
		Bitmap bitmap = EasyEatApplication.mImageLoader.get(url);
		if (bitmap != null) {
			return bitmap;
		}
		try {
			HttpURLConnection conn = NetManager.getInstance(context).execute(url, null, null);
			try {
				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					byte[] data = NetManager.readAll(conn.getInputStream());
					bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
				}
			} finally {
				conn.disconnect();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (bitmap != null) {
			EasyEatApplication.mImageLoader.put(url, bitmap);
		}
		return bitmap;
	}

	private void show(final View view, final Bitmap bitmap, final int defaultResId) {
		((Activity) context).runOnUiThread(new Runnable() {
			@SuppressWarnings("deprecation")
			@Override
			public void run() {
				if (bitmap != null) {
					view.setBackgroundDrawable(new BitmapDrawable(context.getResources(), bitmap));
				} else {
					view.setBackgroundResource(defaultResId);
				}
			}
		});
	}
}
