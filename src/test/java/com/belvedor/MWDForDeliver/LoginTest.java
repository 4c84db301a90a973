/*
 * Logs a rider in and checks that the user id and user name from the login reply are copied into
 * the application's userInfo.
 */
package com.belvedor.MWDForDeliver;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@Test
	public void loginOpensHomeAndFillsTheUser() {
		Device device = Device.start();
		device.top(Login.class);
		device.login("13800000001", "123456");
		assertEquals("101", device.app.userInfo.userId);
		assertEquals("13800000001", device.app.userInfo.sUserName);
	}
}
