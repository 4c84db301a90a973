/*
 * Prepares the host before EasyEatApplication.onCreate runs. The stub server starts first and its
 * ports are written into HJAppConfig; then the service binding and the task list are set, and only
 * then does the app's own start-up run.
 */
package com.belvedor.MWDForDeliver;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;

import com.belvedor.stub.StubServer;
import com.belvedor.util.HJAppConfig;

import java.io.IOException;
import java.util.Collections;

import org.robolectric.Robolectric;

/**
 * The host's part that a device does and Robolectric doesn't: the notice service is created and
 * bound as Android binds it, the app has a running task, and a fresh stub server stands in for
 * the backend.
 */
public class TestEasyEatApplication extends EasyEatApplication {
	public static StubServer server;

	@Override
	public void onCreate() {
		// The static server outlives each test's application, so the previous test's server is
		// stopped before a new one starts.
		if (server != null) {
			server.stop();
		}
		server = new StubServer();
		try {
			// Port 0 lets the system pick free ports; the chosen ones are read back below.
			server.start(0, 0);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		HJAppConfig.DOMAIN = "127.0.0.1";
		HJAppConfig.WEBPORT = String.valueOf(server.httpPort());
		HJAppConfig.HOST = HJAppConfig.DOMAIN + ":" + HJAppConfig.WEBPORT;
		HJAppConfig.URL = "http://" + HJAppConfig.HOST;
		HJAppConfig.WEB_SOCKET_DOMAIN = HJAppConfig.DOMAIN;
		HJAppConfig.WEB_SOCKET_PORT = String.valueOf(server.wsPort());

		OrderNoticeService service = Robolectric.setupService(OrderNoticeService.class);
		shadowOf(this).setComponentNameAndServiceForBindService(
				new ComponentName(this, OrderNoticeService.class), service.onBind(null));
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		// A single running task with StartApp on top, for any code that asks ActivityManager
		// whether the app runs.
		task.topActivity = new ComponentName(this, StartApp.class);
		shadowOf((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE))
				.setTasks(Collections.singletonList(task));
		// Called last, so the app's own start-up already sees the rewritten addresses and the
		// binding in place.
		super.onCreate();
	}
}
