package com.belvedor.MWDForDeliver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.belvedor.util.HJAppConfig;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AddOrderTest {
	@Test
	public void anOrderIsShownCalledMappedAndTakenToTheEnd() throws Exception {
		JSONObject before = settled();
		Device device = Device.start();
		device.top(Login.class);
		device.login("13800000001", "123456");
		AddOrder order = open(device, -1, "202612050001");
		assertEquals("老王面馆", text(device, R.id.addorder_shopname));
		assertEquals("陈女士", text(device, R.id.addorder_username));
		assertEquals("不要辣", text(device, R.id.addorder_tv_ordernote));
		LinearLayout foods = (LinearLayout) device.view(R.id.addorder_ll_foodlist);
		assertEquals(2, foods.getChildCount());
		assertEquals("宫保鸡丁", ((TextView) foods.getChildAt(0).findViewById(R.id.addorder_foodname)).getText().toString());
		assertEquals("X2", ((TextView) foods.getChildAt(1).findViewById(R.id.addorder_foodcount)).getText().toString());
		assertState(device, "待接单", R.id.addorder_bt_ok, R.id.btn_filter1);

		assertEquals("tel:13900000001", started(device, R.id.addorder_userphone, Intent.ACTION_CALL));
		assertEquals("tel:0571-88880002", started(device, R.id.addorder_togotel, Intent.ACTION_CALL));

		device.click(R.id.addorder_togoaddress);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent geo = shadowOf(device.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, geo.getAction());
		String[] at = geo.getData().getSchemeSpecificPart().split("\\?q=");
		assertEquals("杭州市上城区解放路12号", at[1]);
		at = at[0].split(",");
		LatLng shop = order.convertBaiduToGPS(30.2741, 120.1551);
		assertEquals(shop.latitude, Double.parseDouble(at[0]), 1e-6);
		assertEquals(shop.longitude, Double.parseDouble(at[1]), 1e-6);

		device.click(R.id.addorder_address);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		device.settle();
		BaiduMap map = ((MapView) device.top(SearchOnMap.class).findViewById(R.id.bmapView)).getMap();
		assertEquals(2, map.markers.size());
		assertEquals("杭州市西湖区天目山路10号", map.markers.get(0).title);
		assertEquals("杭州市上城区解放路12号", map.markers.get(1).title);
		assertEquals(30.2741, map.markers.get(1).position.latitude, 1e-9);
		assertEquals(120.1551, map.markers.get(1).position.longitude, 1e-9);
		assertEquals((map.markers.get(0).position.latitude + 30.2741) / 2, map.center.latitude, 1e-9);
		device.click(R.id.title_bar_back_btn);
		device.top(AddOrder.class);

		device.click(R.id.addorder_bt_ok);
		Dialog done = waitForState(device, null, "已接单");
		assertState(device, "已接单", R.id.addorder_bt_ok, R.id.btn_filter1);
		assertEquals("开始配送", ((Button) device.view(R.id.addorder_bt_ok)).getText().toString());

		device.click(R.id.btn_profit);
		input(device, "3", null, "加急");
		String added = device.app.getString(R.string.order_detail_add_moeny_sucess);
		device.waitFor(() -> added.equals(ShadowToast.getTextOfLatestToast()));
		assertState(device, "已接单", R.id.addorder_bt_ok, R.id.btn_filter1);

		device.click(R.id.addorder_bt_ok);
		done = waitForState(device, done, "配送中");
		assertState(device, "配送中", R.id.addorder_bt_update_5, R.id.btn_filter1);

		device.click(R.id.addorder_bt_update_5);
		input(device, "37", "37", "放门口");
		waitForState(device, done, "已完成");
		assertState(device, "已完成");

		JSONObject after = settled();
		assertEquals(before.getDouble("basewage") + 5, after.getDouble("basewage"), 1e-9);
		assertEquals(before.getDouble("percentagewage") + 3, after.getDouble("percentagewage"), 1e-9);

		LatLng gps = new LatLng(30.27, 120.15);
		LatLng bd = new CoordinateConverter().from(CoordinateConverter.CoordType.GPS).coord(gps).convert();
		LatLng back = order.convertBaiduToGPS(bd.latitude, bd.longitude);
		assertTrue(Math.abs(bd.longitude - gps.longitude) > 0.01);
		assertEquals(gps.latitude, back.latitude, 3e-4);
		assertEquals(gps.longitude, back.longitude, 3e-4);
	}

	@Test
	public void refusingAndFailingEndTheOrder() {
		Device device = Device.start();
		device.top(Login.class);
		device.login("13800000001", "123456");
		open(device, -1, "202612050002");
		device.click(R.id.btn_filter1);
		waitForState(device, null, "已拒绝");
		assertState(device, "已拒绝");
		device.click(R.id.title_bar_back_btn);
		ListView list = (ListView) device.top(OrderList.class).findViewById(R.id.order_listview);
		device.waitFor(() -> list.getAdapter().getCount() == 2);

		open(device, R.id.rb_re, "202612050004");
		device.click(R.id.btn_filter1);
		Dialog remark = ShadowDialog.getLatestDialog();
		assertEquals(View.GONE, remark.findViewById(R.id.ll_first).getVisibility());
		assertEquals(View.GONE, remark.findViewById(R.id.ll_second).getVisibility());
		input(device, null, null, "联系不上");
		waitForState(device, null, "配送失败");
		assertState(device, "配送失败");
		assertFalse(get("/mobileapp/getAcceptOrderList.aspx?mobilenumber=13800000001&password=123456").contains("202612050004"));
	}

	@Test
	public void anOrderTakenMeanwhileShowsTheServersWord() {
		Device device = Device.start();
		device.top(Login.class);
		device.login("13800000001", "123456");
		device.click(R.id.ll_add_order);
		ListView list = (ListView) device.top(GroubOrderList.class).findViewById(R.id.order_listview);
		device.waitFor(() -> list.getAdapter().getCount() > 1);
		shadowOf(list).performItemClick(0);
		device.top(AddOrder.class);
		get("/mobileapp/AcceptOrder.aspx?mobilenumber=13800000002&password=123456&ordernumber="
				+ text(device, R.id.addorder_orderid));
		device.click(R.id.addorder_bt_ok);
		device.waitFor(() -> "订单当前状态不能进行此操作".equals(ShadowToast.getTextOfLatestToast()));
		assertState(device, "待接单", R.id.addorder_bt_ok, R.id.btn_filter1);
	}

	/** From home or the order list: the tab (-1: as it is) and the row of that order. */
	private static AddOrder open(Device device, int tab, String id) {
		if (device.top() instanceof MainActivity) {
			device.click(R.id.rl_order);
		}
		if (tab != -1) {
			device.view(tab).performClick();
		}
		ListView list = (ListView) device.top(OrderList.class).findViewById(R.id.order_listview);
		final int[] row = { -1 };
		device.waitFor(() -> {
			for (int i = 0; i < list.getAdapter().getCount() - 1; i++) {
				TextView no = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.orderitem_orderid);
				if (no.getText().toString().endsWith(id)) {
					row[0] = i;
				}
			}
			return row[0] >= 0;
		});
		shadowOf(list).performItemClick(row[0]);
		return device.top(AddOrder.class);
	}

	/** Waits for the order state label and a fresh success dialog, and closes that dialog. */
	private static Dialog waitForState(Device device, Dialog previous, String label) {
		String ok = device.app.getString(R.string.order_detail_update_sucess);
		device.waitFor(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return label.equals(text(device, R.id.addorder_state)) && d != previous && d.isShowing()
					&& ok.equals(String.valueOf(shadowOf(d).getMessage()));
		});
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(previous, d);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		device.settle();
		return d;
	}

	/** The state label, and exactly these of the three action buttons shown. */
	private static void assertState(Device device, String label, Integer... shown) {
		assertEquals(label, text(device, R.id.addorder_state));
		for (int id : new int[] { R.id.addorder_bt_ok, R.id.addorder_bt_update_5, R.id.btn_filter1 }) {
			boolean want = Arrays.asList(shown).contains(id);
			assertEquals(label + " " + device.app.getResources().getResourceEntryName(id), want,
					device.view(id).getVisibility() == View.VISIBLE);
		}
	}

	private static void input(Device device, String amount, String second, String remark) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		String[] texts = { amount, second, remark };
		int[] ids = { R.id.et_first, R.id.et_second, R.id.et_first_1 };
		for (int i = 0; i < 3; i++) {
			if (texts[i] != null) {
				((EditText) dialog.findViewById(ids[i])).setText(texts[i]);
			}
		}
		dialog.findViewById(R.id.btn_ok).performClick();
		device.settle();
	}

	/** Taps the line and returns the data of the activity it starts. */
	private static String started(Device device, int id, String action) {
		device.view(id).performClick();
		Intent intent = shadowOf(device.app).getNextStartedActivity();
		assertEquals(action, intent.getAction());
		return intent.getDataString();
	}

	private static String text(Device device, int id) {
		return ((TextView) device.view(id)).getText().toString();
	}

	private static JSONObject settled() throws Exception {
		return new JSONObject(get("/DeliverSettle?did=101")).getJSONArray("data").getJSONObject(2);
	}

	private static String get(String path) {
		try {
			InputStream in = new URL(HJAppConfig.URL + path).openStream();
			String reply = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
			in.close();
			return reply;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
