/*
 * An Android screen that lists delivery orders page by page from an HTTP endpoint, either for one
 * deliverer or for a group. GetData builds the request and allows only one list request at a time,
 * and action parses the reply on the listener callback. action then posts a message to UIHandler,
 * which swaps in the new data and updates the "more" footer. Two OrderListModel buffers are kept:
 * a page-1 reload fills the buffer that is not on screen, while later pages are appended to the
 * displayed one. Broadcasts and onResume trigger reloads sized to cover every row already loaded.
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

public class GroubOrderList extends HjActivity implements HttpRequestListener {
	private static final String TAG="OrderList";
	private UpdateReceiver updateReceiver;

	ProgressDialog progressDialog = null;
	ListView orderListView = null;
	ListViewAdapter mSchedule = null;
	private UIHandler hander = new UIHandler();
	private TextView tvNotice;
	private Button refreshBtn = null;
	private RelativeLayout downloadRelativeLayout;
	private String userID;
	/**
	 * Page number last sent or derived; action overwrites it from the reply and then recomputes it
	 * from the buffer size.
	 */
	private int pageindex = 1;
	/**
	 * Order state filter sent as "state"; "-1" is the default when no extra is given.
	 */
	private String State = "-1";
	private String todayString = "0";
	/**
	 * Index (0 or 1) of the buffer the adapter shows; only UIHandler changes it, after a list
	 * reply.
	 */
	public int userIndex = 0;
	/**
	 * Index of the buffer the latest list reply was written into.
	 */
	private int nowIndex;
	private boolean isFlush;
	private int total;
	/**
	 * Rows per page; refresh and reload sizes are multiples of it or derived from it.
	 */
	private int pageSize = 8;
	private int orderType = 0;
	/**
	 * Sent as "sendstate" unless it equals "-1".
	 */
	protected String sendstate = "0";
	/**
	 * Position of the order last opened from the list, or -1 when none is pending a reload.
	 */
	protected int editIndex = -1;
	

	private Button btnBack;

	private HttpManager httpManager;

	private void initUI() {
		setContentView(R.layout.orderlist);
		tvNotice = (TextView)findViewById(R.id.tv_error);
		// The notice text (kicked out or no network) doubles as a button that opens Login with
		// relogin set to "1".
		tvNotice.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Intent notificationIntent = new Intent(GroubOrderList.this, Login.class);
				notificationIntent.putExtra("relogin", "1");
				startActivity(notificationIntent);
			}
		});
	}
	
	protected void onResume() {
		super.onResume();
		// 订单状态有更新时重新加载列表
        if(app.isUpdateOrderStatus){
            app.isUpdateOrderStatus = false;
            if(editIndex > -1){
                editIndex = -1;
                // One row fewer than loaded is requested, rounded up to whole pages; e.g. 17 rows
                // gives count 16 and page 2, so GetData(1, 16), while 1 row gives 0 and falls back
                // to page 1.
                int count = orderListModel[nowIndex].list.size()-1;
                int page = count / pageSize;
                if (count % pageSize != 0)
                    page++;
                if (page == 0)
                    page = 1;
                GetData(1, pageSize*page);
            }
        }
        // The same counter is decremented on group entry and item click, each with its own lower
        // bound.
        if(app.OtherMsgCount>1){
        	app.OtherMsgCount--;
        }
	}

	protected void onDestroy() {
		super.onDestroy();
		// The receiver was registered three times, once per filter; this single call removes all
		// of them.
		unregisterReceiver(updateReceiver);
		app.orderListRun=false;
	}

	public void onStart() {
		super.onStart();

	}
	private boolean isGroup;
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		app.orderListRun = true;
		
		updateReceiver = new UpdateReceiver();// 创建BroadcastReceiver实例
		// One receiver handles new-order refreshes, loss of connection and network errors;
		// onReceive branches on the action.
		IntentFilter filter = new IntentFilter(HJAppConfig.NEW_ORDER_FLUSH);// 创建IntentFilter实例
		registerReceiver(updateReceiver, filter);// 注册自定义BroadcastReceiver

		IntentFilter noConnectFilter = new IntentFilter(HJAppConfig.NO_CONNECT);// 创建IntentFilter实例
		registerReceiver(updateReceiver, noConnectFilter);// 注册自定义BroadcastReceiver
		IntentFilter netErrorFilter = new IntentFilter(HJAppConfig.NET_ERROR);// 创建IntentFilter实例
		registerReceiver(updateReceiver, netErrorFilter);// 注册自定义BroadcastReceiver

		getIntent().getExtras();
		// 判断app中用户信息是否为空
		if (app.userInfo.userId.equals("0")) {
			Intent iLogin = new Intent(GroubOrderList.this, Login.class);
			startActivity(iLogin);
			finish();
		}
		// 初始化UI
		initUI();
		
		titileTextView= (TextView) findViewById(R.id.textView1);
		Bundle bundle = getIntent().getExtras();
		// Without extras, State stays "-1", isGroup stays false and userID is not set.
		if (bundle != null) {

			State = bundle.getString("state");
			String deliverID = bundle.getString("deliverID");
			// A deliverID extra shows that deliverer's orders under their name; otherwise the
			// logged-in user's id is used.
			if (deliverID != null) {
				userID = deliverID;
				String deliverName= bundle.getString("deliverName");
				titileTextView.setText(deliverName
						+ getResources().getString(
								R.string.main_my_order));
				orderType = 1;
			} else {
				userID = app.userInfo.userId;
				orderType = 0;
			}
			if (State == null)
				State = "-1";
			// Group mode requests by gid instead of did and retitles the screen.
			isGroup = bundle.getBoolean("isGroup");
			if(isGroup){
				titileTextView.setText(
						getResources().getString(
								R.string.main_group_order));
				if(app.OtherMsgCount>0){
					app.OtherMsgCount--;
				}
			}
		}

		downloadRelativeLayout = (RelativeLayout) findViewById(R.id.orderlist_loadingdata_ll);
		
		// 两个列表交替使用，加载第一页时写入另一个
		orderListModel = new OrderListModel[2];
		// Both buffers must exist before the adapter is set, because getCount reads
		// orderListModel[userIndex] at once.
		orderListModel[0] = new OrderListModel();
		orderListModel[1] = new OrderListModel();
		
		inflater = LayoutInflater.from(this);
		footView = inflater.inflate(R.layout.more_order_view, null);
		more_order_pb = (ProgressBar) footView
				.findViewById(R.id.more_order_ProgressBar);
		more_order_tv = (TextView) footView
				.findViewById(R.id.more_order_textview);

		orderListView = (ListView) findViewById(R.id.order_listview);

		// The footer loads the next page when clicked; UIHandler hides it once every page is
		// loaded.
		orderListView.addFooterView(footView);
		
		
		mSchedule = new ListViewAdapter();
		orderListView.setAdapter(mSchedule);

		btnBack = (Button) findViewById(R.id.title_bar_back_btn);
		
		btnBack.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				if (!app.mainRun) {// mainRun表示main是否在执行,没有执行则启动main
					app.mainRun = true;
					startActivity(new Intent(getApplication(),
							MainActivity.class));
				}
				// Finishes in both cases; MainActivity is started first only when the app flag
				// says it is not running.
				finish();
			}
		});

		
		
		
		View.OnClickListener oclMoreBt = new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// The flag is false while a next-page request is pending and is set true again by
				// UIHandler after a list reply, which stops double clicks from sending duplicate
				// requests.
				if (!isMoreOrderViewClick) {
					Log.v(TAG, "isMoreOrderViewClick is false");
				} else if (orderListModel[userIndex] != null && orderListModel[userIndex]
						.getPage() < orderListModel[userIndex].getTotal()) {
					
					more_order_pb.setVisibility(View.VISIBLE);
					more_order_tv.setVisibility(View.GONE);
					isMoreOrderViewClick = false;
					int pageindex = orderListModel[userIndex]
							.getPage() + 1;
					isMoreOrderViewClick = false;
					
					// A page index above 1 makes action append to the displayed buffer instead of
					// swapping buffers.
					GetData(pageindex, pageSize);
					Log.v(TAG, "读取下一页数据,页码:" + pageindex);
				}
			}

		};
		footView.setOnClickListener(oclMoreBt);

		refreshBtn = (Button) findViewById(R.id.orderlist_btn_refresh);
		Log.e(TAG, "在运行");
		refreshBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				downloadRelativeLayout.setVisibility(View.VISIBLE);
				// Requests page 1 with a size equal to the rows already loaded, so the refreshed
				// list keeps its length; e.g. 20 rows gives GetData(1, 20), and an empty list asks
				// for one normal page.
				int size = orderListModel[nowIndex].list.size();
				if (size == 0)
					size = pageSize;
				GetData(1, size);
			}
		});

		downloadRelativeLayout.setVisibility(View.VISIBLE);
		

		orderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				Log.v(TAG,  "setOnItemClickListener position:" + position);
				if (orderListModel != null) {
					// Page holding the clicked row; e.g. position 9 with pageSize 8 gives 9/8 + 1
					// = 2.
					pageindex = position / pageSize;
					pageindex++;
					// Recorded so onResume knows to reload after the order screen reports a status
					// change.
					editIndex = position;
					OrderModel orderModel = null;

					if (orderListModel[userIndex].list.size() > 0 && orderListModel[userIndex].list != null) {
						orderModel = orderListModel[userIndex].list.get(position);
					}
					app.mOrderModel = orderModel;
					Intent myIntent = new Intent(GroubOrderList.this, AddOrder.class);
					
					if (app.OtherMsgCount > 1)
						app.OtherMsgCount--;
					


					// A numeric gid other than 0 opens AddOrder in mode 2, otherwise mode 3; the
					// same test picks the endpoint in GetData.
					if(app.userInfo.gid != null && app.userInfo.gid.length() > 0 && Integer.parseInt(app.userInfo.gid)!=0){
						myIntent.putExtra("orderMode", 2);
					}else{
						myIntent.putExtra("orderMode", 3);
					}
				
					myIntent.putExtra("orderType", orderModel.getOrdertype());
					myIntent.putExtra("isGroup", isGroup);
					startActivity(myIntent);
				}
			}
		});

		GetData(1, pageSize);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back only launches MainActivity when it is not running; otherwise normal back handling
		// applies.
		if (keyCode == KeyEvent.KEYCODE_BACK && !app.mainRun) {// mainRun表示main是否在执行,没有执行则启动main
			app.mainRun = true;
			startActivity(new Intent(getApplication(), MainActivity.class));
			finish();
			return true;

		} else
			return super.onKeyDown(keyCode, event);
	}

	private View footView;
	private TextView more_order_tv;
	private ProgressBar more_order_pb;

	private LayoutInflater inflater;

	private boolean isReadData;

	/**
	 * @param index 页码
	 * @param pageItemsize 每页条数
	 * */
	public void GetData(int index,int pageItemsize){
		
		// isReadData acts as the in-flight guard. Calls made while a list request is pending are
		// dropped, not queued. action clears the flag for tag 0 replies.
		if(!isReadData){
			isReadData=true;
			pageindex = index;
			if(pageindex == 1)
				downloadRelativeLayout.setVisibility(View.VISIBLE);
			Log.v(TAG, "连接网络获取数据开始");
			HashMap<String,String> data=new HashMap<String, String>();
			
			if(isGroup){
				// Group mode with an empty gid clears the guard and the loading view and shows a
				// toast instead of sending a request.
				if(app.userInfo.gid.length()==0){
					downloadRelativeLayout.setVisibility(View.GONE);
					Toast.makeText(GroubOrderList.this, "您没有群组信息，无法抢单", 15).show();
					isReadData=false;
					return ;
				}
				data.put("gid", app.userInfo.gid);
			}else{
				data.put("did", userID);
			}
			
			// Coordinates fall back to "0.0" when no location is known.
			if(app.useLocation != null){
				data.put("lng",String.valueOf(app.useLocation.getLon()));
				data.put("lat",String.valueOf(app.useLocation.getLat()));
			}else{
				data.put("lng","0.0");
				data.put("lat","0.0");
			}
			if(sendstate.compareTo("-1") != 0){
				data.put("sendstate", sendstate);
			}
			data.put("cityid", app.userInfo.cityid);
			data.put("pageindex",String.valueOf(pageindex));
			data.put("state", State);
			data.put("pagesize",String.valueOf(pageItemsize));
			// HttpManager is created with tag 0, so its reply is parsed as an order list in
			// action.
			if(app.userInfo.gid != null && app.userInfo.gid.length() > 0 && Integer.parseInt(app.userInfo.gid)!=0){
				httpManager=new HttpManager(GroubOrderList.this,this,"APP/Android/Deliver/GetOrderListByUserId.aspx?", data, 2, 0);
			}else{
			httpManager=new HttpManager(GroubOrderList.this,this,"APP/Android/Deliver/GetDeliverConfineToOrderList.aspx?", data, 2, 0);
			}
			httpManager.postRequest();
		}
	}

	/**
	 * Builds one UIHandler message from the HTTP result. Both a non-success type and a
	 * JSONException become NET_ERROR, so UIHandler does the UI work in every case.
	 */
	public void action(int type, Object dataObject, int tag) {
		Message msg = new Message();
		if (type == HttpManager.SUCCESS) {
			String jsonTextString = (String) dataObject;
			try {
				JSONObject json = new JSONObject(jsonTextString);
				// Tag 0 is the list request; any other tag is read as an update result via its
				// "state" field.
				if (tag == 0) {
					JSONArray jsonArray = new JSONArray();
					Log.v(TAG, "new JSONObject");
					pageindex = Integer.parseInt(json.getString("page"));
					total = Integer.parseInt(json.getString("total"));
					nowIndex = userIndex;
					if (pageindex == 1) {
						// On page 1 the target flips to the other buffer (1 - index: 0 becomes 1,
						// 1 becomes 0) and is cleared. The adapter keeps showing the old rows
						// until UIHandler switches userIndex.
						nowIndex = -(nowIndex-1);
						orderListModel[nowIndex].list.clear();
					}
					jsonArray = json.getJSONArray("orderlist");
					orderListModel[nowIndex].setTotal(total);
					for (int index = 0; index < jsonArray.length(); index++) {
						JSONObject o = jsonArray.getJSONObject(index);
						OrderModel model = new OrderModel();
						model.JSONToBean(o,0);
						orderListModel[nowIndex].list.add(model);
					}
					
					// The page is derived from row count, rounded up; e.g. 17 rows gives 17/8 = 2
					// plus 1 for the remainder, so 3. An empty list is treated as page 1.
					pageindex=orderListModel[nowIndex].list.size() / pageSize;
					if(orderListModel[nowIndex].list.size() % pageSize !=0){
						pageindex++;
					}
					if(pageindex==0) pageindex=1;
					orderListModel[nowIndex].setPage(pageindex);
					msg.what = UIHandler.SET_ORDER_LIST;
					if (OtherManager.DEBUG) {
						Log.v(TAG, "hander.sendMessage:SET_ORDER_LIST_ONLY");
					}
				} else {
					// A state of 1 is success; both results are posted but UIHandler takes no
					// action on either.
					if(json.getInt("state") == 1)
					{
						msg.what = UIHandler.UPDATE_ORDER_SCUESS;
					}else{
						msg.what = UIHandler.UPDATE_ORDER_FAILD;
					}
				}
			} catch (JSONException exception) {
				exception.printStackTrace();
				msg.what = UIHandler.NET_ERROR;
			} 
		} else {
			msg.what = UIHandler.NET_ERROR;
		}
		// The guard is cleared only for list replies, on success or failure, so the next GetData
		// can run.
		if(tag ==0)
			isReadData=false;
		hander.sendMessage(msg);

	}

	/**
	 * Adapter over whichever buffer userIndex points to.
	 */
	class ListViewAdapter extends BaseAdapter {

		LayoutInflater inflater = null;

		public ListViewAdapter() {
			super();
		}

		public int getCount() {
			return orderListModel[userIndex].list.size();
		}

		public Object getItem(int position) {

			return null;
		}

		public void toggle(int position)
		{
			notifyDataSetChanged();

		}

		public long getItemId(int position) {

			return 0;
		}

		/**
		 * Rows are recycled through the ViewHolder stored in the view tag, so every field is set
		 * again on each call.
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {

			ViewHolderEdit holder;

			if (convertView == null) {
				if (inflater == null) {
					inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				}
				convertView = inflater.inflate(R.layout.orderlistitem, null);
				holder = new ViewHolderEdit();
				holder.llBack = (LinearLayout)convertView.findViewById(R.id.linearLayout10);
				holder.shopnameTextView = (TextView) convertView
						.findViewById(R.id.orderitem_shopname);
				holder.addressTextView = (TextView) convertView
						.findViewById(R.id.orderitem_address);
				holder.ordertimeTextView = (TextView) convertView
						.findViewById(R.id.orderitem_ordertime);
				holder.orderidTextView = (TextView) convertView
						.findViewById(R.id.orderitem_orderid);
				
				holder.orderstatusTextView = (TextView) convertView
						.findViewById(R.id.orderitem_state);
				holder.tvShopNameName = (TextView) convertView
						.findViewById(R.id.textView10);

				convertView.setTag(holder);

			} else {
				holder = (ViewHolderEdit) convertView.getTag();
			}
			OrderModel orderModel = orderListModel[userIndex].list
					.get(position);
			holder.shopnameTextView.setText(orderModel.getShopName());
			holder.addressTextView.setText(orderModel.getAddress());
			holder.orderidTextView.setText(getResources().getString(R.string.order_detail_id) + orderModel.getOrderid());
			// The background is reset to white because a recycled row may still carry the red of
			// an earlier item.
			holder.llBack.setBackgroundColor(Color.WHITE);
			String orderstatus="";
			// Order type 2 maps sendstate 0 to 6 directly onto status strings 0 to 6. A sendstate
			// outside the cases leaves only the type prefix and "-".
			if(orderModel.getOrdertype() == 2){
				holder.tvShopNameName.setText(getResources().getString(R.string.order_list_goods_name));
				orderstatus = getResources().getString(R.string.order_type0)+
			    "-";
				switch(orderModel.getSendstate())
				{
				case 0:
					orderstatus += getResources().getString(R.string.order_send_state0);
					holder.llBack.setBackgroundColor(Color.RED);//如果没有同意抢单用红色背景
					break;
				case 1:
					orderstatus += getResources().getString(R.string.order_send_state1);
					break;
				case 2:
					orderstatus += getResources().getString(R.string.order_send_state2);
					break;
				case 3:
					orderstatus += getResources().getString(R.string.order_send_state3);
					break;
				case 4:
					orderstatus += getResources().getString(R.string.order_send_state4);
					break;
				case 5:
					orderstatus += getResources().getString(R.string.order_send_state5);
					break;
				case 6:
					orderstatus += getResources().getString(R.string.order_send_state6);
					break;
				}
			}else{
				// Other order types use a shifted mapping: 0→state1, 1→state2, 2→state4, 3→state3,
				// 4→state6. Sendstate 0 is shown in red in both mappings.
				orderstatus = getResources().getString(R.string.order_type1)+"-";
				switch(orderModel.getSendstate())
				{
				case 0:
					orderstatus += getResources().getString(R.string.order_send_state1);
					holder.llBack.setBackgroundColor(Color.RED);//如果没有同意抢单用红色背景
					break;
				case 1:
					orderstatus += getResources().getString(R.string.order_send_state2);
					break;
				case 2:
					orderstatus += getResources().getString(R.string.order_send_state4);
					break;
				case 3:
					orderstatus += getResources().getString(R.string.order_send_state3);
					break;
				case 4:
					orderstatus += getResources().getString(R.string.order_send_state6);
					break;
				}
			}
			
			
			holder.orderstatusTextView.setText(orderstatus);
			holder.ordertimeTextView.setText(orderModel.getAddtime());

			return convertView;
		}
	}

	/**
	 * Caches the row's child views so getView skips findViewById on recycled rows.
	 */
	static class ViewHolderEdit {
		TextView shopnameTextView;
		TextView addressTextView;
		TextView orderidTextView;
		TextView orderstatusTextView;
		TextView ordertimeTextView;
		int dataidView;
		public LinearLayout llBack;
		public TextView tvShopNameName;
	}
	
	/**
	 * Runs the UI updates for messages from action and UpdateReceiver, keyed by msg.what.
	 */
	private class UIHandler extends Handler {
		static final int SET_ORDER_LIST = 1;
		public static final int UPDATE_ORDER_SCUESS = 4;

		public static final int UPDATE_ORDER_FAILD = 500;
		
		
		public static final int NET_ERROR = -1;
		public static final int KICK_DOWN = -4;
		public static final int NO_NET_CONNECT = -5;

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case SET_ORDER_LIST:
				downloadRelativeLayout.setVisibility(View.GONE);
				Log.v(TAG, "ShopList.this.progressDialog.cancel()");
				if (orderListModel != null) {
					// The swap happens here, after the buffer is filled, so a page-1 reload
					// replaces the visible list in one step.
					userIndex = nowIndex;
					mSchedule.notifyDataSetChanged();

					more_order_pb.setVisibility(View.GONE);
					more_order_tv.setVisibility(View.VISIBLE);
					int page = orderListModel[userIndex]
							.getPage();
					int totalnumber = orderListModel[userIndex].getTotal();

					// The footer stays only while the derived page is below the reply's "total".
					if(page >= totalnumber){
						footView.setVisibility(View.GONE);
						Log.v(TAG, "shopListView.removeFooterView");
					}else{
						footView.setVisibility(View.VISIBLE);
					}
					// Re-arms the footer click that was blocked while the request ran.
					isMoreOrderViewClick = true;
					
					Log.v(TAG, "case SET_SHOP_LIST end");

				} else {
					OtherManager.Toast(GroubOrderList.this, getResources().getString(R.string.public_net_or_data_failed));
				}
				break;
			// Both update outcomes are consumed without any UI change.
			case UPDATE_ORDER_SCUESS:
			case UPDATE_ORDER_FAILD:
				
				break;
			case NET_ERROR:
				Toast.makeText(GroubOrderList.this,getResources().getString(R.string.public_net_or_data_error), 5).show();
				break;
			// Kick-down and no-connection show the notice, which opens Login when tapped.
			case KICK_DOWN:
				tvNotice.setVisibility(View.VISIBLE);
				tvNotice.setText(getResources().getString(R.string.login_kick_down));
				break;
			case NO_NET_CONNECT:
				tvNotice.setVisibility(View.VISIBLE);
				tvNotice.setText(getResources().getString(R.string.login_no_net_notice));
				break;
			}
		}
	}
	private TextView titileTextView;
	private OrderListModel[] orderListModel;
	private boolean isMoreOrderViewClick = true;
	/**
	 * Reloads the list on NEW_ORDER_FLUSH and forwards connection broadcasts to UIHandler as
	 * messages.
	 */
	class UpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(HJAppConfig.NEW_ORDER_FLUSH)) {// 参数为intentfilter的addaction描述
				int count = 0;

				// With a pending status update, the reload asks for one row fewer and clears
				// editIndex, so onResume will not reload again; e.g. 9 rows gives count 8, one
				// page, GetData(1, 8).
				if(app.isUpdateOrderStatus){
					app.isUpdateOrderStatus = false;
					editIndex = -1;
					count = orderListModel[nowIndex].list.size()-1;
				}else
					count = orderListModel[nowIndex].list.size();
				
				int page = count / pageSize;
				if (count % pageSize != 0)
					page++;
				if (page == 0)
					page = 1;
				GetData(1, pageSize*page);

			} else {
				// NO_CONNECT and NET_ERROR are the only other registered actions; each maps to its
				// own message code.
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

}
