/*
 * Walks a rider through city choice, registration, login refusals, automatic login of a saved
 * rider and being pushed off by a second connection, each test on its own Device. Screens are
 * reached by clicks and checked through the app's stored state, shared preferences and toasts,
 * with waitFor polling wherever a server reply is awaited. A second WebSocketClient opened on the
 * same user id is what pushes the first session off. fillRegistration, waitForToast and
 * dismissDialog keep the form, toast and dialog steps uniform across tests.
 */
package com.belvedor.MWDForDeliver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belvedor.util.HJAppConfig;

import java.net.URI;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest {

	@Test
	public void cityChosenFromServerListBecomesRidersCity() {
		Device device = Device.start();
		device.top(Login.class);
		device.click(R.id.register_name_et);
		final ListView list = (ListView) device.top(SelCity.class).findViewById(R.id.city_listview);
		// The server's list loads asynchronously; two entries are expected, the second being the
		// one picked.
		device.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		assertEquals("宁波", list.getAdapter().getItem(1));
		shadowOf(list).performItemClick(1);
		Login login = device.top(Login.class);
		EasyEatApplication app = device.app;
		// The chosen city must be written to the app's useLocation, the user's cityid, the shared
		// preferences under HJAppConfig.CookieName and the city field on the login screen.
		assertEquals("0574", app.useLocation.getCityID());
		assertEquals("宁波", app.useLocation.getCityName());
		assertEquals("0574", app.userInfo.cityid);
		SharedPreferences prefs = app.getSharedPreferences(HJAppConfig.CookieName, 0);
		assertEquals("0574", prefs.getString("cityURL", null));
		assertEquals("宁波", prefs.getString("cityidname", null));
		assertEquals("宁波", ((TextView) login.findViewById(R.id.register_name_et)).getText().toString());
	}

	@Test
	public void registeredRiderCanLogIn() {
		Device device = Device.start();
		device.top(Login.class);
		// chooseCity(0) picks the first city, which is why the new rider later logs in with cityid
		// 0571.
		device.chooseCity(0);
		device.click(R.id.login_register_btn);
		device.top(Regedit.class);
		fillRegistration(device, "13900000009", "654321", "654321");
		device.type(R.id.et_name, "钱八");
		device.type(R.id.register_tel_et, "13900000009");
		device.click(R.id.register_btn);
		waitForToast(device, R.string.regedit_reg_sucess_notice);
		device.top(Login.class);
		device.login("13900000009", "654321");
		assertEquals("钱八", device.app.userInfo.trueName);
		assertEquals("0571", device.app.userInfo.cityid);
	}

	@Test
	public void registrationRefusesIncompleteOrTakenNames() {
		Device device = Device.start();
		device.top(Login.class);
		device.chooseCity(0);
		device.click(R.id.login_register_btn);
		device.top(Regedit.class);
		// Refusals are fed in the order the checks meet them: empty name, two-character password,
		// mismatched repeat, then a name the server already holds; afterwards Regedit is still on
		// top.
		fillRegistration(device, "", "123456", "123456");
		device.click(R.id.register_btn);
		waitForToast(device, R.string.regedit_name_error);
		fillRegistration(device, "13900000009", "12", "12");
		device.click(R.id.register_btn);
		waitForToast(device, R.string.regedit_password_error);
		fillRegistration(device, "13900000009", "123456", "123457");
		device.click(R.id.register_btn);
		waitForToast(device, R.string.regedit_password_two);
		fillRegistration(device, "13800000001", "123456", "123456");
		device.click(R.id.register_btn);
		waitForToast(device, R.string.regedit_have_user);
		device.top(Regedit.class);
	}

	@Test
	public void loginRefusals() {
		Device device = Device.start();
		device.top(Login.class);
		device.type(R.id.login_account_et, "13800000001");
		device.type(R.id.login_password_et, "123456");
		device.click(R.id.login_btn);
		// Without a chosen city, login is refused by a toast and SelCity opens; its back button
		// returns to Login.
		assertEquals("请选择城市！", ShadowToast.getTextOfLatestToast());
		device.top(SelCity.class);
		device.click(R.id.title_bar_back_btn);
		device.top(Login.class);
		device.chooseCity(0);

		device.type(R.id.login_account_et, "");
		device.click(R.id.login_btn);
		// Empty account and empty password are refused at once with dialogs, each dismissed before
		// the next attempt.
		dismissDialog(device, R.string.login_status_null_username_or_password);
		device.type(R.id.login_account_et, "13800000001");
		device.type(R.id.login_password_et, "");
		device.click(R.id.login_btn);
		dismissDialog(device, R.string.login_status_invalid_username_or_password);

		device.type(R.id.login_password_et, "111111");
		device.click(R.id.login_btn);
		waitForToast(device, R.string.login_status_failure_0);
		device.top(Login.class);

		// With the server stopped, login fails with the generic error toast and the websocket
		// login state stays false.
		TestEasyEatApplication.server.stop();
		device.type(R.id.login_password_et, "123456");
		device.click(R.id.login_btn);
		waitForToast(device, R.string.public_net_or_data_error);
		device.top(Login.class);
		assertFalse(device.app.webSocketServer.GetLoginState());

		// The notice service goes away: logging in says so instead of waiting for ever.
		shadowOf(device.app).getBoundServiceConnections().get(0)
				.onServiceDisconnected(new ComponentName(device.app, OrderNoticeService.class));
		// get(0) takes the first bound service connection, and this step relies on it being the
		// notice service's.
		device.click(R.id.login_btn);
		waitForToast(device, R.string.login_start_server_faild);
	}

	@Test
	public void savedRiderLogsInByItselfUnlessKickedOff() throws Exception {
		Device device = Device.start();
		device.top(Login.class);
		device.login("13800000001", "123456");
		// The rider leaves and the process ends; the next start finds the saved rider and city.
		device.top(MainActivity.class).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		device.settle();
		// LogoOut runs between the two starts; the second Device.start must then reach
		// MainActivity by itself with a logged-in websocket state.
		device.app.webSocketServer.LogoOut();
		final Device restarted = Device.start();
		restarted.waitFor(() -> restarted.top() instanceof MainActivity);
		assertTrue(restarted.app.webSocketServer.GetLoginState());

		// The same rider connects from another phone.
		WebSocketClient other = new WebSocketClient(URI.create("ws://127.0.0.1:"
				+ TestEasyEatApplication.server.wsPort() + HJAppConfig.DEFAULTWEBSOCKETPAGE + "?userid=101")) {
			// The callbacks stay empty: only the connection's effect on the first session is
			// checked.
			public void onOpen(ServerHandshake handshake) {
			}

			public void onMessage(String message) {
			}

			public void onClose(int code, String reason, boolean remote) {
			}

			public void onError(Exception ex) {
			}
		};
		// connectBlocking returns true once the handshake completes; userid=101 is the id this
		// rider logs in with, as LoginTest asserts.
		assertTrue(other.connectBlocking());
		restarted.waitFor(() -> restarted.top() instanceof Login);
		Login login = restarted.top(Login.class);
		TextView notice = (TextView) login.findViewById(R.id.tv_error);
		// Being pushed off returns to Login with login_kick_down shown, no progress dialog left
		// and the websocket state false.
		assertEquals(View.VISIBLE, notice.getVisibility());
		assertEquals(login.getString(R.string.login_kick_down), notice.getText().toString());
		assertNull(login.progressDialog);
		assertFalse(restarted.app.webSocketServer.GetLoginState());
		restarted.app.sendBroadcast(new Intent(HJAppConfig.NET_ERROR));
		waitForToast(restarted, R.string.public_net_or_data_error);

		// Logged in again, the rider's next start logs in by itself.
		restarted.type(R.id.login_password_et, "123456");
		// Only the password is retyped; account and city are expected to come from the saved
		// rider.
		restarted.click(R.id.login_btn);
		restarted.waitFor(() -> restarted.top() instanceof MainActivity);
		restarted.app.webSocketServer.LogoOut();
		final Device again = Device.start();
		again.waitFor(() -> again.top() instanceof MainActivity);
		// The second client is closed so its socket does not outlive the test.
		other.closeBlocking();
	}

	@Test
	public void firstBackOnLoginOnlyWarns() {
		Device device = Device.start();
		Login login = device.top(Login.class);
		// One back press only shows public_exit_notice and leaves Login running.
		login.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(login.getString(R.string.public_exit_notice), ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());
	}

	private static void fillRegistration(Device device, String name, String password, String again) {
		device.type(R.id.register_name_et, name);
		device.type(R.id.register_password_et, password);
		device.type(R.id.register_password_et_a, again);
	}

	private static void waitForToast(final Device device, int text) {
		final String expected = device.app.getString(text);
		// Only the latest toast is compared, so an earlier toast with the same text satisfies the
		// wait at once.
		device.waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
	}

	private static void dismissDialog(Device device, int message) {
		// The dialog must already be showing; after its message is checked the positive button is
		// pressed and the device settled, so the next step starts without it.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(device.app.getString(message), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		device.settle();
	}
}
