/*
 * Drives the logged-in app with pushes posted to the stub server. While a screen of the app is in
 * front, a push opens the matching order list; otherwise it becomes a notification whose tap opens
 * the list. Other tests cover the new-version dialog, the location line filled from a shadowed
 * geocoder, and recovery after the stub server stops, either through the heartbeat alarm or by
 * tapping the lost-connection notice. Every test starts a fresh Device and logs in first, and the
 * post helpers reach the stub through HJAppConfig.URL.
 */
package com.belvedor.MWDForDeliver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.belvedor.stub.StubServer;
import com.belvedor.util.HJAppConfig;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

	@Test
	public void pushesOpenScreensWhileAppRunsElseNotify() throws Exception {
		final Device device = Device.start();
		device.top(Login.class);
		device.login("13800000001", "123456");
		final EasyEatApplication app = device.app;

		// A group push (gid) must open GroubOrderList and a rider push (riderid) must open
		// OrderList. The push reaches the app by another path than this HTTP call, so the test
		// waits for the screen instead of checking at once.
		post("{\"gid\":\"1\",\"cityid\":\"0571\"}");
		device.waitFor(() -> device.top() instanceof GroubOrderList);
		post("{\"riderid\":\"101\"}");
		device.waitFor(() -> device.top() instanceof OrderList);
		// After one group push and one rider push OrderCount is 1; after the second pair it must
		// be 2.
		assertEquals(1, app.OrderCount);
		assertTrue(broadcastSent(app, HJAppConfig.NEW_ORDER_FLUSH));

		// Three backs walk off OrderList, GroubOrderList and the home screen, so that no screen of
		// the app is in front and the next pushes have to turn into notifications.
		for (int i = 0; i < 3; i++) {
			back(device);
		}
		post("{\"riderid\":\"101\"}");
		post("{\"gid\":\"1\",\"cityid\":\"0571\"}");
		final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Both pushes must be shown at once. size() counts the notifications currently posted, so
		// a second push posted under the same id would leave it at 1.
		device.waitFor(() -> shadowOf(nm).size() == 2);
		assertEquals(2, app.OrderCount);
		// getNotification looks a notification up by its id. This checks that each message type is
		// posted under the id equal to its MSGType (0 and 1), and that its tap opens MainActivity
		// carrying that type as an extra.
		for (int type = 0; type < 2; type++) {
			Intent open = shadowOf(shadowOf(nm).getNotification(type).contentIntent).getSavedIntent();
			assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
			assertEquals(type, open.getIntExtra("MSGType", -1));
		}
		// Sending the content intent of id 0 must end on OrderList, the same screen the foreground
		// rider push opened.
		shadowOf(nm).getNotification(0).contentIntent.send();
		device.waitFor(() -> device.top() instanceof OrderList);
	}

	@Test
	public void newVersionPushShowsUpdateDialog() throws Exception {
		Device device = Device.start();
		device.top(Login.class);
		MainActivity main = device.login("13800000001", "123456");
		// The new-version push is a form post to its own stub path, not a JSON order.
		post("stub/newapp", "application/x-www-form-urlencoded", "version=2.0.0");
		device.waitFor(() -> main.dialog != null && main.dialog.isShowing());
		assertTrue(device.app.isNewVesion);
		// The title is compared with a string resource from the navigation SDK's R class, so
		// moving or renaming that resource breaks this check.
		assertEquals(main.getString(com.baidu.navisdk.R.string.nsdk_string_rg_navi_status_gps_waiting),
				shadowOf((AlertDialog) main.dialog).getTitle().toString());
	}

	@Test
	@Config(shadows = FixedGeocoder.class)
	public void locationTapShowsAddress() {
		final Device device = Device.start();
		shadowOf(device.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		device.top(Login.class);
		final MainActivity main = device.login("13800000001", "123456");
		LocationManager lm = (LocationManager) device.app.getSystemService(Context.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(30.25);
		fix.setLongitude(120.17);
		// Only a last-known GPS fix is supplied. The tap has to work from it, and the geocoder
		// shadow turns any fix into FixedGeocoder.ADDRESS.
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

		device.click(R.id.main_location);
		final String expected = main.getString(R.string.main_user_location) + FixedGeocoder.ADDRESS;
		final TextView line = (TextView) main.findViewById(R.id.main_location);
		// Once the lookup is done, the line must read the main_user_location prefix followed by
		// the geocoded address.
		device.waitFor(() -> expected.equals(line.getText().toString()));
		// The fix must also be stored on the application, compared within 1e-9, and the address
		// must be handed to the socket service.
		assertEquals(30.25, device.app.useLocation.getLat(), 1e-9);
		assertEquals(120.17, device.app.useLocation.getLon(), 1e-9);
		assertEquals(FixedGeocoder.ADDRESS, device.app.webSocketServer.addressString);

		// Leaving the home screen must unregister every location listener it added.
		back(device);
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void heartbeatReopensDroppedSocket() throws Exception {
		final Device device = Device.start();
		device.top(Login.class);
		final TextView notice = dropConnection(device, device.login("13800000001", "123456"));
		AlarmManager am = (AlarmManager) device.app.getSystemService(Context.ALARM_SERVICE);
		// Starts recorded earlier, such as the one at application creation, are cleared so that
		// the next read is the one the alarm triggers.
		shadowOf(device.app).clearStartedServices();
		// Fires the heartbeat alarm by sending its PendingIntent by hand, since the shadow
		// AlarmManager never fires on its own.
		shadowOf(am).getNextScheduledAlarm().operation.send();
		device.settle();
		Intent check = shadowOf(device.app).getNextStartedService();
		assertEquals(HJAppConfig.TIME_CHECK_RUN, check.getAction());
		assertEquals(OrderNoticeService.class.getName(), check.getComponent().getClassName());
		// The shadow only records started services, so the recorded intent is handed to the app's
		// webSocketServer by hand, as Android would deliver it.
		device.app.webSocketServer.onStartCommand(check, 0, 1);
		device.waitFor(() -> notice.getVisibility() == View.GONE);
	}

	@Test
	public void tappingTheLostConnectionNoticeLogsInAgain() throws Exception {
		final Device device = Device.start();
		device.top(Login.class);
		final TextView notice = dropConnection(device, device.login("13800000001", "123456"));
		device.click(R.id.tv_error);
		device.waitFor(() -> device.top() instanceof MainActivity && notice.getVisibility() == View.GONE);
		// After the tap the app must be logged in again, back on MainActivity with the notice
		// hidden.
		assertTrue(device.app.webSocketServer.GetLoginState());
	}

	/** The server goes down, home tells so, and a new server comes up at the same ports. */
	private static TextView dropConnection(Device device, MainActivity main) throws Exception {
		final TextView notice = (TextView) main.findViewById(R.id.tv_error);
		// The ports are read before stopping, so the replacement listens where HJAppConfig already
		// points.
		int http = TestEasyEatApplication.server.httpPort(), ws = TestEasyEatApplication.server.wsPort();
		TestEasyEatApplication.server.stop();
		device.waitFor(() -> notice.getVisibility() == View.VISIBLE);
		assertEquals(main.getString(R.string.main_no_net), notice.getText().toString());
		assertFalse(device.app.webSocketServer.GetLoginState());
		StubServer back = new StubServer();
		back.start(http, ws);
		// The static field is swapped so that later stop calls and TestEasyEatApplication act on
		// the running server.
		TestEasyEatApplication.server = back;
		return notice;
	}

	/** The device's geocoder: every fix lies at one known address. */
	@Implements(Geocoder.class)
	public static class FixedGeocoder {
		static final String ADDRESS = "杭州市西湖区文三路1号";

		@Implementation
		protected List<Address> getFromLocation(double lat, double lon, int max) {
			Address a = new Address(Locale.CHINA);
			a.setAddressLine(0, ADDRESS);
			return Collections.singletonList(a);
		}
	}

	private static void back(Device device) {
		// Both down and up are sent because an activity acts on back when the key is released;
		// settle then lets the resulting finish run.
		device.top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		device.top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		device.settle();
	}

	private static boolean broadcastSent(EasyEatApplication app, String action) {
		// Scans every broadcast recorded since the application started, so an earlier send of the
		// same action also counts.
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			if (action.equals(i.getAction())) {
				return true;
			}
		}
		return false;
	}

	private static void post(String order) throws Exception {
		post("stub/order", "application/json", order);
	}

	private static void post(String path, String type, String body) throws Exception {
		// setDoOutput followed by getOutputStream makes HttpURLConnection send a POST, and the
		// body goes out as UTF-8 bytes.
		HttpURLConnection c = (HttpURLConnection) new URL(HJAppConfig.URL + "/" + path).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", type);
		OutputStream out = c.getOutputStream();
		out.write(body.getBytes(StandardCharsets.UTF_8));
		out.close();
		// Reading the response code completes the request; anything but 200 fails the test before
		// the app is waited on.
		assertEquals(200, c.getResponseCode());
		c.disconnect();
	}
}
