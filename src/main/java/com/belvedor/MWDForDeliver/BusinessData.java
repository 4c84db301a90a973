/*
 * Shows a settlement screen with three blocks of figures (a name, an order count and five money
 * amounts), fetched from the DeliverSettle endpoint each time the activity resumes. GetHaveMoney
 * opens a progress dialog and starts the request. The reply arrives in action, which parses the
 * JSON into three sets of fields and then sends one message to UIHandler. UIHandler closes the
 * dialog and either writes the stored fields into the matching TextViews or shows an error. The
 * handler only reads these fields, so action must fill them before it sends GET_MONEY_OK.
 */
package com.belvedor.MWDForDeliver;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.belvedor.common.HjActivity;
import com.belvedor.net.HttpManager;
import com.belvedor.net.HttpRequestListener;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses the shared app flags orderListRun and mainRun to mark which screens are running.
 */
public class BusinessData extends HjActivity implements HttpRequestListener {

	private static final String TAG = "OrderList";
	/**
	 * Created in GetHaveMoney and set back to null by UIHandler, so a later message does not
	 * dismiss it a second time.
	 */
	ProgressDialog progressDialog = null;

	private TextView tvNotice;
	private HttpManager httpManager;
	private Button btnBack;//返回
	/**
	 * Created during field initialisation, so it uses the Looper of the thread that constructs the
	 * activity, and handleMessage runs on that thread.
	 */
	private UIHandler hander = new UIHandler();
	private int pageindex = 1;
	private String State = "-1";
	private int total;// 总条数
	private String todayString = "0";
	private int pageSize = 20;
	private String strTitle; // 骑士名字

	private TextView tvDataTitle;// 标题 骑士名字
	private TextView tvHaveMoeny; // 提成
	private TextView tvOrdeCounts; // 订单数
	private TextView tvProcessMoeny; // 商品总额
	private TextView tvSendFee; // 服务费
	private TextView tvOutFee; // 配送费
	private TextView tvBaseSendFee; // 基本配送费
	/**
	 * Filled from the reply's "msg" value when a tag 3 reply has a state other than 1, and shown
	 * by the UPDATE_ORDER_FAILD case.
	 */
	private String errMsg;
	public int userIndex = 0;
	private boolean isMoreOrderViewClick = true;
	/**
	 * The unsuffixed values hold entry 0 of the reply's "data" array and feed the unsuffixed
	 * TextViews.
	 */
	private double moenyOfPer; // 配送费
	private double allMoeny; // 提成
	private double dFoodMoeny;// 商品总额
	private double beGetMoeny; // 平台支付
	private int nOrderCount; // 订单数
	private double sendMoenyOfper; // 操作费
	protected int selectIndex;
	protected String orderID;
	private int nowIndex;

	private TextView tvDataTitle1;// 标题 骑士名字
	private TextView tvDataTitle2;// 标题 骑士名字
	private TextView tvHaveMoeny1; // 提成
	private TextView tvHaveMoeny2; // 提成
	private TextView tvOrdeCounts1; // 订单数
	private TextView tvOrdeCounts2; // 订单数
	private TextView tvProcessMoeny1; // 商品总额
	private TextView tvProcessMoeny2; // 商品总额
	private TextView tvSendFee1; // 服务费
	private TextView tvSendFee2; // 服务费
	private TextView tvOutFee1; // 配送费
	private TextView tvOutFee2; // 配送费
	private TextView tvBaseSendFee1; // 基本配送费
	private TextView tvBaseSendFee2; // 基本配送费
	/**
	 * Suffix 1 holds entry 1 of the "data" array.
	 */
	private double moenyOfPer1; // 配送费
	private double allMoeny1; // 提成
	private double dFoodMoeny1;// 商品总额
	private double beGetMoeny1; // 平台支付
	private int nOrderCount1; // 订单数
	private double sendMoenyOfper1; // 操作费

	/**
	 * Suffix 2 holds entry 2 of the "data" array.
	 */
	private double moenyOfPer2; // 配送费
	private double allMoeny2; // 提成
	private double dFoodMoeny2;// 商品总额
	private double beGetMoeny2; // 平台支付
	private int nOrderCount2; // 订单数
	private double sendMoenyOfper2; // 操作费
	private String strTitle1; // 骑士名字
	private String strTitle2; // 骑士名字

	/**
	 * 初始化UI控件
	 */
	private void initUI() {
		setContentView(R.layout.business_data);

		TextView tvTitle = (TextView) findViewById(R.id.title_bar_content_tv);
		tvTitle.setText(getResources().getString(R.string.business_data_title));

		tvNotice = (TextView) findViewById(R.id.tv_error);
		// The notice is shown only for the no-network and kicked-offline cases, and tapping it
		// opens Login with relogin set to "1".
		tvNotice.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent notificationIntent = new Intent(BusinessData.this,
						Login.class);
				notificationIntent.putExtra("relogin", "1");
				startActivity(notificationIntent);
			}
		});

		tvDataTitle = (TextView) findViewById(R.id.tv_title);
		tvHaveMoeny = (TextView) findViewById(R.id.tv_have_moeny);
		tvOrdeCounts = (TextView) findViewById(R.id.tv_all_price);
		tvProcessMoeny = (TextView) findViewById(R.id.tv_process);
		tvSendFee = (TextView) findViewById(R.id.tv_send_fee);
		tvOutFee = (TextView) findViewById(R.id.tv_out);
		tvBaseSendFee = (TextView) findViewById(R.id.tv_base_price);

		tvDataTitle1 = (TextView) findViewById(R.id.tv_title1);
		tvHaveMoeny1 = (TextView) findViewById(R.id.tv_have_moeny1);
		tvOrdeCounts1 = (TextView) findViewById(R.id.tv_all_price1);
		tvProcessMoeny1 = (TextView) findViewById(R.id.tv_process1);
		tvSendFee1 = (TextView) findViewById(R.id.tv_send_fee1);
		tvOutFee1 = (TextView) findViewById(R.id.tv_out1);
		tvBaseSendFee1 = (TextView) findViewById(R.id.tv_base_price1);

		tvDataTitle2 = (TextView) findViewById(R.id.tv_title2);
		tvHaveMoeny2 = (TextView) findViewById(R.id.tv_have_moeny2);
		tvOrdeCounts2 = (TextView) findViewById(R.id.tv_all_price2);
		tvProcessMoeny2 = (TextView) findViewById(R.id.tv_process2);
		tvSendFee2 = (TextView) findViewById(R.id.tv_send_fee2);
		tvOutFee2 = (TextView) findViewById(R.id.tv_out2);
		tvBaseSendFee2 = (TextView) findViewById(R.id.tv_base_price2);

		btnBack = (Button) findViewById(R.id.title_bar_back_btn);
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Stays true while this activity exists and is cleared in onDestroy.
		app.orderListRun = true;
		initUI();
	}

	/**
	 * 获取结算数据
	 */
	public void GetHaveMoney() {
		// The dialog stays open until UIHandler handles a message, and each path through action
		// sends one.
		progressDialog = ProgressDialog.show(BusinessData.this, "",
				"获取数据中，请稍后...");
		HashMap<String, String> params = new HashMap<String, String>();
		// Needs app.userInfo to be set, because its userId is read directly.
		params.put("did", app.userInfo.userId);
		// A new HttpManager replaces the field on every call; action expects tag 1 for this reply.
		httpManager = new HttpManager(this, this, "/DeliverSettle?",
				params, 1, 1);
		httpManager.getApi();
	}

	protected void onPause() {
		super.onPause();
	}

	protected void onResume() {
		super.onResume();
		// Refreshes on every resume, including the first one after onCreate and a return from
		// Login.
		GetHaveMoney();
	}

	protected void onDestroy() {
		super.onDestroy();
		app.orderListRun = false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// If MainActivity is not flagged as running, it is started first; super still handles the
		// back key afterwards.
		if (keyCode == KeyEvent.KEYCODE_BACK && !app.mainRun) {
			app.mainRun = true;
			startActivity(new Intent(getApplication(), MainActivity.class));
		}
		return super.onKeyDown(keyCode, event);
	}

	private class UIHandler extends Handler {
		public static final int NET_ERROR = -1;
		public static final int UPDATE_ORDER_FAILD = -2;
		public static final int NO_NET_CONNECT = -3;
		public static final int KICK_DOWN = -4;// 被踢下线
		static final int SET_ORDER_LIST_ONLY = 2;
		public static final int GET_MONEY_OK = 3;// 获取金钱成功
		public static final int UPDATE_ORDER_SCUESS = 4;// 更新订单成功

		@Override
		public void handleMessage(Message msg) {

			// Runs for every message, so an error, an empty reply and a success all close the
			// dialog.
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			// A message whose what is still 0, as when the "data" array is empty, goes to default
			// and only closes the dialog.
			switch (msg.what) {
			case NET_ERROR:
				Toast.makeText(BusinessData.this, "数据或网络错误", 5).show();
				break;
			case UPDATE_ORDER_FAILD:
				Toast.makeText(BusinessData.this, errMsg, 15).show();
				break;
			case NO_NET_CONNECT:
				tvNotice.setVisibility(View.VISIBLE);
				tvNotice.setText("没有网络连接！网络暂时不可用");
				break;
			case KICK_DOWN:
				tvNotice.setVisibility(View.VISIBLE);
				tvNotice.setText("您在其他地方登陆，被踢下线了");
				break;
			case GET_MONEY_OK:

				// Order counts use %d and amounts use ￥%.2f, so an amount of 12.5 is shown as
				// ￥12.50, formatted in the default locale.
				tvDataTitle.setText(strTitle);
				tvOrdeCounts.setText((String.format("%d", nOrderCount)));// 订单数
				tvHaveMoeny.setText((String.format("￥%.2f", allMoeny)));// 提成
				tvProcessMoeny.setText((String.format("￥%.2f", dFoodMoeny)));// 商品总额
				tvSendFee.setText((String.format("￥%.2f", sendMoenyOfper)));// 服务费
				tvOutFee.setText((String.format("￥%.2f", beGetMoeny)));// 配送费
				tvBaseSendFee.setText((String.format("￥%.2f", moenyOfPer)));// 基本配送费

				tvDataTitle1.setText(strTitle1);
				tvOrdeCounts1.setText((String.format("%d", nOrderCount1)));// 订单数
				tvHaveMoeny1.setText((String.format("￥%.2f", allMoeny1)));// 提成
				tvProcessMoeny1.setText((String.format("￥%.2f", dFoodMoeny1)));// 商品总额
				tvSendFee1.setText((String.format("￥%.2f", sendMoenyOfper1)));// 服务费
				tvOutFee1.setText((String.format("￥%.2f", beGetMoeny1)));// 配送费
				tvBaseSendFee1.setText((String.format("￥%.2f", moenyOfPer1)));// 基本配送费

				tvDataTitle2.setText(strTitle2);
				tvOrdeCounts2.setText((String.format("%d", nOrderCount2)));// 订单数
				tvHaveMoeny2.setText((String.format("￥%.2f", allMoeny2)));// 提成
				tvProcessMoeny2.setText((String.format("￥%.2f", dFoodMoeny2)));// 商品总额
				tvSendFee2.setText((String.format("￥%.2f", sendMoenyOfper2)));// 服务费
				tvOutFee2.setText((String.format("￥%.2f", beGetMoeny2)));// 配送费
				tvBaseSendFee2.setText((String.format("￥%.2f", moenyOfPer2)));// 基本配送费
				break;
			case UPDATE_ORDER_SCUESS:
				// A successful update starts a fresh settlement request, which opens a new
				// progress dialog.
				GetHaveMoney(); // 刷新订单数据
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void action(int status, Object data, int tag) {
		// what starts at 0, which UIHandler treats as the default case.
		Message msg = new Message();
		if (status == HttpManager.SUCCESS) {
			String res = (String) data;
			try {
				JSONObject json = new JSONObject(res);
				switch (tag) {
				case 1:
					// Only an empty array is guarded. If there are fewer than three entries,
					// getJSONObject(1) or (2) throws JSONException and the catch sends NET_ERROR,
					// but the fields already read from the earlier entries keep their new values
					// without being shown.
					JSONArray jsonArr = json.getJSONArray("data");
					if (jsonArr.length() > 0) {

						strTitle = jsonArr.getJSONObject(0).getString(
								"LinkMan");
						allMoeny = jsonArr.getJSONObject(0).getDouble(
								"allwage");
						// allprice is read as a string. An empty string becomes 0 and any other
						// string is parsed, so "35.5" becomes 35.5.
						String strFoodMoeny = jsonArr.getJSONObject(0)
								.getString("allprice");
						if (strFoodMoeny.length() > 0) {
							dFoodMoeny = Double.parseDouble(strFoodMoeny);
						} else {
							dFoodMoeny = 0;
						}

						nOrderCount = jsonArr.getJSONObject(0).getInt(
								"allcount");
						beGetMoeny = jsonArr.getJSONObject(0).getDouble(
								"deliverpayweb");
						moenyOfPer = jsonArr.getJSONObject(0).getDouble(
								"basewage");
						sendMoenyOfper = jsonArr.getJSONObject(0).getDouble(
								"percentagewage");

						// Second entry, read with the same keys and the same empty-string rule.
						strTitle1 = jsonArr.getJSONObject(1).getString(
								"LinkMan");
						allMoeny1 = jsonArr.getJSONObject(1).getDouble(
								"allwage");
						String strFoodMoeny1 = jsonArr.getJSONObject(1)
								.getString("allprice");
						if (strFoodMoeny1.length() > 0) {
							dFoodMoeny1 = Double.parseDouble(strFoodMoeny1);
						} else {
							dFoodMoeny1 = 0;
						}

						nOrderCount1 = jsonArr.getJSONObject(1).getInt(
								"allcount");
						beGetMoeny1 = jsonArr.getJSONObject(1).getDouble(
								"deliverpayweb");
						moenyOfPer1 = jsonArr.getJSONObject(1).getDouble(
								"basewage");
						sendMoenyOfper1 = jsonArr.getJSONObject(1).getDouble(
								"percentagewage");

						// Third entry, read the same way.
						strTitle2 = jsonArr.getJSONObject(2).getString(
								"LinkMan");
						allMoeny2 = jsonArr.getJSONObject(2).getDouble(
								"allwage");
						String strFoodMoeny2 = jsonArr.getJSONObject(2)
								.getString("allprice");
						if (strFoodMoeny2.length() > 0) {
							dFoodMoeny2 = Double.parseDouble(strFoodMoeny2);
						} else {
							dFoodMoeny2 = 0;
						}

						nOrderCount2 = jsonArr.getJSONObject(2).getInt(
								"allcount");
						beGetMoeny2 = jsonArr.getJSONObject(2).getDouble(
								"deliverpayweb");
						moenyOfPer2 = jsonArr.getJSONObject(2).getDouble(
								"basewage");
						sendMoenyOfper2 = jsonArr.getJSONObject(2).getDouble(
								"percentagewage");
						// Set only after all three entries are read without an exception.
						msg.what = UIHandler.GET_MONEY_OK;
					}
					break;
				case 3:
					// state 1 leads to UPDATE_ORDER_SCUESS, which re-fetches the settlement. Any
					// other value stores the reply's "msg" in errMsg for the failure toast.
					int state = json.getInt("state");
					if (state == 1)
						msg.what = UIHandler.UPDATE_ORDER_SCUESS;
					else {
						msg.what = UIHandler.UPDATE_ORDER_FAILD;
						errMsg = json.getString("msg");
					}
					break;
				}


			} catch (JSONException e) {
				e.printStackTrace();
				// Replacing the message drops any what value already set, so a parse failure is
				// always reported as NET_ERROR.
				msg = new Message();
				msg.what = UIHandler.NET_ERROR;
			}
		} else {
			// Any non-SUCCESS status is also reported as NET_ERROR.
			msg = new Message();
			msg.what = UIHandler.NET_ERROR;
		}
		// Exactly one message is sent for each callback, and that message is what closes the
		// progress dialog.
		hander.sendMessage(msg);
	}
}
