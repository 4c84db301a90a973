/*
 * Drives the home screen, its no-network and update dialogs, the system settings screen and the
 * options menu through a logged-in Device. Each test starts its own Device, logs in where the
 * screen needs it, then polls with waitFor because replies arrive asynchronously. What is shown is
 * checked against toasts, dialogs and replies fetched straight from the server at HJAppConfig.URL
 * through http and allow. offerAtStart and waitForOffer share the steps that bring up the
 * new-version offer, so the two download tests differ only in whether the server is stopped before
 * the offer is accepted.
 */
package com.belvedor.MWDForDeliver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.TextView;

import com.belvedor.util.HJAppConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	@Test
	public void homeShowsAndTogglesTheReceiveStateAndOpensEachEntry() {
		Device device = Device.start();
		device.top(Login.class);
		MainActivity main = device.login("13800000001", "123456");
		// The greeting carries the receive state, so waiting on it proves the login reply was
		// applied before the toggle is clicked.
		waitForGreeting(device, "接单中");

		// tv_up then main_dow switches to resting, and main_dow then tv_up switches back; after
		// each switch the server's own record is read through allow, so both the screen and the
		// server side are checked.
		device.click(R.id.tv_up);
		device.click(R.id.main_dow);
		waitForGreeting(device, "休息中");
		assertTrue(allow().contains("\"state\":0"));
		device.click(R.id.main_dow);
		device.click(R.id.tv_up);
		waitForGreeting(device, "接单中");
		assertTrue(allow().contains("\"state\":1"));

		// entries and screens are paired by index: clicking entries[i] must bring screens[i] to
		// the top, and its back button must return to MainActivity before the next entry is tried.
		int[] entries = { R.id.ll_add_order, R.id.rl_order, R.id.rl_user, R.id.ll_system };
		Class<?>[] screens = { GroubOrderList.class, OrderList.class, UserCenterIndex.class, SystemSet.class };
		for (int i = 0; i < entries.length; i++) {
			device.click(entries[i]);
			assertEquals(screens[i], device.top().getClass());
			device.click(R.id.title_bar_back_btn);
			device.top(MainActivity.class);
		}

		// The back key goes to onKeyDown directly, and a single press must finish the home screen.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(main.isFinishing());
	}

	@Test
	public void withoutNetworkTheHomeTellsSo() {
		// Clearing the active network before Device.start means the home screen already sees no
		// network when it first opens.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Device device = Device.start();
		device.top(Login.class);
		MainActivity main = device.login("13800000001", "123456");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(main.getString(R.string.main_no_net), shadowOf(dialog).getMessage().toString());
		// A NET_ERROR broadcast is answered by a toast whose text is compared literally, not
		// through a string resource.
		main.sendBroadcast(new Intent(HJAppConfig.NET_ERROR));
		device.waitFor(() -> "网络或数据错误".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void aNewerServerVersionIsOfferedAtStartAndDownloaded() throws Exception {
		offerAtStart(Device.start()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Accepting the offer starts the download; the install shows up as an ACTION_VIEW intent
		// whose data path is the saved file.
		Intent install = awaitStarted(Intent.ACTION_VIEW);
		assertEquals("application/vnd.android.package-archive", install.getType());
		File apk = new File(install.getData().getPath());
		// The saved APK must match byte for byte what the server serves at the APKNAME path,
		// fetched here a second time with a GET.
		assertArrayEquals(http("/" + HJAppConfig.APKNAME, null), Files.readAllBytes(apk.toPath()));
		Dialog progress = ShadowDialog.getLatestDialog();
		// By the time the install intent appears, the latest dialog must be the progress dialog,
		// already dismissed.
		assertTrue(progress instanceof ProgressDialog && !progress.isShowing());
	}

	@Test
	public void aFailedDownloadIsToldByAToast() {
		Device device = Device.start();
		AlertDialog offer = offerAtStart(device);
		// Stopping the server after the offer is shown but before it is accepted makes the
		// download itself fail, which must end in the generic error toast.
		TestEasyEatApplication.server.stop();
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		device.waitFor(() -> device.app.getString(R.string.public_net_or_data_error).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void systemSettingsCheckForUpdatesAndTellAbout() {
		Device device = Device.start();
		device.top(Login.class);
		device.login("13800000001", "123456");
		device.click(R.id.ll_system);
		SystemSet set = device.top(SystemSet.class);

		// The server has no newer version yet, so the check answers with check_no_new.
		device.click(R.id.systemset_tv_checkupdate);
		device.waitFor(() -> set.getString(R.string.check_no_new).equals(ShadowToast.getTextOfLatestToast()));

		// Posting a version to /stub/newapp makes a newer one known; the download alert is then
		// awaited without any click, so it must reach the settings screen by itself.
		http("/stub/newapp", "version=2.0");
		String pushed = set.getString(com.baidu.navisdk.R.string.nsdk_string_common_alert_download);
		device.waitFor(() -> pushed.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		device.click(R.id.systemset_tv_checkupdate);
		waitForOffer(device, set);

		device.click(R.id.systemset_tv_about);
		String about = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		// The message is passed as the assertion text, so a failure shows what the about dialog
		// actually said.
		assertTrue(about, about.contains(set.getString(R.string.app_name)) && about.contains("1.0.8"));
	}

	@Test
	public void theOptionsMenuFollowsTheLoginAndOpensItsScreens() {
		Device device = Device.start();
		Login login = device.top(Login.class);
		Menu menu = menu(login);
		// Items are identified by the hashCode of their names; before login, home is visible,
		// login is present and usercenter is absent.
		assertTrue(menu.findItem("home".hashCode()).isVisible());
		assertNotNull(menu.findItem("login".hashCode()));
		assertNull(menu.findItem("usercenter".hashCode()));

		shadowOf(login).clickMenuItem("home".hashCode());
		device.settle();
		menu = menu(device.top(MainActivity.class));
		assertFalse(menu.findItem("home".hashCode()).isVisible());
		shadowOf(device.top()).clickMenuItem("login".hashCode());
		device.settle();

		device.top(Login.class);
		MainActivity main = device.login("13800000001", "123456");
		menu = menu(main);
		assertNull(menu.findItem("login".hashCode()));
		shadowOf(main).clickMenuItem("usercenter".hashCode());
		UserCenterIndex centre = device.top(UserCenterIndex.class);
		assertTrue(menu(centre).findItem("home".hashCode()).isVisible());
		shadowOf(centre).clickMenuItem("home".hashCode());
		device.top(MainActivity.class);
	}

	private static Menu menu(android.app.Activity activity) {
		Menu menu = new RoboMenu(activity);
		// onCreateOptionsMenu fills the menu and onPrepareOptionsMenu then sets visibility, so
		// this order gives the menu as the user would see it.
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}

	private static void waitForGreeting(Device device, String state) {
		device.waitFor(() -> ((TextView) device.view(R.id.tv_hello)).getText().toString().contains(state));
	}

	/** With a newer version on the server, logs in and waits for the offer to download it. */
	private static AlertDialog offerAtStart(Device device) {
		http("/stub/newapp", "version=2.0");
		device.top(Login.class);
		return waitForOffer(device, device.login("13800000001", "123456"));
	}

	private static AlertDialog waitForOffer(Device device, Context screen) {
		String offer = screen.getString(R.string.main_have_new_version);
		device.waitFor(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			// String.valueOf turns a missing message into the text null, which never equals the
			// offer, so polling continues until a showing dialog carries exactly
			// main_have_new_version.
			return d != null && d.isShowing() && offer.equals(String.valueOf(shadowOf(d).getMessage()));
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The next started activity with that action, letting the main thread run meanwhile. */
	private static Intent awaitStarted(String action) throws InterruptedException {
		// Polls for up to 10000 ms, 20 ms apart, idling the main looper each round so work posted
		// by the download can finish and start the activity.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			// getNextStartedActivity removes each intent it returns, so started activities with
			// other actions are dropped, not kept for later.
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null && action.equals(next.getAction())) {
				return next;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("no " + action);
	}

	private static String allow() {
		// The reply is decoded with the platform default charset.
		return new String(http("/mobileapp/getAllowReceiveOrder.aspx?mobilenumber=13800000001&password=123456", null));
	}

	private static byte[] http(String path, String form) {
		try {
			// setDoOutput makes HttpURLConnection send a POST with form as its body; with form
			// null the request stays a GET.
			HttpURLConnection c = (HttpURLConnection) new URL(HJAppConfig.URL + path).openConnection();
			if (form != null) {
				c.setDoOutput(true);
				OutputStream out = c.getOutputStream();
				out.write(form.getBytes("UTF-8"));
				out.close();
			}
			InputStream in = c.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;) {
				bytes.write(buf, 0, n);
			}
			in.close();
			return bytes.toByteArray();
		} catch (Exception e) {
			// Any failure, including an error status that makes getInputStream throw, becomes an
			// AssertionError so the calling test fails at this step.
			throw new AssertionError(e);
		}
	}
}
