/*
 * Exercises the user centre against the stub server: the order-taking toggle, the rows and the
 * screens they open, and the profile with its save rules, photo upload and group picker. It also
 * covers the riders list with approval, rejection, calls and links, and the password reset. Each
 * test gets there through centre(), which logs in and waits for the home and socket replies. The
 * list, row and text helpers read adapter rows and fields, and the wait helpers poll through
 * Device until the expected text, toast or dialog shows. The account passed to centre selects the
 * stub's data, so the first account sees the riders row and the second does not.
 */
package com.belvedor.MWDForDeliver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belvedor.common.OtherManager;
import com.belvedor.util.HJAppConfig;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UserCenterTest {
	/**
	 * Texts tv_re_ure shows: TAKING while the rider takes orders, RESTING after the toggle. Both
	 * share the prefix centre() waits on.
	 */
	private static final String TAKING = "我要拒绝订单（目前处于接受订单状态）";
	private static final String RESTING = "我要接受订单（目前处于拒绝订单状态）";

	@Test
	public void userCentreShowsStateTogglesItAndOpensItsRows() {
		Device device = centre("13800000001");
		assertEquals("你好，13800000001", text(device.top(), R.id.usercenter_index_username));
		waitText(device, R.id.tv_re_ure, TAKING);
		assertEquals(View.VISIBLE, device.view(R.id.ll_deliver).getVisibility());
		// The business row toggles the state, and the line changes only once the reply is in,
		// hence the wait.
		device.click(R.id.user_center_index_business);
		waitText(device, R.id.tv_re_ure, RESTING);
		// Leaving and reopening the centre must show the toggled state again, so the state has to
		// be kept and not only drawn.
		device.click(R.id.title_bar_back_btn);
		device.click(R.id.rl_user);
		waitText(device, R.id.tv_re_ure, RESTING);

		// rows and screens are parallel arrays. Each row must open the screen at the same index,
		// and back must return to UserCenterIndex before the next click.
		int[] rows = { R.id.user_center_index_order1_rl, R.id.user_center_index_userinfo_rl,
				R.id.user_center_index_resetpassword_rl, R.id.user_center_index_order3_rl, R.id.user_center_index_deliver };
		Class<?>[] screens = { GetMoneyList.class, UserInfo.class, ResetPassword.class, BOFList.class, DeliverList.class };
		for (int i = 0; i < rows.length; i++) {
			device.click(rows[i]);
			assertEquals(screens[i], device.top().getClass());
			device.click(R.id.title_bar_back_btn);
			device.top(UserCenterIndex.class);
		}

		device.click(R.id.user_loginout_btn);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(device.app.getString(R.string.user_exit_notice), shadowOf(ask).getMessage().toString());
		// The negative button cancels the logout, so the centre stays in front with the same user
		// id.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		device.settle();
		assertEquals("101", device.top(UserCenterIndex.class).app.userInfo.userId);
	}

	@Test
	public void plainRiderSeesNoRidersRowNorWithdrawalButton() {
		Device device = centre("13800000002");
		waitText(device, R.id.tv_re_ure, TAKING);
		// The second account has no riders row, and its withdrawal screen hides the title's right
		// button.
		assertEquals(View.GONE, device.view(R.id.ll_deliver).getVisibility());
		device.click(R.id.user_center_index_order1_rl);
		waitText(device, R.id.tv_have_money, "总余额：30.00￥，冻结余额：8.00￥，可提现余额：22.00￥，保证金：100.00￥");
		assertEquals(View.GONE, device.view(R.id.title_right_btn).getVisibility());
	}

	@Test
	public void profileLoadsSavesAndUploadsThePhoto() throws Exception {
		Device device = centre("13800000001");
		device.click(R.id.user_center_index_userinfo_rl);
		waitText(device, R.id.userinfo_truename_et, "张三");
		assertEquals("13800000001", text(device.top(), R.id.userinfo_username_et));
		assertEquals("zhangsan@example.com", text(device.top(), R.id.userinfo_email_et));
		assertEquals("10001", text(device.top(), R.id.userinfo_qq_et));
		assertEquals("13800000001", text(device.top(), R.id.userinfo_phone_et));
		assertEquals("西湖配送组（点击更换）", text(device.top(), R.id.userinfo_gname_et));

		device.type(R.id.userinfo_truename_et, "张三丰");
		device.type(R.id.userinfo_username_et, "13800009999");
		device.click(R.id.userinfo_save_button);
		waitDialog(device, R.string.user_edit_sucess);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// A 37 x 23 picture is written to a temporary PNG; its width identifies it later among
		// other bitmaps.
		File picture = File.createTempFile("pic", ".png");
		picture.deleteOnExit();
		ImageIO.write(new BufferedImage(37, 23, BufferedImage.TYPE_INT_RGB), "png", picture);
		Activity profile = device.top();
		device.click(R.id.rl_z1);
		// Item 0 of the chooser dialog starts a GET_CONTENT pick for result, and the file's Uri is
		// fed back as the result, as a picker app would.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowActivity.IntentForResult pick = shadowOf(profile).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		shadowOf(profile).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		device.click(R.id.btn_upimage);
		waitToast(device, device.app.getString(R.string.public_img_up_s));

		device.click(R.id.title_bar_back_btn);
		device.click(R.id.user_center_index_userinfo_rl);
		// Reopening the profile reloads it, so the new names have to come back from the server.
		// The stored user info must carry the new user name too.
		waitText(device, R.id.userinfo_truename_et, "张三丰");
		assertEquals("13800009999", text(device.top(), R.id.userinfo_username_et));
		assertEquals("13800009999", OtherManager.getUserInfo(device.app).userName);
		final View photo = device.view(R.id.rl_z1);
		// The photo row's background has to become a bitmap 37 pixels wide, which is the uploaded
		// picture.
		device.waitFor(() -> photo.getBackground() instanceof BitmapDrawable
				&& ((BitmapDrawable) photo.getBackground()).getBitmap().getWidth() == 37);
	}

	@Test
	public void profileSaveRefusesEmptyAndTakenNames() {
		Device device = centre("13800000001");
		device.click(R.id.user_center_index_userinfo_rl);
		waitText(device, R.id.userinfo_truename_et, "张三");
		// A single space is refused like an empty name, and the second account's name is then
		// refused as taken.
		device.type(R.id.userinfo_username_et, " ");
		device.click(R.id.userinfo_save_button);
		waitDialog(device, R.string.regedit_name_error);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		device.type(R.id.userinfo_username_et, "13800000002");
		device.click(R.id.userinfo_save_button);
		waitDialog(device, R.string.regedit_have_user);

		// With the server gone the profile still opens, empty.
		device.click(R.id.title_bar_back_btn);
		TestEasyEatApplication.server.stop();
		device.click(R.id.user_center_index_userinfo_rl);
		// The group line still fills without the server, while the name field stays empty.
		waitText(device, R.id.userinfo_gname_et, "西湖配送组（点击更换）");
		assertEquals("", text(device.top(), R.id.userinfo_truename_et));
	}

	@Test
	public void groupPickedFromProfileIsSent() {
		Device device = centre("13800000001");
		device.click(R.id.user_center_index_userinfo_rl);
		waitText(device, R.id.userinfo_truename_et, "张三");
		device.click(R.id.userinfo_gname_et);
		// The picker must list two groups. Picking position 1 must set gid "2" and the group name
		// on userInfo, then return to the profile with a toast.
		ListView groups = list(device.top(DriverGroup.class), R.id.city_listview, 2, device);
		assertEquals("滨江配送组", text(row(groups, 1), R.id.textview));
		shadowOf(groups).performItemClick(1);
		device.settle();
		assertEquals("2", device.app.userInfo.gid);
		assertEquals("滨江配送组", device.app.userInfo.groupName);
		waitToast(device, device.app.getString(R.string.user_group_c_s));
		assertEquals("滨江配送组", text(device.top(UserInfo.class), R.id.userinfo_gname_et));

		device.click(R.id.title_bar_back_btn);
		// With the new group, the riders list holds a single rider whose review status reads as
		// applied.
		ListView riders = riders(device, 1);
		assertEquals("当前骑士在线, 加入审核状态：已经申请", text(row(riders, 0), R.id.tv_phone));
	}

	@Test
	public void leavingTheGroupPickerKeepsTheGroupAndItsReview() {
		Device device = centre("13800000005");
		device.click(R.id.user_center_index_userinfo_rl);
		waitText(device, R.id.userinfo_truename_et, "孙七");
		device.click(R.id.userinfo_gname_et);
		device.top(DriverGroup.class);
		// Backing out of the picker without a pick still shows the change toast, yet the account
		// keeps gid "3" and its passed review.
		device.click(R.id.title_bar_back_btn);
		waitToast(device, device.app.getString(R.string.user_group_c_s));
		assertEquals("3", device.app.userInfo.gid);
		device.click(R.id.title_bar_back_btn);
		assertEquals("当前骑士在线, 加入审核状态：已经通过", text(row(riders(device, 1), 0), R.id.tv_phone));
	}

	@Test
	public void ridersListReviewsCallsAndLinks() {
		Device device = centre("13800000001");
		// Three riders: two passed and one applicant, and only passed riders show btn_order.
		ListView riders = riders(device, 3);
		assertEquals("当前骑士在线, 加入审核状态：已经通过", text(row(riders, 0), R.id.tv_phone));
		assertEquals("当前骑士离线, 加入审核状态：已经通过", text(row(riders, 1), R.id.tv_phone));
		View applicant = row(riders, 2);
		assertEquals("当前骑士离线, 加入审核状态：已经申请", text(applicant, R.id.tv_phone));
		assertEquals(View.GONE, applicant.findViewById(R.id.btn_order).getVisibility());

		// btn_phone on the applicant row approves it. row() rebuilds the row from the adapter, so
		// the new status proves the adapter's data was updated in place.
		applicant.findViewById(R.id.btn_phone).performClick();
		waitToast(device, "审核通过成功！");
		assertEquals("当前骑士离线, 加入审核状态：已经通过", text(row(riders, 2), R.id.tv_phone));
		device.click(R.id.title_bar_back_btn);
		// Reopening the list fetches it again, so the approval must have been kept by the server,
		// and the order button now shows.
		riders = riders(device, 3);
		assertEquals("当前骑士离线, 加入审核状态：已经通过", text(row(riders, 2), R.id.tv_phone));
		assertEquals(View.VISIBLE, row(riders, 2).findViewById(R.id.btn_order).getVisibility());

		// Tapping a rider's name starts a call to the rider's number directly with ACTION_CALL,
		// not a dial screen.
		row(riders, 0).findViewById(R.id.tv_name).performClick();
		Intent call = shadowOf(device.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:13800000001", call.getDataString());

		// The statistics button opens that rider's withdrawal records, titled with the rider's
		// name and listing one row.
		row(riders, 1).findViewById(R.id.btn_statistics).performClick();
		device.settle();
		assertEquals("李四提现记录", text(device.top(GetMoneyList.class), R.id.title_bar_content_tv));
		ListView cash = list(device.top(), R.id.city_listview, 1, device);
		assertEquals("提现金额：8￥", text(row(cash, 0), R.id.textview));
		device.click(R.id.title_bar_back_btn);

		// The order button opens OrderList with that rider's id as deliverID and must list the
		// rider's two orders.
		row(riders, 1).findViewById(R.id.btn_order).performClick();
		device.settle();
		assertEquals("102", device.top(OrderList.class).getIntent().getStringExtra("deliverID"));
		ListView orders = (ListView) device.view(R.id.order_listview);
		device.waitFor(() -> orders.getAdapter().getCount() == 2);
		assertTrue(text(row(orders, 0), R.id.orderitem_orderid).endsWith("202612050010"));
	}

	@Test
	public void rejectingAnApplicantIsKept() {
		Device device = centre("13800000001");
		ListView riders = riders(device, 3);
		// Rejecting changes the status suffix and hides the approve button, both before and after
		// the list is fetched again.
		row(riders, 2).findViewById(R.id.btn_reject).performClick();
		waitToast(device, "拒绝通过成功！");
		assertTrue(text(row(riders, 2), R.id.tv_phone).endsWith("已拒绝"));
		device.click(R.id.title_bar_back_btn);
		riders = riders(device, 3);
		assertTrue(text(row(riders, 2), R.id.tv_phone).endsWith("已拒绝"));
		assertEquals(View.GONE, row(riders, 2).findViewById(R.id.btn_phone).getVisibility());
	}

	@Test
	public void resetPasswordKeepsTheNewOneForLaterRequests() {
		Device device = centre("13800000001");
		device.click(R.id.user_center_index_resetpassword_rl);
		device.top(ResetPassword.class);
		device.type(R.id.resetpassword_old_et, "123456");
		device.type(R.id.resetpassword_new_et, "654321");
		device.type(R.id.resetpassword_again_et, "654321");
		device.click(R.id.resetpassword_save_button);
		// A successful reset returns to the centre and keeps the new password in userInfo.
		waitToast(device, device.app.getString(R.string.rp_c_sucess));
		device.top(UserCenterIndex.class);
		assertEquals("654321", device.app.userInfo.sPassword);
		device.click(R.id.title_bar_back_btn);
		// Reopening the centre shows the state line again, which needs the centre's request to go
		// through with the new password.
		device.click(R.id.rl_user);
		waitText(device, R.id.tv_re_ure, TAKING);
	}

	@Test
	public void resetPasswordRefusals() {
		Device device = centre("13800000001");
		device.click(R.id.user_center_index_resetpassword_rl);
		device.top(ResetPassword.class);
		// The first three refusals are checked at once, without waiting: empty old password, empty
		// new one, then a repeat that differs. The fourth attempt passes these checks and is
		// refused by the server, leaving the stored password unchanged.
		device.click(R.id.resetpassword_save_button);
		assertEquals(device.app.getString(R.string.rp_o_empt), ShadowToast.getTextOfLatestToast());
		device.type(R.id.resetpassword_old_et, "000000");
		device.click(R.id.resetpassword_save_button);
		assertEquals(device.app.getString(R.string.rp_n_empt), ShadowToast.getTextOfLatestToast());
		device.type(R.id.resetpassword_new_et, "654321");
		device.type(R.id.resetpassword_again_et, "654320");
		device.click(R.id.resetpassword_save_button);
		assertEquals(device.app.getString(R.string.rp_n1_notice), ShadowToast.getTextOfLatestToast());
		device.type(R.id.resetpassword_again_et, "654321");
		device.click(R.id.resetpassword_save_button);
		waitToast(device, "原密码错误");
		assertEquals("123456", device.top(ResetPassword.class).app.userInfo.sPassword);
	}

	/**
	 * Logged in and on the user centre, once the home screen's and the centre's first replies are
	 * in (they carry the password) and the socket is open (the rider is online).
	 */
	static Device centre(String name) {
		Device device = Device.start();
		device.top(Login.class);
		device.login(name, "123456");
		// The greeting gains its bracketed part only once the home reply is in.
		device.waitFor(() -> text(device.top(), R.id.tv_hello).contains("（"));
		// NET_OK is broadcast once the socket is open, and any such broadcast earlier in this test
		// counts.
		device.waitFor(() -> {
			for (Intent i : shadowOf(device.app).getBroadcastIntents()) {
				if (HJAppConfig.NET_OK.equals(i.getAction())) {
					return true;
				}
			}
			return false;
		});
		device.click(R.id.rl_user);
		// Both state texts start with the same prefix, so this waits for either one, meaning the
		// centre's reply is in.
		device.waitFor(() -> text(device.top(UserCenterIndex.class), R.id.tv_re_ure).startsWith("我要"));
		return device;
	}

	static ListView list(Activity screen, int id, int count, Device device) {
		ListView list = (ListView) screen.findViewById(id);
		// Waits for the exact count, so a list that loads a different number of rows keeps the
		// wait from succeeding.
		device.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == count);
		return list;
	}

	static View row(ListView list, int position) {
		// Builds a fresh row view from the adapter instead of reading the one on screen, so it
		// reflects the adapter's data at the moment of the call.
		return list.getAdapter().getView(position, null, list);
	}

	static String text(Object in, int id) {
		// Takes either an Activity or a View. Anything else, or a found view that isn't a
		// TextView, throws ClassCastException.
		View v = in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id);
		return ((TextView) v).getText().toString();
	}

	static void waitText(Device device, int id, String expected) {
		// Re-reads device.top() on each check, so the text is looked up on whatever screen is in
		// front by then.
		device.waitFor(() -> expected.equals(text(device.top(), id)));
	}

	static void waitToast(Device device, String expected) {
		// Only the latest toast is compared, so an expected toast that another toast quickly
		// follows is missed.
		device.waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
	}

	static ListView riders(Device device, int count) {
		// Must be called with UserCenterIndex in front, since it clicks the centre's riders row.
		device.click(R.id.user_center_index_deliver);
		return list(device.top(DeliverList.class), R.id.order_listview, count, device);
	}

	private static void waitDialog(Device device, int message) {
		String expected = device.app.getString(message);
		device.waitFor(() -> {
			// A dialog without a message gives null, hence the guard before comparing.
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() && shadowOf(d).getMessage() != null
					&& expected.equals(shadowOf(d).getMessage().toString());
		});
	}
}
