/*
 * Shows one delivery order from the shared app.mOrderModel and lets the courier move it through
 * its send states. onCreate binds the views and click handlers, then GetData hands the shared
 * model to UpdateOrderInfo. UpdateOrderInfo fills the labels, builds one row per item through
 * ListFoodAdapter, and picks which of okButton, updateButton and nearFilter to show for the
 * current sendstate, orderType and orderMode. Button taps open a progress dialog and call
 * UpdateOrderState or ProfitToServer, which send the request through HttpManager with this
 * activity as the listener. The reply reaches action, which on success writes the next sendstate
 * into the shared model and posts a code to UIHandler. UIHandler closes the progress dialog and
 * redraws the status and buttons, or shows a toast.
 */
package com.belvedor.MWDForDeliver;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.belvedor.Model.FoodInOrderModel;
import com.belvedor.Model.OrderModel;
import com.belvedor.Model.TagModel;
import com.belvedor.common.HjActivity;
import com.belvedor.net.HttpManager;
import com.belvedor.net.HttpRequestListener;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 接单细节以及状态更新
 *
 */
public class AddOrder extends HjActivity implements AdapterView.OnItemClickListener,
		HttpRequestListener {
	private static final String TAG = "AddOrder";
	private LinearLayout ll_food_list;
	private TextView orderaddtimeTextView, senttimeTextView, orderidTextView,
			shopnameTextView, totalpriceTextView, addressTextView,
			usernameTextView, phoneTextView, tvAllPrice, togoPrice,
			tvGetSendMoeny, tvGetSMoney, tvPacketFee, tvSendTime, tvCardPay,
			tvPromotion, tvPayMoeny, ordernoTextView, togoAddressTextView,
			showshopTextView,addorder_state, togoTelTextView,
			sendmoneyTextView, paystateTextView, paymodeTextView;
	/**
	 * okButton advances the order, updateButton asks for amounts before advancing, nearFilter
	 * refuses or fails it, and btnProfit sends an extra fee. UpdateOrderInfo and UIHandler decide
	 * which of the first three are visible.
	 */
	private Button okButton, updateButton, nearFilter, btnProfit, btnBack;
	private RelativeLayout llMustPay;
	/**
	 * 已经优惠的条目
	 */
	private LinearLayout llICON, ll_pay_mode, llPayState, llPayMoney,
			llDiscount, llFoodDetail, llTotalMoenyName;
	/**
	 * 更改为商家名城的等字出
	 */
	private TextView tvShopNameName, tvShopAddrName, tvShopTelName,
			tvFoodMoneyName;
	private ListView nearListView;

	/**
	 * Shown before each server request and dismissed by UIHandler on every message it handles, so
	 * each reply path in action has to end by posting to hander.
	 */
	ProgressDialog progressDialog = null;
	/**
	 * orderidString is the order number sent to every endpoint; GetData overwrites it from
	 * app.mOrderModel. msgString keeps the server's msg text from the last rejected reply, for the
	 * UPDATE_FAILD toast.
	 */
	private String shopidString, orderidString, msgString, shopnameString,
			paystate, PayMode;
	private ArrayList<String> nearlist = new ArrayList<String>();

	/**
	 * Built with the no-argument Handler constructor while the activity is being constructed, so
	 * it runs on the main thread's Looper and handleMessage may change views whatever thread calls
	 * action.
	 */
	private UIHandler hander = new UIHandler();// 处理服务器返回数据

	/**
	 * Read only by okButton: true sends 1 as the first argument of UpdateOrderState, false sends
	 * 0.
	 */
	private boolean isGroup = false;
	/**
	 * The value 2 switches the screen to the sender layout, with its own labels, state texts and
	 * buttons; any other value uses the food-order layout. It is read from the orderType extra,
	 * where a missing key gives 0 rather than this default of 1.
	 */
	private int orderType = 1;

	// 用于存储显示的订单信息
	private OrderModel mOrderModel;

	// 1:不允许更改订单状态；0：允许更改订单状态
	private int orderMode = 0;

	/**
	 * Replaced for each request; UpdateOrderState and ProfitToServer each build a new one right
	 * before calling postRequest or getRequest.
	 */
	private HttpManager httpManager;

	/**
	 * Holds the views of the row most recently built by ListFoodAdapter.getView; each call to
	 * getView overwrites it.
	 */
	private Hoder listHolder;

	private ListFoodAdapter listFoodAdapter;

	/**
	 * Currency prefix loaded from resources in onCreate and put before every amount the screen
	 * shows.
	 */
	private String moneyUint;

	/**
	 * Waiting time in minutes, kept as text; it starts at 30 and only onItemClick changes it.
	 */
	private String intervalString;

	private int orderstateString;

	private String sendmoney;

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The order of steps matters: every view must be found and every listener set before
		// GetData runs at the end, because UpdateOrderInfo writes to these views and toggles the
		// buttons.
		super.onCreate(savedInstanceState);
		Log.v(TAG, "AddOrder onCreate()");
		this.setContentView(R.layout.addorder);
		moneyUint = getResources().getString(R.string.public_moeny_0);

		llDiscount = (LinearLayout) findViewById(R.id.ll_discount);
		tvPromotion = (TextView) findViewById(R.id.tv_promotion);
		llICON = (LinearLayout) findViewById(R.id.ll_icon);
		tvCardPay = (TextView) findViewById(R.id.tv_card_pay);
		tvShopNameName = (TextView) findViewById(R.id.textView6);
		tvShopAddrName = (TextView) findViewById(R.id.textView25);
		tvShopTelName = (TextView) findViewById(R.id.tv_shop_tel);
		tvFoodMoneyName = (TextView) findViewById(R.id.textView10);
		llTotalMoenyName = (LinearLayout) findViewById(R.id.linearLayout91);
		llMustPay = (RelativeLayout) findViewById(R.id.ll_m_pay);
		ll_pay_mode = (LinearLayout) findViewById(R.id.ll_pay_mode);
		llFoodDetail = (LinearLayout) findViewById(R.id.ll_order_deail);

		tvGetSendMoeny = (TextView)findViewById(R.id.tv_get_sendmoney);
		tvGetSMoney = (TextView)findViewById(R.id.tv_get_smoney);


		shopnameTextView = (TextView) findViewById(R.id.addorder_shopname);
		totalpriceTextView = (TextView) findViewById(R.id.addorder_totalprice);
		addressTextView = (TextView) findViewById(R.id.addorder_address);
		usernameTextView = (TextView) findViewById(R.id.addorder_username);
		phoneTextView = (TextView) findViewById(R.id.addorder_userphone);

		tvAllPrice = (TextView) findViewById(R.id.order_all_totalprice);
		togoPrice = (TextView) findViewById(R.id.order_all_togolprice);

		tvSendTime = (TextView) findViewById(R.id.addorder_sendtime);
		// Dials the customer directly with ACTION_CALL, which needs the CALL_PHONE permission; a
		// null or empty phone number does nothing.
		phoneTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mOrderModel.getPhone() != null
						&& !mOrderModel.getPhone().equals("")) {


					Uri uri = Uri.parse("tel:" + mOrderModel.getPhone());



					Intent intent = new Intent(Intent.ACTION_CALL, uri);

					startActivity(intent);
				}
			}
		});

		orderaddtimeTextView = (TextView) findViewById(R.id.addorder_addtime);

		senttimeTextView = (TextView) findViewById(R.id.addorder_senttime);

		orderidTextView = (TextView) findViewById(R.id.addorder_orderid);

		addorder_state = (TextView) findViewById(R.id.addorder_state);
		/**
		 * 展示店铺
		 */
		showshopTextView = (TextView) findViewById(R.id.addorder_tv_showshop);
		// The show-shop link is hidden from the start, and nothing in this class shows it again.
		showshopTextView.setVisibility(View.GONE);

		ordernoTextView = (TextView) findViewById(R.id.addorder_tv_ordernote);

		togoAddressTextView = (TextView) findViewById(R.id.addorder_togoaddress);
		togoTelTextView = (TextView) findViewById(R.id.addorder_togotel);
		// Calls the shop phone the same way as the customer phone, and does nothing when the
		// number is empty.
		togoTelTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mOrderModel.getTogoTel() != null
						&& !mOrderModel.getTogoTel().equals("")) {
					Uri uri = Uri.parse("tel:" + mOrderModel.getTogoTel());

					Intent intent = new Intent(Intent.ACTION_CALL, uri);

					startActivity(intent);

				}
			}
		});

		sendmoneyTextView = (TextView) findViewById(R.id.addorder_sentmoney);
		tvPacketFee = (TextView) findViewById(R.id.tv_packetfee);

		paystateTextView = (TextView) findViewById(R.id.addorder_paystate);
		paymodeTextView = (TextView) findViewById(R.id.addorder_paymode);
		tvPayMoeny = (TextView) findViewById(R.id.addorder_paymoney);

		llPayState = (LinearLayout) findViewById(R.id.ll_paystate);
		llPayMoney = (LinearLayout) findViewById(R.id.ll_paymoney);

		okButton = (Button) findViewById(R.id.addorder_bt_ok);
		updateButton = (Button) findViewById(R.id.addorder_bt_update_5);

		ll_food_list = (LinearLayout) findViewById(R.id.addorder_ll_foodlist);
		btnBack = (Button) findViewById(R.id.title_bar_back_btn);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AddOrder.this.finish();
			}
		});

		btnProfit = (Button) findViewById(R.id.btn_profit);
		// Asks for an extra fee and a remark, shows the progress dialog, then calls
		// ProfitToServer. The reply comes back with tag 7 and ends as a profit toast without
		// changing the order state.
		btnProfit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InputDialogActivity input = new InputDialogActivity(
						AddOrder.this, getResources().getString(
								R.string.order_detail_new_money), "", "", 255,
						1, true, new InputDialogActivity.OnClickOKListener() {

							@Override
							public void getInput(String amount, String paidAmount,
									String remark) {
								progressDialog = ProgressDialog.show(
										AddOrder.this,
										"",
										getResources().getString(
												R.string.public_up_data));
								ProfitToServer(amount, remark);
							}
						});
				input.show();
			}
		});

		new OrderModel();

		// Placeholder until GetData replaces it with the shared model at the end of onCreate, so
		// handlers reading mOrderModel do not meet null.
		mOrderModel = new OrderModel();
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The progress dialog is opened before the request so that UIHandler can close it
				// when the reply message arrives.
				progressDialog = ProgressDialog
						.show(AddOrder.this, "",
								getResources().getString(
										R.string.public_up_data));
				if (isGroup) {
					// State 1 asks the server to advance the order; UpdateOrderState picks
					// AcceptOrder, StartOrder or FinishOrder from the current sendstate.
					UpdateOrderState(1, 1, "", "", "");

				} else {
					UpdateOrderState(0, 1, "", "", "");
				}

			}
		});
		updateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Collects a total, a paid amount and a remark. UpdateOrderState sends them only
				// when sendstate is 7, as money, zhifumoney and remark to FinishOrder.
				InputDialogActivity input = new InputDialogActivity(
						AddOrder.this, getResources().getString(
								R.string.order_detail_new_money), "", "", 255,
						1, true, new InputDialogActivity.OnClickOKListener() {

							@Override
							public void getInput(String amount, String paidAmount,
									String remark) {
								progressDialog = ProgressDialog.show(
										AddOrder.this,
										"",
										getResources().getString(
												R.string.public_up_data));
								// The input dialog returns (amount, paid amount, remark).
								UpdateOrderState(0, 1, remark, amount, paidAmount);
							}
						});
				input.show();

			}
		});

		/**
		 * 导航点击事件
		 */
		View.OnClickListener btnGoToMapClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Shared by both address views. v.getId() decides whose coordinates the external
				// map uses, while the in-app option always passes both ends.
				android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
						AddOrder.this);

				builder.setTitle(
						getResources().getString(R.string.public_notice))
						.setMessage(
								getResources().getString(
										R.string.order_detail_nav_select));

				DialogInterface.OnClickListener ListenerOne = new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The in-app route screen gets the customer (u) and shop (s) coordinates
						// and addresses together.
						Intent intent = new Intent(AddOrder.this,
								SearchOnMap.class);
						intent.putExtra("ulat", mOrderModel.getuLat());
						intent.putExtra("ulng", mOrderModel.getuLon());
						intent.putExtra("slat", mOrderModel.getsLat());
						intent.putExtra("slng", mOrderModel.getsLon());
						intent.putExtra("uAddr", mOrderModel.getAddress());
						intent.putExtra("sAddr", mOrderModel.getTogoAddress());
						startActivity(intent);
					}
				};

				DialogInterface.OnClickListener ListenerTwo;
				switch (v.getId()) {
				// A tap on the customer address centres the external map on the customer's
				// converted coordinates; any other view, here the shop address, falls to default
				// and uses the shop's coordinates.
				case R.id.addorder_address:
					// 客户坐标返回来的是百度坐标需要转换个GPS坐标
					ListenerTwo = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							LatLng gps = convertBaiduToGPS(
									mOrderModel.getuLat(),
									mOrderModel.getuLon());
							// Builds a geo URI from latitude, longitude and the address as the
							// query, opened by whatever app handles ACTION_VIEW for it.
							Uri mUri = Uri.parse(String.format(
									"geo:%f,%f?q=%s", gps.latitude,
									gps.longitude, mOrderModel.getAddress()));
							Intent mIntent = new Intent(
									Intent.ACTION_VIEW, mUri);
							startActivity(mIntent);
						}

					};
					break;
				default:
					ListenerTwo = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							LatLng gps = convertBaiduToGPS(
									mOrderModel.getsLat(),
									mOrderModel.getsLon());
							Uri mUri = Uri.parse(String.format(
									"geo:%f,%f?q=%s", gps.latitude,
									gps.longitude, mOrderModel.getTogoAddress()));
							Intent mIntent = new Intent(
									Intent.ACTION_VIEW, mUri);
							startActivity(mIntent);
						}
					};

					break;
				}
				// The positive button opens SearchOnMap and the negative button opens the external
				// map with the listener chosen above.
				builder.setPositiveButton(
						getResources().getString(R.string.order_detail_nav0),
						ListenerOne)
						.setNegativeButton(
								getResources().getString(
										R.string.order_detail_nav1), ListenerTwo)
						.create().show();
			}
		};

		togoAddressTextView.setOnClickListener(btnGoToMapClick);
		addressTextView.setOnClickListener(btnGoToMapClick);

		nearFilter = (Button) findViewById(R.id.btn_filter1);
		// Refuse or fail action: in sendstate 6 or 7 it first asks for amounts and a remark, and
		// in any other sendstate it sends state -1 at once with empty values.
		nearFilter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reads the shared model directly; after GetData it is the same object as
				// mOrderModel.
				if (app.mOrderModel.getSendstate() == 6
						|| app.mOrderModel.getSendstate() == 7) {
					InputDialogActivity input = new InputDialogActivity(
							AddOrder.this, getResources().getString(
									R.string.order_detail_new_money), "", "",
							255, 2, true, new InputDialogActivity.OnClickOKListener() {

								@Override
								public void getInput(String amount, String paidAmount,
										String remark) {
									progressDialog = ProgressDialog
											.show(AddOrder.this,
													"",
													getResources()
															.getString(
																	R.string.public_up_data));
									// Only sendstate 7 forwards the remark, to FinishOrderError.
									// In sendstate 6 the -1 request goes to RefuseOrder with none
									// of the entered values.
									UpdateOrderState(0, -1, remark, amount, paidAmount);
								}
							});
					input.show();
				} else {
					UpdateOrderState(0, -1, "", "", "");
				}
			}
		});

		// 时间选择器
		nearListView = new ListView(this);

		// Clicks come back to onItemClick, which checks that the clicked row's parent is this
		// ListView.
		nearListView.setOnItemClickListener(this);
		// 默认时间
		intervalString = "30";

		Log.v(TAG, "AddOrder onCreate() end");

		// 接收传过来的值
		Bundle ex = getIntent().getExtras();
		// getInt and getBoolean give 0 and false for missing keys, so every one of these fields is
		// reset whenever extras exist.
		if (ex != null) {
			// GetData below replaces this with the id from app.mOrderModel, so the shared model
			// decides which order the server is told about.
			orderidString = ex.getString("orderid");
			ex.getString("ordermodel");
			orderMode = ex.getInt("orderMode");
			orderType = ex.getInt("orderType");
			isGroup = ex.getBoolean("isGroup");
		}

		// Runs last because UpdateOrderInfo needs the bound views plus orderType and orderMode
		// from the extras to choose buttons.
		GetData();
	}

	/**
	 * 
	 * 百度坐标转GPS坐标
	 */
	public LatLng convertBaiduToGPS(double latitude, double longitude) {

		LatLng sourceLatLng = new LatLng(latitude, longitude);
		CoordinateConverter converter = new CoordinateConverter();
		// The converter only goes from GPS to Baidu, so the input is treated as GPS and shifted
		// once. That shift is then applied backwards by mirroring: result = 2 * source - shifted.
		converter.from(CoordinateConverter.CoordType.GPS);
		converter.coord(sourceLatLng);
		LatLng desLatLng = converter.convert();
		// Example: source latitude 30.000000 converting to 30.002500 gives 60.000000 - 30.002500 =
		// 29.997500. This relies on the offset being nearly the same at the original point and at
		// the shifted one.
		latitude = (sourceLatLng.latitude * 2) - desLatLng.latitude;
		longitude = (sourceLatLng.longitude * 2) - desLatLng.longitude;

		// Both values are rounded half-up to 6 decimal places, so 29.9975004 becomes 29.997500.
		BigDecimal bdLatitude = new BigDecimal(latitude).setScale(6,
				BigDecimal.ROUND_HALF_UP);
		BigDecimal bdLongitude = new BigDecimal(longitude).setScale(6,
				BigDecimal.ROUND_HALF_UP);

		return new LatLng(bdLatitude.doubleValue(), bdLongitude.doubleValue());
	}

	/**
	 * 
	 * 加载订单信息
	 * @param orderModel
	 */
	private void UpdateOrderInfo(OrderModel orderModel) {
		/**
		 * 处理店铺信息
		 */
		shopnameTextView.setText(orderModel.getShopName());
		// Food orders show the food price here; for orderType 2 this same label is overwritten
		// further down with the goods text.
		totalpriceTextView.setText(moneyUint + orderModel.getFoodPrice());
		tvAllPrice.setText(moneyUint + orderModel.getTotalMoney());
		togoPrice.setText(moneyUint + orderModel.getTogoPrice()
				+ getResources().getString(R.string.order_detail_to_shop));
		// 位置信息
		addressTextView.setText(Html.fromHtml("<u>" + orderModel.getAddress()
				+ getResources().getString(R.string.order_detail_nav)
				+ "</u>"));

		phoneTextView.setText(Html.fromHtml("<u>" + orderModel.getPhone()
				+ "</u>"));
		tvSendTime.setText(orderModel.getEattime());

		/**
		 * 用户信息
		 */

		usernameTextView.setText(orderModel.getRealname());
		orderaddtimeTextView.setText(orderModel.getAddtime());
		senttimeTextView.setText(orderModel.getEattime());
		orderidTextView.setText(orderModel.getOrderid());
		ordernoTextView.setText(orderModel.getNote());
		/*
		 * 配送地址信息
		 */
		togoAddressTextView.setText(Html.fromHtml("<u>"
				+ orderModel.getTogoAddress()
				+ getResources().getString(R.string.order_detail_nav)
				+ "</u>"));
		togoTelTextView.setText(Html.fromHtml("<u>" + orderModel.getTogoTel()
				+ "</u>"));
		// Delivery fee and tip to collect are always shown with two decimals, e.g. 5 becomes 5.00
		// after the currency prefix.
		tvGetSendMoeny.setText(moneyUint
				+ String.format("%.2f", orderModel.getPaydeliverfee()));
		tvGetSMoney.setText(moneyUint
				+ String.format("%.2f", orderModel.getPaydelivertip()));
		/*
		 * 配送费和包装费和订单详细
		 */
		sendmoneyTextView.setText(moneyUint
				+ String.valueOf(orderModel.getSentmoney()));
		tvPacketFee.setText(moneyUint
				+ String.valueOf(orderModel.getPacketFee()));
		// The item block is hidden when the order has no items; for orderType 2 it is hidden
		// anyway further down.
		if (orderModel.list.size() == 0) {
			llFoodDetail.setVisibility(View.GONE);
		}
		paymodeTextView.setText(orderModel.getDiscountMonye());
		/**
		 *  1=在线支付；其他=货到付款；
		 */
		if (orderModel.getPaymode() == 1) {
			paymodeTextView.setText("在线支付");
		} else {
			paymodeTextView.setText("货到付款");
			// The payment-state row is made visible only for cash on delivery; paystate 0 means
			// cash must be collected and any other value means none is needed.
			llPayState.setVisibility(View.VISIBLE);
			if (orderModel.getPaystate() == 0) {
				paystateTextView.setText("需收取现金");
			} else {
				paystateTextView.setText("不需收取现金");
			}
		}
		Log.v(TAG, "state:" + orderModel.getState());
		// 用于状态提示
		String value;
		// All three action buttons start hidden, so each call shows only the buttons the state
		// below turns on and none stay from an earlier state.
		okButton.setVisibility(View.GONE);
		updateButton.setVisibility(View.GONE);
		nearFilter.setVisibility(View.GONE);
		// Sender orders relabel the shop fields as sender fields, hide the money, payment and item
		// blocks, and prefix the status with order_type0 and a dash.
		if (orderType == 2) {
			llDiscount.setVisibility(View.GONE);
			// 改变各个信息，将xxx 改为 发件人这样的 如 ****发件人
			tvShopNameName
					.setText(getResources().getString(R.string.order_detail_send_u));
			tvShopAddrName
					.setText(getResources().getString(R.string.order_detail_send_sa));
			tvShopTelName
					.setText(getResources().getString(R.string.order_detail_send_st));
			tvFoodMoneyName.setText(getResources().getString(
					R.string.order_list_goods_name));

			totalpriceTextView.setText(orderModel.getFoodinorderString());

			llTotalMoenyName.setVisibility(View.GONE);
			llMustPay.setVisibility(View.GONE);
			ll_pay_mode.setVisibility(View.GONE);
			llFoodDetail.setVisibility(View.GONE);

			value = getResources().getString(R.string.order_type0) + "-";
			// Here sendstate maps straight to order_send_state0 to 6, and buttons appear only when
			// orderMode is not 1.
			switch (orderModel.getSendstate()) {
			case 0:
				value += getResources().getString(R.string.order_send_state0);
				break;
			case 1:
				value += getResources().getString(R.string.order_send_state1);
				// orderMode 3 only changes okButton's text to order_detail_change3; the request it
				// sends is the same.
				if (orderMode != 1) {
					if (orderMode == 3) {
						okButton.setText(getResources().getString(
								R.string.order_detail_change3));
					} else {
						okButton.setText(getResources().getString(
								R.string.order_detail_change0));
					}
					okButton.setVisibility(View.VISIBLE);
					updateButton.setVisibility(View.GONE);
				}

				break;
			case 2:
				value += getResources().getString(R.string.order_send_state2);
				if (orderMode != 1) {
					okButton.setText(getResources().getString(
							R.string.order_detail_change2));
					okButton.setVisibility(View.VISIBLE);
					updateButton.setVisibility(View.GONE);
				}
				break;
			case 3:
				value += getResources().getString(R.string.order_send_state3);
				break;
			case 4:
				// Sendstate 4 swaps okButton for updateButton, which asks for amounts before
				// sending state 1.
				value += getResources().getString(R.string.order_send_state4);

				if (orderMode != 1) {
					okButton.setVisibility(View.GONE);
					updateButton.setVisibility(View.VISIBLE);
				}
				break;
			case 5:
				value += getResources().getString(R.string.order_send_state5);
				break;
			case 6:
				value += getResources().getString(R.string.order_send_state6);
				break;
			default:
				break;
			}
		}

		else {

			// 已经优惠的金额
			tvPromotion.setText(String.format("-%s%.2f", moneyUint,
					orderModel.getPromotionmoney()));
			// Promotion tags are listed only when some discount was applied, one TextView per
			// TagModel added to llICON.
			if (orderModel.getPromotionmoney() > 0) {

				llICON.setVisibility(View.VISIBLE);

				for (int i = 0; i < orderModel.Promotions.size(); i++) {
					TagModel mTagModel = orderModel.Promotions.get(i);

					TextView mTextView = new TextView(this);
					mTextView.setText(mTagModel.getInfo());
					llICON.addView(mTextView);
				}
			}

			tvCardPay.setText(String.format("-%s%.2f", moneyUint,
					orderModel.getCardPay()));

			// For food orders the label is shifted by one from sendstate: 0 shows
			// order_send_state1, 9 shows order_send_state8 and 11 shows order_send_state10.
			// Sendstates 3 and 8 fall to default and leave the status empty.
			value = "";
			switch (orderModel.getSendstate()) {
			case 0:
				value += getResources().getString(R.string.order_send_state1);
				// A new order: okButton accepts it through AcceptOrder and nearFilter refuses it
				// through RefuseOrder.
				if (orderMode != 1) {
					nearFilter.setVisibility(View.VISIBLE);
					okButton.setVisibility(View.VISIBLE);
					updateButton.setVisibility(View.GONE);
				}
				break;
			case 1:
				value += getResources().getString(R.string.order_send_state2);

				break;
			case 2:
				value += getResources().getString(R.string.order_send_state3);

				break;
			case 4:
				value += getResources().getString(R.string.order_send_state4);
				break;
			case 5:
				value += getResources().getString(R.string.order_send_state5);
				break;
			case 6:
				value += getResources().getString(R.string.order_send_state6);

				// Sendstate 6: okButton goes to StartOrder and nearFilter is relabelled as a
				// delivery failure.
				if (orderMode != 1) {
					okButton.setText(getResources().getString(
							R.string.order_detail_change2));
					okButton.setVisibility(View.VISIBLE);
					updateButton.setVisibility(View.GONE);
					nearFilter.setText("配送失败");
					nearFilter.setVisibility(View.VISIBLE);
				}
				break;
			case 7:

				value += getResources().getString(R.string.order_send_state7);
				// Sendstate 7: updateButton collects amounts for FinishOrder, and nearFilter
				// reports failure through FinishOrderError.
				if (orderMode != 1) {
					okButton.setVisibility(View.GONE);
					nearFilter.setText("配送失败");
					nearFilter.setVisibility(View.VISIBLE);
					updateButton.setVisibility(View.VISIBLE);

				}
				break;
			case 9:
				value += getResources().getString(R.string.order_send_state8);
				break;
			case 10:
				value += getResources().getString(R.string.order_send_state9);
				break;
			case 11:
				value += getResources().getString(R.string.order_send_state10);
				break;
			default:
				break;
			}
		}
		addorder_state.setText(value);
		mOrderModel = new OrderModel();
		// Keeps a reference to the passed model. When called from GetData this is app.mOrderModel
		// itself, so sendstate changes made in action also show through mOrderModel.
		mOrderModel = orderModel;

		// The adapter reads mOrderModel.list, so it is built only after the assignment above.
		listFoodAdapter = new ListFoodAdapter();
		setAdapter(listFoodAdapter);

		Log.v(TAG, "setAdapter()");
	}

	/**
	 * Builds the dialogs for showDialog ids: 114 is the waiting-time list inside nearListView and
	 * 333 is the update-success notice; any other id returns null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		Log.v(TAG, "onCreateDialog:" + id);
		if (id == 114) {// 就近筛选按钮对话框
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			nearAdapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_list_item_1, getNearData());
			nearListView.setAdapter(nearAdapter);
			dialog = builder.setView(nearListView).create();
		} else if (id == 333) {// 更新成功后提示框
			AlertDialog.Builder builder = new AlertDialog.Builder(AddOrder.this)
					.setTitle(
							getResources()
									.getString(R.string.public_notice))
					.setMessage(
							getResources().getString(
									R.string.order_detail_update_sucess));
			DialogInterface.OnClickListener Listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Removing the dialog, rather than dismissing it, makes onCreateDialog build
					// it fresh the next time showDialog(333) runs.
					removeDialog(333);
				}
			};
			dialog = builder.setPositiveButton(
					getResources().getString(R.string.public_ok), Listener)
					.create();
		}
		return dialog;
	}

	/**
	 *
	 * 加载当前订单数据
	 */
	public void GetData() {
		Log.v(TAG, "连接网络获取数据开始");
		// The ids come from the shared model, not from the intent extras read in onCreate.
		shopidString = app.mOrderModel.getShopId();
		orderidString = app.mOrderModel.getOrderid();
		UpdateOrderInfo(app.mOrderModel);
		orderidTextView.setText(orderidString);
	}

	/**
	 *
	 * 修改订单状态
	 *
	 * @param state
	 *            :修改的状态
	 */
	public void UpdateOrderState(int type, int state, String note, String totalMoeny,
			String payMoeny) {
		Log.v(TAG, "参数准备完毕");

		// Set before each status request; action clears it only when HttpManager reports that the
		// request itself failed.
		app.isUpdateOrderStatus = true;

		HashMap<String, String> params = new HashMap<String, String>();
		// The logged-in user's password and mobile number go with every status change.
		params.put("password", app.userInfo.sPassword);
		params.put("mobilenumber", app.userInfo.sUserName);
		params.put("ordernumber", orderidString);
		// State 1 advances the order and state -1 refuses or fails it. The endpoint depends on the
		// current send state in app.mOrderModel, and action later applies the matching new state.
		// Callers in this class pass only 1 or -1, so httpManager is reassigned before
		// postRequest.
		if (state == 1) {//几种不同的状态
			// With state 1: sendstate 6 goes to StartOrder, 7 goes to FinishOrder with the remark
			// and both amounts, and anything else, e.g. a new order in 0, goes to AcceptOrder.
			switch (app.mOrderModel.getSendstate()) {
				case 6://开始配送
					// state is passed as the last argument, and action switches on the same
					// values, 1 and -1, as its tag.
					httpManager = new HttpManager(this, this,
							"/mobileapp/StartOrder.aspx?", params,
							2, state);
					break;
				case 7://完成配送
					params.put("remark", note);
					params.put("money", totalMoeny);
					params.put("zhifumoney", payMoeny);
					httpManager = new HttpManager(this, this,
							"/mobileapp/FinishOrder.aspx?", params,
							2, state);
					break;
				default:
					httpManager = new HttpManager(this, this,
							"/mobileapp/AcceptOrder.aspx?", params,
							2, state);
					break;
			}
		} else if (state == -1) {
			// With -1: sendstate 7 goes to FinishOrderError with the remark only, and any other
			// sendstate, 6 included, goes to RefuseOrder.
			switch (app.mOrderModel.getSendstate()) {
				case 7:
					params.put("remark", note);
					httpManager = new HttpManager(this, this,
							"/mobileapp/FinishOrderError.aspx?", params,
							2, state);
					break;
				default:
					httpManager = new HttpManager(this, this,
							"/mobileapp/RefuseOrder.aspx?", params,
							2, state);
					break;
			}

		}
		httpManager.postRequest();
	}


	/**
	 * Sends the extra fee and remark for the current order as a GET request. Tag 7 makes action
	 * report PROFIT_SUCCESS or PROFIT_FAILD and leave sendstate untouched.
	 */
	public void ProfitToServer(String moeny, String ramark) {
		Log.v(TAG, "连接网络获取数据开始");
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("orderid", orderidString);
		params.put("togoremark", ramark);
		params.put("profit", moeny);
		httpManager = new HttpManager(this, this,
				"APP/Android/deliver/setprofit.aspx?", params, 2, 7);
		httpManager.getRequest();
	}

	/**
	 *
	 * 设置适配器
	 * @param listFoodAdapter
	 */
	private void setAdapter(ListFoodAdapter listFoodAdapter) {
		// Rows are added straight to a LinearLayout, not a ListView, so all of them are rebuilt at
		// once; clearing first stops old rows from piling up when UpdateOrderInfo runs again.
		ll_food_list.removeAllViews();
		int i = listFoodAdapter.getCount();
		Log.v(TAG, "listFoodAdapter.getcount:" + i);
		int j = 0;
		for (j = 0; j < i; j++) {
			// Passing null as convertView makes getView inflate a fresh row for every item.
			View itemView = listFoodAdapter.getView(j, null, null);
			ll_food_list.addView(itemView);
		}
		Log.v(TAG, "j >= i setAdapter end");
	};

	/**
	 * Only clicks inside the time list count. Positions 0 to 6 map to 30 to 90 minutes in steps of
	 * 10, e.g. position 2 gives "50". Any other position clears the button text and leaves
	 * intervalString as it was.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		ViewParent itemParent = view.getParent();
		Log.v(TAG, "onItemClick:" + position);
		if (itemParent == nearListView) {
			String showText = "";
			if (position == 0) {
				showText = "30分钟";
				intervalString = "30";
			} else if (position == 1) {
				showText = "40分钟";
				intervalString = "40";
			} else if (position == 2) {
				showText = "50分钟";
				intervalString = "50";
			} else if (position == 3) {
				showText = "60分钟";
				intervalString = "60";
			} else if (position == 4) {
				showText = "70分钟";
				intervalString = "70";
			} else if (position == 5) {
				showText = "80分钟";
				intervalString = "80";
			} else if (position == 6) {
				showText = "90分钟";
				intervalString = "90";
			}
			Log.v(TAG, showText);
			nearFilter.setText(showText);
			// Closes the dialog that onCreateDialog built for id 114.
			dismissDialog(114);
		}
	}

	/**
	 * The list order has to match the position checks in onItemClick.
	 */
	private ArrayList<String> getNearData() {
		nearlist = new ArrayList<String>();
		nearlist.add("30分钟");
		nearlist.add("40分钟");
		nearlist.add("50分钟");
		nearlist.add("60分钟");
		nearlist.add("70分钟");
		nearlist.add("80分钟");
		nearlist.add("90分钟");
		return nearlist;
	}

	/**
	 * Set by onCreateDialog(114) when it builds the time list.
	 */
	private ArrayAdapter<String> nearAdapter;

	/**
	 * 处理服务器返回数据监听类
	 *
	 */
	private class UIHandler extends Handler {

		/**
		 * Codes carried in msg.what; the negative codes are failures.
		 */
		static final int SET_ORDER_LIST = 1;// 设置订单数据
		static final int DO_WITH_DATA = 4;// 对数据进行处理
		static final int SET_FOODLIST_SUCCESS = 3;// 设置商品数据
		static final int UPDATE_ORDER_SUCCESS = 2;// 更新订单数据
		static final int PROFIT_SUCCESS = 5;// 加价成功
		public final static int NET_ERROR = -1;// 网络错误
		public final static int UPDATE_FAILD = -2;// 更新失败
		protected static final int PROFIT_FAILD = -3;// 加价失败
		public static final int PICP_SUCESS = 6;

		@Override
		public void handleMessage(Message msg) {
			// Every message, success or failure, closes the progress dialog before anything else
			// is done.
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			switch (msg.what) {
			case PROFIT_FAILD:
				Toast.makeText(
						AddOrder.this,
						getResources().getString(
								R.string.order_detail_add_moeny_failed), 15)
						.show();
				break;
			case PROFIT_SUCCESS:
				Toast.makeText(
						AddOrder.this,
						getResources().getString(
								R.string.order_detail_add_moeny_sucess), 15)
						.show();
				break;

			// 订单信息
			case SET_ORDER_LIST:
				shopidString = mOrderModel.getShopId();
				UpdateOrderInfo(mOrderModel);
				orderidTextView.setText(orderidString);
				break;

			// 更新订单状态成功后刷新界面
			case UPDATE_ORDER_SUCCESS:
				// Hides all buttons, then repeats the state rules of UpdateOrderInfo for the new
				// sendstate; the two copies must be changed together.
				okButton.setVisibility(View.GONE);
				nearFilter.setVisibility(View.GONE);
				updateButton.setVisibility(View.GONE);
				String value;
				// Sender orders read mOrderModel and food orders read app.mOrderModel; after
				// GetData both are the same object. Example: after AcceptOrder succeeds, action
				// sets sendstate 6, so a food order shows order_send_state6 with okButton set to
				// order_detail_change2.
				if (orderType == 2) {
					value = getResources().getString(R.string.order_type0)
							+ "-";
					switch (mOrderModel.getSendstate()) {
					case 0:
						value += getResources().getString(
								R.string.order_send_state0);
						break;
					case 1:
						value += getResources().getString(
								R.string.order_send_state1);
						if (orderMode != 1) {
							if (orderMode == 3) {
								okButton.setText(getResources().getString(
										R.string.order_detail_change3));
							} else {
								okButton.setText(getResources().getString(
										R.string.order_detail_change0));
							}
							okButton.setVisibility(View.VISIBLE);
							updateButton.setVisibility(View.GONE);
						}
						break;
					case 2:
						value += getResources().getString(
								R.string.order_send_state2);
						if (orderMode != 1) {
							okButton.setText(getResources().getString(
									R.string.order_detail_change2));
							okButton.setVisibility(View.VISIBLE);
							updateButton.setVisibility(View.GONE);
						}
						break;
					case 3:
						value += getResources().getString(
								R.string.order_send_state3);
						break;
					case 4:
						value += getResources().getString(
								R.string.order_send_state4);

						if (orderMode != 1) {
							okButton.setVisibility(View.GONE);
							updateButton.setVisibility(View.VISIBLE);
						}
						break;
					case 5:
						value += getResources().getString(
								R.string.order_send_state5);
						break;
					case 6:
						value += getResources().getString(
								R.string.order_send_state6);
						break;
					default:
						break;
					}
				} else {
					value = "";
					switch (app.mOrderModel.getSendstate()) {
					case 0:
						value += getResources().getString(
								R.string.order_send_state1);
						if (orderMode != 1) {
							nearFilter.setVisibility(View.VISIBLE);
							okButton.setVisibility(View.VISIBLE);
							updateButton.setVisibility(View.GONE);
						}
						break;
					case 1:
						value += getResources().getString(
								R.string.order_send_state2);
						break;
					case 2:
						value += getResources().getString(
								R.string.order_send_state3);
						break;
					case 4:
						value += getResources().getString(
								R.string.order_send_state4);
						break;
					case 5:
						value += getResources().getString(
								R.string.order_send_state5);
						break;
					case 6:
						value += getResources().getString(
								R.string.order_send_state6);

						if (orderMode != 1) {
							okButton.setText(getResources().getString(
									R.string.order_detail_change2));
							okButton.setVisibility(View.VISIBLE);
							updateButton.setVisibility(View.GONE);
							nearFilter.setText("配送失败");
							nearFilter.setVisibility(View.VISIBLE);
						}
						break;
					case 7:

						value += getResources().getString(
								R.string.order_send_state7);
						if (orderMode != 1) {
							okButton.setVisibility(View.GONE);
							nearFilter.setText("配送失败");
							nearFilter.setVisibility(View.VISIBLE);
							updateButton.setVisibility(View.VISIBLE);

						}
						break;
					case 9:
						value += getResources().getString(
								R.string.order_send_state8);
						break;
					case 10:
						value += getResources().getString(
								R.string.order_send_state9);
						break;
					case 11:
						value += getResources().getString(
								R.string.order_send_state10);
						break;
					default:
						break;
					}
				}
				addorder_state.setText(value);

				// Grab orders (orderMode 3) get a toast; every other mode gets dialog 333.
				if (orderMode == 3) {// 抢单
					Toast.makeText(
							AddOrder.this,
							getResources().getString(
									R.string.order_detail_grab_order_sucess),
							15).show();
				} else {
					showDialog(333);
				}
				break;

			// 更新失败
			case UPDATE_FAILD:
				// Prefers the server's msg text and falls back to the generic failure string when
				// it is null or empty.
				if (msgString != null && msgString.length() > 0) {
					Toast.makeText(AddOrder.this, msgString, 15).show();
				} else {
					Toast.makeText(
							AddOrder.this,
							getResources().getString(
									R.string.order_detail_updata_failed), 5)
							.show();
				}
				break;
			// 网络错误
			case NET_ERROR:
				Toast.makeText(
						AddOrder.this,
						getResources().getString(
								R.string.public_net_or_data_error), 15).show();
				break;
			default:

			}
		}
	}

	/**
	 * 适配器
	 *
	 */

	class Hoder {
		/**
		 * Views of one item row, filled by ListFoodAdapter.getView.
		 */
		TextView tv_foodCount, tv_foodName, tv_foodPrice;
	}

	/**
	 * Reads mOrderModel.list on each call. setAdapter is its only caller here and always passes
	 * null as convertView, so the recycling branch is not reached through it.
	 */
	class ListFoodAdapter extends BaseAdapter {
		Hoder hoder;
		LayoutInflater inflater;

		/**
		 * getCount：集合大小
		 */
		@Override
		public int getCount() {
			return mOrderModel.list.size();
		}

		@Override
		public Object getItem(int position) {
			return mOrderModel.list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The row layout is inflated without a parent, so the LinearLayout it is later added
			// to supplies the layout parameters.
			inflater = LayoutInflater.from(AddOrder.this);
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.addorder_foodlistitem,
						null);
				Log.v(TAG, "convertView == null");
				listHolder = new Hoder();
				listHolder.tv_foodCount = (TextView) convertView
						.findViewById(R.id.addorder_foodcount);
				listHolder.tv_foodName = (TextView) convertView
						.findViewById(R.id.addorder_foodname);
				listHolder.tv_foodPrice = (TextView) convertView
						.findViewById(R.id.addorder_foodprice);
				convertView.setTag(convertView);
			} else {
				listHolder = (Hoder) convertView.getTag();
			}

			FoodInOrderModel foodInOrderModel = mOrderModel.list.get(position);

			if (foodInOrderModel != null) {
				// The count is shown as X followed by the number, e.g. X2, and the price gets the
				// currency prefix.
				listHolder.tv_foodCount.setText("X"
						+ String.valueOf(foodInOrderModel.getCount()));
				listHolder.tv_foodPrice.setText(moneyUint
						+ String.valueOf(foodInOrderModel.getPrice()));
				listHolder.tv_foodName.setText(foodInOrderModel.getName());
			} else {
				Log.v(TAG, "foodInOrderModel is null");
			}

			Log.v(TAG, "return convertView");
			return convertView;
		}
	}

	/**
	 * Listener for every HttpManager request in this class. id SUCCESS means a reply arrived; its
	 * JSON must hold an int state, where 1 means accepted and any other value means rejected with
	 * a msg string.
	 */
	@Override
	public void action(int id, Object result, int tag) {
		Message msg = new Message();
		if (id == HttpManager.SUCCESS) {
			String jsonStr = (String) result;
			try {
				JSONObject jsonObject = new JSONObject(jsonStr);
				int state = jsonObject.getInt("state");
				if (state == 1) {

					switch (tag) {

						case 1:
							// Tag 1 advances the order: 6 becomes 7, 7 becomes 9, and anything
							// else (an accept) becomes 6 and lowers app.OrderCount without letting
							// it go below 0.
							switch (app.mOrderModel.getSendstate()) {
							case 6://完成配送
								app.mOrderModel.setSendstate(7);
								break;
							case 7:
								app.mOrderModel.setSendstate(9);
								break;
							default:
								if(app.OrderCount >0){
									app.OrderCount--;
								}
								app.mOrderModel.setSendstate(6);
								break;
							}
							break;
						// Tag -1: sendstate 6 or 7 becomes 10, and anything else becomes 5.
						case -1:
							switch (app.mOrderModel.getSendstate()) {
								case 6:
								case 7:
									app.mOrderModel.setSendstate(10);
									break;
								default:
									app.mOrderModel.setSendstate(5);
									break;
							}
							break;
						// Tag 7, the fee request, leaves the order state unchanged.
						default:
							break;
					}
					// The code depends on the tag: 7 means a fee result and any other tag means a
					// status result.
					msg.what = tag == 7 ? UIHandler.PROFIT_SUCCESS : UIHandler.UPDATE_ORDER_SUCCESS;
				} else {
					msg.what = tag == 7 ? UIHandler.PROFIT_FAILD : UIHandler.UPDATE_FAILD;
					// Read after msg.what is set; if msg is missing, the JSONException below
					// replaces the code with NET_ERROR.
					msgString = jsonObject.getString("msg");
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// Unparsable JSON, a missing state, or a missing msg is reported like a network
				// error.
				msg.what = UIHandler.NET_ERROR;
			}
		} else {
			// Transport failure: clears the flag that UpdateOrderState set before sending.
			if (app.isUpdateOrderStatus) {
				app.isUpdateOrderStatus = false;
			}
			msg.what = UIHandler.NET_ERROR;
		}
		// Posted at the end of each path above, so UIHandler can close the progress dialog on the
		// main thread.
		hander.sendMessage(msg);
	}
}
