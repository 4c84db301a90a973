/*
 * Exercises the rider's own order list with its state tabs, a leader's view of another rider's
 * list, and the group and city order lists with paging and taking an order. Server state is
 * changed mid-test through http, as another account accepting or refusing an order, and the list
 * is reloaded to show the change. rows reads the adapter's rendered rows, leaving out the footer,
 * and reduces each order id to its digits, so waitForRows and waitForCount compare plain ids and
 * state labels.
 */
package com.belvedor.MWDForDeliver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belvedor.util.HJAppConfig;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OrdersTest {

	@Test
	public void myOrdersShowEachStateAndReloadAfterAChange() {
		Device device = Device.start();
		device.top(Login.class);
		device.login("13800000001", "123456");
		device.click(R.id.rl_order);
		device.top(OrderList.class);
		waitForRows(device, "202612050001 待接单", "202612050002 待接单");

		// rb_re, rb_rere and rb_unre switch the states listed; returning to rb_unre must give the
		// same two waiting orders.
		tab(device, R.id.rb_re);
		waitForRows(device, "202612050003 已接单", "202612050004 配送中");
		tab(device, R.id.rb_rere);
		waitForRows(device, "202612010005 已完成", "202612020006 已完成", "202612030007 已完成",
				"202612040008 已完成", "202612050009 已完成");
		tab(device, R.id.rb_unre);
		waitForRows(device, "202612050001 待接单", "202612050002 待接单");

		// Refusing 202612050002 through the server, then refreshing, must leave only 202612050001.
		http("/mobileapp/RefuseOrder.aspx?mobilenumber=13800000001&password=123456&ordernumber=202612050002", null);
		device.click(R.id.orderlist_btn_refresh);
		waitForRows(device, "202612050001 待接单");

		shadowOf((ListView) device.view(R.id.order_listview)).performItemClick(0);
		device.top(AddOrder.class);
		assertEquals("202612050001", text(device.view(R.id.addorder_orderid)));
		// Taking the order gives the detail the state label the rb_re tab shows; back on the list
		// the order is gone and waitForRows with no ids expects an empty list.
		device.click(R.id.addorder_bt_ok);
		device.waitFor(() -> "已接单".equals(text(device.view(R.id.addorder_state))));
		device.click(R.id.title_bar_back_btn);
		device.top(OrderList.class);
		waitForRows(device);
	}

	@Test
	public void aLeaderSeesTheRidersOrders() {
		Device device = Device.start();
		device.top(Login.class);
		MainActivity main = device.login("13800000001", "123456");
		// deliverID and deliverName make OrderList show that rider's list, titled with the name
		// before main_my_order.
		main.startActivity(new Intent(main, OrderList.class).putExtra("deliverID", "102").putExtra("deliverName", "李四"));
		device.top(OrderList.class);
		assertEquals("李四" + main.getString(R.string.main_my_order), text(device.view(R.id.textView1)));
		waitForRows(device, "202612050010 待接单");
		// The order is accepted under a second account; the accepted tab then lists it and the
		// finished tab is empty.
		http("/mobileapp/AcceptOrder.aspx?mobilenumber=13800000002&password=123456&ordernumber=202612050010", null);
		tab(device, R.id.rb_re);
		waitForRows(device, "202612050010 已接单");
		tab(device, R.id.rb_rere);
		waitForRows(device);
	}

	@Test
	public void groupOrdersComeNearestFirstByPagesAndOpenToTake() {
		// Seven group-1 orders are posted, 202612060000 to 202612060006, all at latitude 30.1 with
		// longitude 120.00 to 120.06.
		for (int i = 0; i < 7; i++) {
			http("/stub/order", "{\"sOrderNumber\":\"20261206000" + i + "\",\"gid\":\"1\",\"cityid\":\"0571\","
					+ "\"nWD\":\"30.1\",\"nJD\":\"120.0" + i + "\"}");
		}
		ShadowLocationManager gps = shadowOf((LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE));
		// The GPS fix is set before Device.start so it is known when the list first loads.
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(30.30);
		here.setLongitude(120.19);
		gps.setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

		Device device = Device.start();
		device.top(Login.class);
		device.login("13800000001", "123456");
		device.click(R.id.ll_add_order);
		device.top(GroubOrderList.class);
		List<String> ids = waitForCount(device, 8);
		assertEquals(Arrays.asList("202612050011", "202612050013", "202612050012"), ids.subList(0, 3));
		ListView view = (ListView) device.view(R.id.order_listview);
		// With 8 rows the footer sits at adapter position 8; clicking it adds two rows and then
		// hides it.
		View footer = view.getAdapter().getView(8, null, view);
		assertEquals(View.VISIBLE, footer.getVisibility());
		footer.performClick();
		waitForCount(device, 10);
		device.waitFor(() -> footer.getVisibility() == View.GONE);

		// After another account accepts 202612050011 and the list is refreshed, 9 rows remain,
		// headed by 202612050013.
		http("/mobileapp/AcceptOrder.aspx?mobilenumber=13800000002&password=123456&ordernumber=202612050011", null);
		device.click(R.id.orderlist_btn_refresh);
		assertEquals("202612050013", waitForCount(device, 9).get(0));

		shadowOf(view).performItemClick(0);
		AddOrder order = device.top(AddOrder.class);
		// A group order opens AddOrder with orderMode 2 and becomes the app's mOrderModel.
		assertEquals(2, order.getIntent().getIntExtra("orderMode", 0));
		assertEquals("202612050013", device.app.mOrderModel.getOrderid());
		assertEquals("202612050013", text(device.view(R.id.addorder_orderid)));
	}

	@Test
	public void aRiderOfNoGroupSeesTheCitysOrdersAndGrabsOne() {
		Device device = Device.start();
		device.top(Login.class);
		device.login("13800000004", "123456");
		device.click(R.id.ll_add_order);
		device.top(GroubOrderList.class);
		assertEquals(Arrays.asList("202612050015", "202612050016"), waitForCount(device, 2));
		shadowOf((ListView) device.view(R.id.order_listview)).performItemClick(1);
		AddOrder order = device.top(AddOrder.class);
		// A rider of no group sees the city's two orders; the one taken opens with orderMode 3 and
		// is grabbed, which gives its own success toast.
		assertEquals(3, order.getIntent().getIntExtra("orderMode", 0));
		assertEquals("202612050016", device.app.mOrderModel.getOrderid());
		device.click(R.id.addorder_bt_ok);
		String grabbed = order.getString(R.string.order_detail_grab_order_sucess);
		device.waitFor(() -> grabbed.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("已接单", text(device.view(R.id.addorder_state)));
	}

	private static void tab(Device device, int id) {
		device.view(id).performClick();
		device.settle();
	}

	/** The list's rows (the footer left out), each as "order id" or "order id + state label". */
	private static List<String> rows(Device device, boolean withState) {
		List<String> rows = new ArrayList<String>();
		ListView list = (ListView) device.view(R.id.order_listview);
		// Stops one short of the count to leave out the footer; each row view is built fresh with
		// a null convertView.
		for (int i = 0; i < list.getAdapter().getCount() - 1; i++) {
			View row = list.getAdapter().getView(i, null, list);
			// replaceAll keeps only digits, so any label around the id is dropped.
			String id = text(row.findViewById(R.id.orderitem_orderid)).replaceAll("\\D", "");
			rows.add(withState ? id + " " + text(row.findViewById(R.id.orderitem_state)) : id);
		}
		return rows;
	}

	private static void waitForRows(Device device, String... expected) {
		try {
			device.waitFor(() -> rows(device, true).equals(Arrays.asList(expected)));
		} catch (AssertionError e) {
			throw new AssertionError("rows " + rows(device, true));
		}
	}

	private static List<String> waitForCount(Device device, int count) {
		device.waitFor(() -> rows(device, false).size() == count);
		return rows(device, false);
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	private static String http(String path, String body) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(HJAppConfig.URL + path).openConnection();
			if (body != null) {
				c.setDoOutput(true);
				OutputStream out = c.getOutputStream();
				out.write(body.getBytes("UTF-8"));
				out.close();
			}
			InputStream in = c.getInputStream();
			// The \A delimiter makes next return the whole reply as one token; an empty reply
			// throws and becomes an AssertionError.
			String reply = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
			in.close();
			return reply;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
