/*
 * Starts the app without logging in and checks what start-up leaves behind: the Login screen with
 * its fields visible and no user yet (userId "0"). It also checks the Chinese locale, the notice
 * service started first, the image loader created and a repeating alarm set.
 */
package com.belvedor.MWDForDeliver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.view.View;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void startOpensLoginWithItsFields() {
		Device device = Device.start();
		Login login = device.top(Login.class);
		EasyEatApplication app = device.app;
		assertEquals("0", app.userInfo.userId);
		assertNotNull(app.webSocketServer);
		assertEquals(Locale.CHINESE, app.getResources().getConfiguration().locale);
		assertEquals(OrderNoticeService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertNotNull(EasyEatApplication.mImageLoader);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(
				(AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		// The repeating alarm's interval is 30 * 1000 = 30000 milliseconds, that is 30 seconds.
		assertEquals(30 * 1000, alarm.interval);
		for (int id : new int[] { R.id.register_name_et, R.id.login_account_et, R.id.login_password_et,
				R.id.login_btn, R.id.login_register_btn }) {
			assertTrue(login.findViewById(id).getVisibility() == View.VISIBLE);
		}
	}
}
