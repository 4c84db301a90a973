package com.belvedor.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.belvedor.MWDForDeliver.EasyEatApplication;

/**
 * Logs an uncaught exception and starts the app again.
 */
public class MyCustomExceptionHandler implements Thread.UncaughtExceptionHandler {
	private final Context context;

	public MyCustomExceptionHandler(Context context) {
		this.context = context.getApplicationContext();
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Log.e("MyCustomExceptionHandler", "uncaught in " + thread.getName(), ex);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				((EasyEatApplication) context).restart();
			}
		});
	}
}
