/*
 * Covers the money screens reached from the user centre: the withdrawal list with its balance
 * line, the withdrawal request dialog, the balance log and the settlement screen. Lists arrive in
 * pages; held waits for the first page, scrolls to its end and waits until the second page
 * completes the count, and pageAndFilter then narrows the list by a picked date range. Row and
 * text helpers come from UserCenterTest, and every check reads the rendered views, so figures are
 * compared as the screen formats them.
 */
package com.belvedor.MWDForDeliver;

import static com.belvedor.MWDForDeliver.UserCenterTest.row;
import static com.belvedor.MWDForDeliver.UserCenterTest.text;
import static com.belvedor.MWDForDeliver.UserCenterTest.waitText;
import static com.belvedor.MWDForDeliver.UserCenterTest.waitToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MoneyTest {
	/**
	 * The two %d slots are the frozen and the withdrawable balance; format(BALANCE, 60, 149) gives
	 * frozen 60.00 and withdrawable 149.00, with total and bond fixed.
	 */
	private static final String BALANCE = "总余额：324.00￥，冻结余额：%d.00￥，可提现余额：%d.00￥，保证金：200.00￥";

	@Test
	public void withdrawalsShowBalanceAndStatesAndCancelAPendingOne() {
		Device device = UserCenterTest.centre("13800000001");
		device.click(R.id.user_center_index_order1_rl);
		waitText(device, R.id.tv_have_money, String.format(BALANCE, 60, 149));
		ListView list = held(device.top(GetMoneyList.class), device, 22);
		// Row 0 is a pending withdrawal of 10, the one cancelled next.
		assertEquals("未处理|未处理|已打款|已打款|已打款|未处理|主动取消|被拒绝", column(list, R.id.tv_state, 8));
		assertEquals("提现金额：10￥", text(row(list, 0), R.id.textview));

		row(list, 0).findViewById(R.id.btn_cancel).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitToast(device, "取消提现申请成功！请耐心等待我们的处理！");
		assertEquals("主动取消", text(row(list, 0), R.id.tv_state));
		assertEquals(View.GONE, row(list, 0).findViewById(R.id.btn_cancel).getVisibility());

		device.click(R.id.title_bar_back_btn);
		device.click(R.id.user_center_index_order1_rl);
		// Cancelling the 10 moves it from frozen to withdrawable: 60 - 10 = 50 and 149 + 10 = 159,
		// and the reloaded list keeps the cancelled state.
		waitText(device, R.id.tv_have_money, String.format(BALANCE, 50, 159));
		list = held(device.top(), device, 22);
		assertEquals("主动取消", text(row(list, 0), R.id.tv_state));
	}

	@Test
	public void applyingForAWithdrawalOfBalanceOrBond() {
		Device device = UserCenterTest.centre("13800000001");
		device.click(R.id.user_center_index_order1_rl);
		waitText(device, R.id.tv_have_money, String.format(BALANCE, 60, 149));
		ListView list = held(device.top(), device, 22);
		// The title bar's right button is what open clicks to bring up the withdrawal dialog.
		assertEquals(View.VISIBLE, device.view(R.id.title_right_btn).getVisibility());

		GetMoenyDialogActivity ask = open(device);
		assertEquals("可提现余额：149.00￥，保证金：200.00￥", ((TextView) ask.findViewById(R.id.tv_first)).getText().toString());
		// A lone dot counts as no amount; 150 against balance exceeds the 149.00 withdrawable and
		// keeps the dialog open, while 150 against the bond (rb_b) fits the 200.00 bond and closes
		// it.
		submit(device, ask, ".", false);
		assertEquals("请输入提现金额", ShadowToast.getTextOfLatestToast());
		submit(device, ask, "150", false);
		assertEquals("提现金额不能超过149.00￥", ShadowToast.getTextOfLatestToast());
		assertTrue(ask.isShowing());
		submit(device, ask, "150", true);
		assertFalse(ask.isShowing());
		waitToast(device, "申请提现成功！请耐心等待我们的处理！");
		device.waitFor(() -> remarks(list).contains("备注：保证金提现"));

		// Resetting toasts makes the next success wait need a new toast, since its text equals the
		// one just shown.
		ShadowToast.reset();
		submit(device, open(device), "12", false);
		waitToast(device, "申请提现成功！请耐心等待我们的处理！");
		device.waitFor(() -> remarks(list).contains("备注：余额提现"));

		// An amount of 0 passes the dialog and ends in the failure toast rather than a dialog
		// refusal.
		submit(device, open(device), "0", false);
		waitToast(device, "申请提现失败！提现金额超出可提现范围");
	}

	@Test
	public void balanceLogShowsTheRidersOwnEntries() {
		Device device = UserCenterTest.centre("13800000001");
		device.click(R.id.user_center_index_order3_rl);
		ListView list = held(device.top(BOFList.class), device, 24);
		assertEquals("小费|充值卡|普通", column(list, R.id.tv_state, 3));
		assertEquals("操作金额：20￥", text(row(list, 0), R.id.textview));
		// Balance log rows show the entry kind in tv_state and row 0 offers no cancel button.
		assertEquals(View.GONE, row(list, 0).findViewById(R.id.btn_cancel).getVisibility());
	}

	@Test
	public void settlementShowsTodayMonthAndAllTime() {
		Device device = Device.start();
		device.top(Login.class);
		device.login("13800000001", "123456");
		// BusinessData is started from the application context, which needs
		// FLAG_ACTIVITY_NEW_TASK.
		device.app.startActivity(new Intent(device.app, BusinessData.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		device.settle();
		waitText(device, R.id.tv_title, "张三(今日)");
		// texts joins the fields with single spaces: the count, then five amounts, compared as one
		// string.
		assertEquals("2 ￥14.00 ￥43.00 ￥3.00 ￥6.00 ￥11.00", texts(device, R.id.tv_all_price, R.id.tv_have_moeny,
				R.id.tv_process, R.id.tv_send_fee, R.id.tv_out, R.id.tv_base_price));
		assertEquals("张三(本月)", text(device.top(), R.id.tv_title1));
		assertEquals("张三(全部) 5 ￥45.00 ￥122.00 ￥10.00 ￥14.00 ￥35.00", texts(device, R.id.tv_title2,
				R.id.tv_all_price2, R.id.tv_have_moeny2, R.id.tv_process2, R.id.tv_send_fee2, R.id.tv_out2,
				R.id.tv_base_price2));
	}

	@Test
	public void scrollingAppendsTheNextPageAndADateFilterReplacesTheList() {
		Device device = UserCenterTest.centre("13800000001");
		device.click(R.id.user_center_index_order1_rl);
		pageAndFilter(device, 22, 11);
		device.click(R.id.title_bar_back_btn);
		device.click(R.id.user_center_index_order3_rl);
		pageAndFilter(device, 24, 12);
	}

	/**
	 * The list scrolled to its end once page 1 is shown, so page 2 is appended. A layout of the
	 * still empty list after the reply set the page count may have asked for page 2 already (the
	 * withdrawals' balance reply lays the screen out); the scroll then asks nothing more.
	 */
	private static ListView held(Activity screen, Device device, int all) {
		ListView list = (ListView) screen.findViewById(R.id.city_listview);
		// At least 20 rows means page 1 is shown; the count may already include page 2.
		device.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 20);
		int n = list.getAdapter().getCount();
		// With n rows this reports first visible n - 2, two visible, total n, so the last row is
		// in view: for n = 20, rows 18 and 19.
		shadowOf(list).getOnScrollListener().onScroll(list, n - 2, 2, n);
		device.waitFor(() -> list.getAdapter().getCount() == all);
		return list;
	}

	/** Page 1 then page 2 after it, then December alone (the dates set as the picker sets them). */
	private static void pageAndFilter(Device device, int all, int december) {
		ListView list = held(device.top(), device, all);
		// Row 0 is from late December 2026 and the last row from early November, so the list runs
		// newest first.
		assertTrue(text(row(list, 0), R.id.tv_time).contains("2026-12-2"));
		assertTrue(text(row(list, all - 1), R.id.tv_time).contains("2026-11-0"));

		// Filtering without a start date, then without an end date, is refused by toasts.
		device.click(R.id.btn_ok);
		assertEquals("请选择起始日期", ShadowToast.getTextOfLatestToast());
		pickDate(device, R.id.et_start, 2026, 12, 1);
		device.click(R.id.btn_ok);
		assertEquals("请选择截止日期", ShadowToast.getTextOfLatestToast());
		pickDate(device, R.id.et_end, 2026, 12, 31);
		// Dates are written without zero padding, as 2026-12-1.
		assertEquals("2026-12-1", text(device.top(), R.id.et_start));
		device.click(R.id.btn_ok);
		// The filter replaces the list rather than appending: the count drops to december.
		device.waitFor(() -> list.getAdapter().getCount() == december);
		assertTrue(text(row(list, december - 1), R.id.tv_time).contains("2026-12-0"));
	}

	private static void pickDate(Device device, int id, int year, int month, int day) {
		device.click(id);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePickerDialog months are zero-based, so month 12 is passed as 11.
		picker.updateDate(year, month - 1, day);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		device.settle();
	}

	private static GetMoenyDialogActivity open(Device device) {
		device.click(R.id.title_right_btn);
		// The withdrawal dialog is a Dialog, so it is found as the latest dialog.
		return (GetMoenyDialogActivity) ShadowDialog.getLatestDialog();
	}

	private static void submit(Device device, GetMoenyDialogActivity ask, String amount, boolean bond) {
		((EditText) ask.findViewById(R.id.et_first)).setText(amount);
		((RadioButton) ask.findViewById(bond ? R.id.rb_b : R.id.rb_m)).setChecked(true);
		// Amount and radio (rb_b for bond, rb_m for balance) are set before OK is clicked, and the
		// device is settled before the caller checks toasts.
		ask.findViewById(R.id.btn_ok).performClick();
		device.settle();
	}

	private static String column(ListView list, int id, int rows) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < rows; i++) {
			// Rows are joined with | between them; rows must not exceed the adapter count.
			sb.append(i > 0 ? "|" : "").append(text(row(list, i), id));
		}
		return sb.toString();
	}

	private static String remarks(ListView list) {
		// Reads every row, so a remark anywhere in the list is found.
		return column(list, R.id.tv_remark, list.getAdapter().getCount());
	}

	private static String texts(Device device, int... ids) {
		StringBuilder sb = new StringBuilder();
		for (int id : ids) {
			sb.append(sb.length() > 0 ? " " : "").append(text(device.top(), id));
		}
		return sb.toString();
	}
}
