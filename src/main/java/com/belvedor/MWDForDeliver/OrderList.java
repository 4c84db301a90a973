/*
 * Shows a list of delivery orders fetched from the server, filtered by a delivery-state radio
 * group and paged in steps of pageSize. GetData posts the stored credentials to one of three
 * endpoints, and action parses the JSON reply into one of two OrderListModel buffers. The
 * UIHandler then points userIndex at that buffer and refreshes the adapter. A first-page load
 * fills the buffer that is not on screen, so the visible list stays intact until the swap, while a
 * load-more appends to the shown buffer. The isReadData flag allows one list request at a time,
 * and broadcasts, the refresh button, the radio group and onResume all reload through GetData.
 */
package com.belvedor.MWDForDeliver;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belvedor.Model.OrderListModel;
import com.belvedor.Model.OrderModel;
import com.belvedor.common.HjActivity;
import com.belvedor.common.OtherManager;
import com.belvedor.net.HttpManager;
import com.belvedor.net.HttpRequestListener;
import com.belvedor.util.HJAppConfig;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the HttpRequestListener for its own requests, so every server reply arrives in
 * action.
 */
public class OrderList extends HjActivity implements HttpRequestListener {
	private static final String TAG = "OrderList";
	private UpdateReceiver updateReceiver;
	private HttpManager httpManager;

	ProgressDialog progressDialog = null;
	ListView orderListView = null;// 列表
	ListViewAdapter mSchedule = null;

	private UIHandler hander = new UIHandler();

	private Button btnBack;
	private Button refreshBtn = null;

	/**
	 * Set by GetData to the requested page, then overwritten in action by the reply's state field
	 * and the computed page count; an item click also sets it.
	 */
	private int pageindex = 1;// 当前页文
	/**
	 * Taken from the "state" extra, falling back to "-1" when that extra is absent.
	 */
	private String State = "-1";
	private String userID;
	private String todayString = "0";
	/**
	 * Which of the two orderListModel buffers (0 or 1) the adapter and click handlers read; it
	 * changes only when SET_ORDER_LIST is handled.
	 */
	public int userIndex = 0;
	private TextView titileTextView;
	private int pageSize = 8; // 列表分页数目
	private boolean isGroup;
	private int total; // 总页数
	private View footView;

	private android.view.LayoutInflater inflater;
	private boolean isFlush;
	private ProgressBar more_order_pb;
	private TextView more_order_tv;// 更多按钮
	/**
	 * 1 when a deliverID extra is given, which adds the did parameter to requests; 0 for the
	 * signed-in user's own orders.
	 */
	private int orderType = 0;
	/**
	 * Filter chosen by the radio group: -1 for all, 0 to 4 per button; GetData gives 1 and 2 their
	 * own endpoints, and action hands it to OrderModel.JSONToBean.
	 */
	protected int sendstate = 0;
	/**
	 * Position of the order last opened for editing, or -1; onResume reloads only when it is set.
	 */
	protected int editIndex = -1;
	private TextView tvNotice;

	/**
	 * Handles the three actions registered in onCreate: a new-order flush reloads the list, and
	 * the two network actions are forwarded to UIHandler.
	 */
	class UpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(HJAppConfig.NEW_ORDER_FLUSH)) {//新订单更新订单列表
				int size = 0;
				// After a status update the count is reduced by one before sizing the reload, and
				// the flag is cleared so onResume does not reload a second time.
				if (app.isUpdateOrderStatus) {
					app.isUpdateOrderStatus = false;
					editIndex = -1;
					size = orderListModel[nowIndex].list.size() - 1;
				} else {
					size = orderListModel[nowIndex].list.size();
				}
				// Rounds the item count up to whole pages, at least one: with pageSize 8, 17 items
				// give 2 pages plus a remainder, so 3 pages and GetData(1, 24); 0 items give 1
				// page.
				int Pindex = (size / pageSize);
				if (size % pageSize != 0) {
					Pindex++;
				}
				if (Pindex == 0)
					Pindex = 1;

				GetData(1, pageSize * Pindex);
			} else {

				// An action other than the two network ones would leave what at 0, which matches
				// no UIHandler case.
				Message msg = new Message();
				if (intent.getAction().equals(HJAppConfig.NO_CONNECT)) {
					msg.what = UIHandler.NO_NET_CONNECT;
				} else if (intent.getAction().equals(HJAppConfig.NET_ERROR)) {
					msg.what = UIHandler.NET_ERROR;
				}
				hander.sendMessage(msg);
			}
		}
	}

	private void initUI() {
		setContentView(R.layout.orderlist);

		tvNotice = (TextView) findViewById(R.id.tv_error);
		// Tapping the error notice opens Login with relogin set to "1".
		tvNotice.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent notificationIntent = new Intent(OrderList.this,
						Login.class);
				notificationIntent.putExtra("relogin", "1");
				startActivity(notificationIntent);
			}
		});

		RadioGroup rg = (RadioGroup) findViewById(R.id.rg_opt);
		rg.setVisibility(View.VISIBLE);

		rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Each button maps to a sendstate code, and the list is then reloaded from page
				// one.
				switch (checkedId) {
				case R.id.rb_unre:
					sendstate = 0;
					break;
				case R.id.rb_re:
					sendstate = 1;
					break;
				case R.id.rb_rere:
					sendstate = 2;
					break;
				case R.id.rb_fi:// 已完成
					sendstate = 3;
					break;
				case R.id.rb_fa:// 配货失败
					sendstate = 4;
					break;
				case R.id.rb_al:// 全部
					sendstate = -1;
					break;
				}
				isFlush = true;
				GetData(1, pageSize);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs when returning from AddOrder: only if a status update was flagged and an order was
		// opened here does it reload enough pages to cover one fewer item, e.g. 9 items give 8,
		// one page, GetData(1, 8).
		if (app.isUpdateOrderStatus) {
			app.isUpdateOrderStatus=false;
			if (editIndex > -1) {
				// 重新赋值
				editIndex = -1;
				int size = orderListModel[nowIndex].list.size() - 1;
				int Pindex = (size / pageSize);
				if (size % pageSize != 0) {
					Pindex++;
				}
				if (Pindex == 0)
					Pindex = 1;
				GetData(1, pageSize * Pindex);// 从新刷新订单状态
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// One receiver instance serves all three actions, so a single unregister removes it.
		unregisterReceiver(updateReceiver);
		app.orderListRun = false;
	}

	@Override
	public void onStart() {
		super.onStart();

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set here and cleared in onDestroy, so it is true while this activity exists.
		app.orderListRun = true;
		// 注册广播
		updateReceiver = new UpdateReceiver();
		// 广播过滤器注册自定义广播
		IntentFilter filter = new IntentFilter(HJAppConfig.NEW_ORDER_FLUSH);
		// The same receiver is registered once per action, each time with its own filter.
		this.registerReceiver(updateReceiver, filter);

		// 无网络连接广播
		filter = new IntentFilter(HJAppConfig.NO_CONNECT);
		this.registerReceiver(updateReceiver, filter);

		filter = new IntentFilter(HJAppConfig.NET_ERROR);
		this.registerReceiver(updateReceiver, filter);

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// With no signed-in user (id "0") Login is started and finish is called, but the setup
		// below still runs in this call.
		if (app.userInfo.userId.equals("0")) {
			Intent notificationIntent = new Intent(OrderList.this, Login.class);
			startActivity(notificationIntent);
			finish();
		}

		initUI();
		titileTextView = (TextView) findViewById(R.id.textView1);
		extras = getIntent().getExtras();
		// A deliverID extra switches to that deliverer's orders and puts their name in the title;
		// otherwise the signed-in user's id is used.
		if (extras != null) {
			State = extras.getString("state");
			String temp = extras.getString("deliverID");
			if (temp != null) {
				userID = temp;
				temp = extras.getString("deliverName");
				titileTextView.setText(temp
						+ getResources().getString(R.string.main_my_order));
				orderType = 1;
			} else {
				userID = app.userInfo.userId;
				orderType = 0;
			}
			if (State == null)
				State = "-1";
			isGroup = extras.getBoolean("isGroup");
			if (isGroup) {
				titileTextView.setText(getResources().getString(
						R.string.main_group_order));
				// Opening the group view marks one pending group message as read, never going
				// below zero.
				if (app.OtherMsgCount > 0) {
					app.OtherMsgCount--;
				}
			}
		}

		downloadRelativeLayout = (RelativeLayout) findViewById(R.id.orderlist_loadingdata_ll);
		// Two buffers, so a first-page reload can fill one while the other stays on screen; see
		// action.
		orderListModel = new OrderListModel[2];
		orderListModel[0] = new OrderListModel();
		orderListModel[1] = new OrderListModel();

		inflater = LayoutInflater.from(this);
		footView = inflater.inflate(R.layout.more_order_view, null);
		more_order_pb = (ProgressBar) footView
				.findViewById(R.id.more_order_ProgressBar);
		more_order_tv = (TextView) footView
				.findViewById(R.id.more_order_textview);

		orderListView = (ListView) findViewById(R.id.order_listview);
		// The footer is the load-more control; its progress bar and label are swapped while a page
		// loads.
		orderListView.addFooterView(footView);

		mSchedule = new ListViewAdapter();
		orderListView.setAdapter(mSchedule);
		btnBack = (Button) findViewById(R.id.title_bar_back_btn);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Starts MainActivity only when it is not already running, then closes this
				// screen.
				if (!app.mainRun) {
					app.mainRun = true;
					startActivity(new Intent(OrderList.this.getApplication(),
							MainActivity.class));
				}
				OrderList.this.finish();
			}
		});
		View.OnClickListener oclMoreBt = new View.OnClickListener() {
			public void onClick(View v) {
				// isMoreOrderViewClick stays false while a page loads and is set again in
				// SET_ORDER_LIST, so repeated taps do not stack requests.
				if (!isMoreOrderViewClick) {
					Log.v(TAG, "isMoreOrderViewClick is false");
					return;
				}

				// Asks for the next page only while the shown buffer's page is below its total.
				if (orderListModel[userIndex] != null
						&& orderListModel[userIndex].getPage() < orderListModel[userIndex]
								.getTotal()) {
					more_order_pb.setVisibility(View.VISIBLE);
					more_order_tv.setVisibility(View.GONE);
					isMoreOrderViewClick = false;

					int page = orderListModel[userIndex].getPage() + 1;
					{
						isMoreOrderViewClick = false;
						GetData(page, pageSize);
						Log.v(TAG, "读取下一页数据,页码:" + page);
					}
				}
			}
		};
		footView.setOnClickListener(oclMoreBt);
		refreshBtn = (Button) findViewById(R.id.orderlist_btn_refresh);
		Log.e(TAG, "在运行");
		refreshBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				downloadRelativeLayout.setVisibility(View.VISIBLE);
				// Reloads as many items as are listed now, or one page when the list is empty.
				int page = orderListModel[nowIndex].list.size();
				if (page == 0)
					page = pageSize;
				GetData(1, page);
			}
		});
		downloadRelativeLayout.setVisibility(View.VISIBLE);
		orderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int index,
					long arg3) {
				Log.v(TAG, "setOnItemClickListener position:" + index);
				if (orderListModel != null) {
					// Records the tapped row's page (position 10 with pageSize 8 gives page 2) and
					// hands its OrderModel to AddOrder through app.mOrderModel.
					pageindex = index / pageSize;
					pageindex++;
					editIndex = index;

					app.mOrderModel = orderListModel[userIndex].list
							.get(index);
					Intent intent = new Intent(OrderList.this, AddOrder.class);
					startActivity(intent);
				}
			}
		});
		GetData(1, pageSize);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key mirrors the back button when MainActivity is not running; otherwise default
		// handling applies.
		if (keyCode == KeyEvent.KEYCODE_BACK && !app.mainRun) {
			app.mainRun = true;
			startActivity(new Intent(getApplication(), MainActivity.class));
			this.finish();
			return true;
		} else
			return super.onKeyDown(keyCode, event);
	}

	/**
	 * Holds one row's views in the row's tag, so recycled rows skip findViewById.
	 */
	static class ViewHolderEdit {
		TextView shopnameTextView; // 店铺名称
		TextView addressTextView; // 送货地址
		TextView orderidTextView; // 订单号
		TextView ordertimeTextView;// 下单时间
		TextView orderstatusTextView;// 订单状态
		int dataidView; // 数据编号
		public LinearLayout llBack;// 背景
		public TextView tvShopNameName;
	}

	class ListViewAdapter extends BaseAdapter {
		LayoutInflater inflater = null;

		@Override
		public int getCount() {
			// Size of the buffer currently shown, chosen by userIndex.
			return orderListModel[userIndex].list.size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		public void toggle(int position) {
			notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			ViewHolderEdit holder;
			// Only new rows are inflated and given a holder; recycled rows reuse the holder from
			// their tag.
			if (view == null) {
				if (inflater == null)
					inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				view = inflater.inflate(R.layout.orderlistitem, null);
				holder = new ViewHolderEdit();
				holder.llBack = (LinearLayout) view
						.findViewById(R.id.linearLayout10);
				holder.shopnameTextView = (TextView) view
						.findViewById(R.id.orderitem_shopname);
				holder.addressTextView = (TextView) view
						.findViewById(R.id.orderitem_address);
				holder.ordertimeTextView = (TextView) view
						.findViewById(R.id.orderitem_ordertime);
				holder.orderidTextView = (TextView) view
						.findViewById(R.id.orderitem_orderid);
				holder.orderstatusTextView = (TextView) view
						.findViewById(R.id.orderitem_state);
				holder.tvShopNameName = (TextView) view
						.findViewById(R.id.textView10);
				view.setTag(holder);
			} else {
				holder = (ViewHolderEdit) view.getTag();
			}
			OrderModel orderModel = orderListModel[userIndex].list
					.get(position);
			holder.shopnameTextView.setText(orderModel.getShopName());

			holder.addressTextView.setText(orderModel.getAddress());
			holder.orderidTextView.setText(getResources().getString(
					R.string.order_detail_id)
					+ orderModel.getOrderid());
			// 根据状态做一些处理
			String temp = "";
			// Reset first, because a recycled row may still carry the red background of an earlier
			// order.
			holder.llBack.setBackgroundColor(Color.WHITE);
			// Order type 2 gets the goods-name caption and a type prefix, and its sendstate codes
			// 0 to 6 map straight onto state strings 0 to 6, with 0 shown on red.
			if (orderModel.getOrdertype() == 2)
			{
				holder.tvShopNameName.setText(getResources().getString(
						R.string.order_list_goods_name));
				temp += getResources().getString(R.string.order_type0) + "-";
				switch (orderModel.getSendstate()) {
				case 0:
					temp += getResources().getString(
							R.string.order_send_state0);
					holder.llBack.setBackgroundColor(Color.RED);
					break;
				case 1:
					temp += getResources().getString(
							R.string.order_send_state1);
					break;
				case 2:
					temp += getResources().getString(
							R.string.order_send_state2);
					break;
				case 3:
					temp += getResources().getString(
							R.string.order_send_state3);
					break;
				case 4:
					temp += getResources().getString(
							R.string.order_send_state4);
					break;
				case 5:
					temp += getResources().getString(
							R.string.order_send_state5);
					break;
				case 6:
					temp += getResources().getString(
							R.string.order_send_state6);
					break;

				}
			} else {
				// Other orders use shifted strings: code 0 shows state string 1 on red, 1 shows 2,
				// 2 shows 3, 9 to 11 show 8 to 10, and a code with no case, such as 3, leaves the
				// status empty.
				switch (orderModel.getSendstate()) {
				case 0:
					temp += getResources().getString(
							R.string.order_send_state1);
					holder.llBack.setBackgroundColor(Color.RED);
					break;
				case 1:
					temp += getResources().getString(
							R.string.order_send_state2);
					break;
				case 2:
					temp += getResources().getString(
							R.string.order_send_state3);

					break;
				case 4:
					temp += getResources().getString(
							R.string.order_send_state4);
					break;
				case 5:
					temp += getResources().getString(
							R.string.order_send_state5);
					break;
				case 6:
					temp += getResources().getString(
							R.string.order_send_state6);
					break;
				case 7:
					temp += getResources().getString(
							R.string.order_send_state7);
					break;
				case 9:
					temp += getResources().getString(
							R.string.order_send_state8);
					break;
				case 10:
					temp += getResources().getString(
							R.string.order_send_state9);
					break;
				case 11:
					temp += getResources().getString(
							R.string.order_send_state10);
					break;
				}
			}
			holder.orderstatusTextView.setText(temp);
			holder.ordertimeTextView.setText(orderModel.getAddtime());
			return view;
		}
	}

	/**
	 * Created with the activity, so messages from action and the receiver are handled on the
	 * looper of the thread that built it.
	 */
	private class UIHandler extends Handler {
		public static final int NET_ERROR = -1;
		static final int SET_ORDER_LIST = 1;
		public static final int UPDATE_ORDER_FAILD = 500;
		public static final int UPDATE_ORDER_SCUESS = 4;

		public static final int NO_NET_CONNECT = -5;
		public final static int KICK_DOWN = -4;// 被踢下

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case NET_ERROR:
				Toast.makeText(
						OrderList.this,
						getResources().getString(
								R.string.public_net_or_data_error),
						5).show();
				break;
			case NO_NET_CONNECT:
				tvNotice.setVisibility(View.VISIBLE);
				tvNotice.setText(getResources().getString(
						R.string.login_no_net_notice));
				break;
			case KICK_DOWN:
				tvNotice.setVisibility(View.VISIBLE);
				tvNotice.setText(getResources().getString(
						R.string.login_kick_down));
				break;
			case UPDATE_ORDER_SCUESS:
				break;
			case SET_ORDER_LIST:
				// Hides the loading panel and switches the adapter to the buffer action just
				// filled; a successful reply sets total to 1 and page to at least 1, so the footer
				// is then hidden.
				downloadRelativeLayout.setVisibility(View.GONE);
				Log.v(TAG, "ShopList.this.progressDialog.cancel()");
				if (orderListModel != null) {
					userIndex = nowIndex;
					mSchedule.notifyDataSetChanged();
					more_order_pb.setVisibility(View.GONE);
					more_order_tv.setVisibility(View.VISIBLE);
					int page = orderListModel[userIndex].getPage();
					int total = orderListModel[userIndex].getTotal();
					if (page >= total) {
						footView.setVisibility(View.GONE);
						Log.v(TAG, "shopListView.removeFooterView");
					} else {
						footView.setVisibility(View.VISIBLE);
					}

					// Allows the footer tap again for the next page.
					isMoreOrderViewClick = true;

					Log.v(TAG, "case SET_SHOP_LIST end");
				} else {
					OtherManager.Toast(
							OrderList.this,
							getResources().getString(
									R.string.public_net_or_data_failed));
				}
				break;
			}
		}
	}

	/**
	 * Buffer that action fills; it equals userIndex except during a first-page load, when it is
	 * the other buffer.
	 */
	private int nowIndex;// 要读取的订单列表下标
	private RelativeLayout downloadRelativeLayout;
	private OrderListModel[] orderListModel; // 订单列表数据
	private boolean isMoreOrderViewClick = true;
	/**
	 * True from GetData until action gets a list reply (extra 0), so calls in between are ignored.
	 */
	private boolean isReadData;

	/**
	 * Sends one list request: i is stored as pageindex, page 1 shows the loading panel, and the
	 * request carries the stored password and mobile number, plus did when showing another
	 * deliverer's orders.
	 */
	public void GetData(int i, int pageSizeP) {
		if (!isReadData) {
			isReadData = true;
			pageindex = i;
			if (i == 1) {
				downloadRelativeLayout.setVisibility(View.VISIBLE);
			}
			Log.v(TAG, "连接网络获取数据开始");

			HashMap<String, String> params = new HashMap<String, String>();
			params.put("password", app.userInfo.sPassword);
			params.put("mobilenumber", app.userInfo.sUserName);
			if (orderType == 1)
				params.put("did", userID);

			// sendstate 1 and 2 have their own endpoints; all other filters, including -1, use the
			// general order list.
			switch (sendstate) {
			case 1:
				this.httpManager = new HttpManager(this, this,
						"/mobileapp/getAcceptOrderList.aspx?", params,
						2, 0);
				break;
			case 2:
				this.httpManager = new HttpManager(this, this,
						"/mobileapp/getFinishOrderList.aspx?", params,
						2, 0);
				break;
			default:
				this.httpManager = new HttpManager(this, this,
						"/mobileapp/getOrderList.aspx?", params,
						2, 0);
				break;
			}
			this.httpManager.postRequest();
		}
	}

	@Override
	public void action(int requestCode, Object object, int extra) {
		Message msg = new Message();
		if (requestCode == HttpManager.SUCCESS) {
			String obj = (String) object;
			try {
				JSONArray jarray = null;
				JSONObject jObject = new JSONObject(obj);
				// extra 0 marks a list reply; other replies only report success or failure through
				// their state field.
				if (extra == 0) {
					jarray = new JSONArray();
					Log.v(TAG, "new JSONObject");
					nowIndex = userIndex;
					if (pageindex == 1) {
						// A first-page load flips to the other buffer, 0 to 1 or 1 to 0, and
						// clears it, so the shown list is untouched until SET_ORDER_LIST swaps
						// userIndex.
						nowIndex = (nowIndex - 1) * -1;
						orderListModel[nowIndex].list.clear();
					}
					// The reply's state field is stored in pageindex; only state 1 adds orders,
					// and any other value adds none.
					pageindex = jObject.getInt("state");
					if (pageindex == 1) {
						pageindex = 1;
						total = 1;
						jarray = jObject.getJSONArray("tb_Order");
						orderListModel[nowIndex].setTotal(total);
						for (int i = 0; i < jarray.length(); i++) {
							JSONObject jsonObject = jarray.getJSONObject(i);
							OrderModel temp = new OrderModel();
							temp.JSONToBean(jsonObject, sendstate);
							orderListModel[nowIndex].list.add(temp);
						}

						// Page count is recomputed from the buffer size, rounded up and at least
						// 1: 20 orders with pageSize 8 give page 3.
						pageindex = orderListModel[nowIndex].list.size()
								/ pageSize;
						if (orderListModel[nowIndex].list.size() % pageSize != 0) {
							pageindex++;
						}
						if (pageindex == 0)
							pageindex = 1;
						orderListModel[nowIndex].setPage(pageindex);
						if (OtherManager.DEBUG)
							Log.v(TAG, "hander.sendMessage:SET_ORDER_LIST_ONLY");
					}
					msg.what = UIHandler.SET_ORDER_LIST;
				} else if (jObject.getInt("state") == 1) {
					msg.what = UIHandler.UPDATE_ORDER_SCUESS;
				} else {
					msg.what = UIHandler.UPDATE_ORDER_FAILD;
				}
			} catch (JSONException e) {
				e.printStackTrace();

				msg.what = UIHandler.NET_ERROR;
			}
		} else {
			msg.what = UIHandler.NET_ERROR;
		}

		// Only a list reply releases the GetData guard.
		if (extra == 0) {
			isReadData = false;
		}
		hander.sendMessage(msg);
	}
}
