/*
 * Runs the courier's home screen. It wires navigation tiles to the order, group-order, user and
 * settings screens, and shows whether the courier is accepting orders. onCreate registers one
 * UpdateReceiver for eight broadcast actions, then posts a status request and an update check.
 * Replies arrive in action(), which records state in myReciveType and errMsg and posts a code to
 * mHandler. Broadcasts become codes posted to hander; both are UIHandler instances, so every view
 * change happens in handleMessage on the main thread. Tapping the inactive status button sends the
 * opposite value, and on success action() flips myReciveType and the greeting is redrawn.
 */
package com.belvedor.MWDForDeliver;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belvedor.common.HjActivity;
import com.belvedor.common.OtherManager;
import com.belvedor.common.Preferences;
import com.belvedor.net.HttpManager;
import com.belvedor.net.HttpRequestListener;
import com.belvedor.util.HJAppConfig;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends HjActivity implements HttpRequestListener {

	private UpdateManager mUpdateManager;
	/**
	 * Receives codes derived from broadcasts; mHandler below receives HTTP reply codes and the
	 * offline code 333.
	 */
	public UIHandler hander;
	private UpdateReceiver updateReceiver;
	private TextView tv_myLocation;// 我的位置信息
	ArrayList<HashMap<String, Object>> lstImageItem = new ArrayList<HashMap<String, Object>>();// 存放数据
	Preferences prefrence;
	private TextView tvDow;// 休息
	private TextView tvUP;
	/**
	 * Read only when the SVN_GO progress dialog is built, so it must be set before
	 * showDialog(SVN_GO).
	 */
	private String dialogStr;
	private TextView tvMyInfo;
	/**
	 * Set by action() from the reply's msg field before OPT_ERROR is posted; the handler appends
	 * it to the error toast.
	 */
	private String errMsg;
	private static final String TAG = "MainActivity";
	HttpManager httpManager = null;// 网络接口

	private int action = 1;
	private TextView tvNotice;
	Activity mActivity = this;
	Handler mHandler = new UIHandler();
	/**
	 * The toggle in action() only produces 0 and 1, but a status reply of any value above -1 is
	 * stored as is, and any value other than 1 is drawn as resting.
	 */
	private int myReciveType;// 0:休息；1接单

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_activity);// 设置显示的界面
		app.mainRun = true;
		Log.v(TAG, "onCreate");
		Init();
		// Must run before the registerReceiver calls below, since UpdateReceiver posts to this
		// field and would otherwise find it null.
		hander = new UIHandler();

		// 注册广播 更新位置
		updateReceiver = new UpdateReceiver();
		IntentFilter upLocationFilter = new IntentFilter(HJAppConfig.UP_LOCATION);
		// The same receiver is registered once per action; the single unregisterReceiver in
		// onDestroy removes every one of these registrations.
		registerReceiver(updateReceiver, upLocationFilter);

		// 注册广播 没能接通
		IntentFilter noConnectFilter = new IntentFilter(HJAppConfig.NO_CONNECT);
		registerReceiver(updateReceiver, noConnectFilter);

		IntentFilter netErrorFilter = new IntentFilter(HJAppConfig.NET_ERROR);
		registerReceiver(updateReceiver, netErrorFilter);

		IntentFilter loginFailedFilter = new IntentFilter(HJAppConfig.LOGIN_FAILD);
		registerReceiver(updateReceiver, loginFailedFilter);

		IntentFilter loginSuccessFilter = new IntentFilter(HJAppConfig.LOGIN_SUCCESS);
		registerReceiver(updateReceiver, loginSuccessFilter);

		IntentFilter netOkFilter = new IntentFilter(HJAppConfig.NET_OK);
		registerReceiver(updateReceiver, netOkFilter);

		IntentFilter newOrder = new IntentFilter(HJAppConfig.NEW_ORDER);
		registerReceiver(updateReceiver, newOrder);

		IntentFilter newMsg = new IntentFilter(HJAppConfig.NEW_OTER_MSG);
		registerReceiver(updateReceiver, newMsg);

		OnClickListener llClickListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent;
				switch (v.getId()) {
				case R.id.ll_add_order:
					intent = new Intent(MainActivity.this, GroubOrderList.class);
					intent.putExtra("isGroup", true);
					mActivity.startActivity(intent);
					break;
				case R.id.rl_order:
					intent = new Intent(MainActivity.this, OrderList.class);
					intent.putExtra("isGroup", false);
					mActivity.startActivity(intent);
					break;
				case R.id.rl_user:
					// A userId of "0" opens Login with isFinish set; any other id opens the user
					// center.
					if (app.userInfo.userId.equals("0")) {
						intent = new Intent(MainActivity.this, Login.class);
						intent.putExtra("isFinish", true);
						mActivity.startActivity(intent);
					} else {
						intent = new Intent(MainActivity.this, UserCenterIndex.class);
						mActivity.startActivity(intent);
					}
					break;
				case R.id.ll_system:
					intent = new Intent(MainActivity.this, SystemSet.class);
					mActivity.startActivity(intent);
					break;
				default:
					break;
				}
			}
		};
		((LinearLayout) findViewById(R.id.ll_add_order)).setOnClickListener(llClickListener);
		((LinearLayout) findViewById(R.id.rl_order)).setOnClickListener(llClickListener);
		((LinearLayout) findViewById(R.id.rl_user)).setOnClickListener(llClickListener);
		((LinearLayout) findViewById(R.id.ll_system)).setOnClickListener(llClickListener);

		prefrence = Preferences.getInstance(this);
		Log.v(TAG, "end");

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// getInt returns 0 when MSGType is absent, so any extras bundle without that key also
			// opens the plain order list; values other than 0 and 1 open nothing.
			switch (bundle.getInt("MSGType")) {
			case 0:
				Intent intent = new Intent(this, OrderList.class);
				intent.putExtra("isGroup", false);
				startActivity(intent);
				break;
			case 1:
				Intent intennew = new Intent(this, GroubOrderList.class);
				intennew.putExtra("isGroup", true);
				mActivity.startActivity(intennew);
				break;
			default:
				break;
			}
		}

		// When offline, code 333 makes the handler show the no-network dialog.
		if (!isConnectInternet()) {
			Message message = new Message();
			message.what = 333;
			mHandler.sendMessage(message);
		}

		// tvNotice is visible only after NO_NET_CONNECT or KICK_DOWN, and a tap then opens Login
		// with relogin set to "1".
		tvNotice.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this, Login.class);
				intent.putExtra("relogin", "1");
				startActivity(intent);
			}
		});
		// action() treats tag 1 as the receive-status reply and tag 2 as the update-check reply.
		GetUserInfo();
		CheckUpdate();

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void action(int code, Object obj, int tag) {
		Message message = new Message();
		if (code == HttpManager.SUCCESS) {
			String json = (String) obj;
			try {
				JSONObject jsonObject = new JSONObject(json);
				int state = jsonObject.getInt("state");
				switch (tag) {
				case 1:// 获取接单状态
					// Any non-negative state, not only 0 or 1, is taken as the receive type; a
					// negative state is a failure carrying a msg.
					if (state > -1) {
						myReciveType = state;
						message.what = UIHandler.GET_REV_TYPE_SUCESS;
					} else {
						message.what = UIHandler.OPT_ERROR;
						errMsg = jsonObject.getString("msg");
					}
					break;
				case 2:
					// Only state 1 raises the new-version dialog; otherwise what stays 0 and the
					// message is ignored.
					if (state == 1) {
						message.what = DOWN_GO;
						Log.v("MainActivity", "mHandler.sendMessage(323)");
					}

					break;
				case 3:
					if (state == 1) {
						// Toggles 0 and 1 without a branch: 1 becomes 0 and then stays 0, and 0
						// becomes -1 and then 1.
						myReciveType--;
						myReciveType *= -1;
						message.what = UIHandler.GET_REV_TYPE_SUCESS;
					} else {
						message.what = UIHandler.OPT_ERROR;
						errMsg = jsonObject.getString("msg");
					}
					break;
				default:
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				message.what = UIHandler.NET_ERROR;

			}
		} else {
			message.what = UIHandler.NET_ERROR;

		}
		// The progress dialog from changeRecType is removed for every tag-3 reply, success or not;
		// removeDialog also drops the cached instance, so the next showDialog rebuilds it with the
		// current dialogStr.
		if (tag == 3) {
			MainActivity.this.removeDialog(SVN_GO);
		}
		mHandler.sendMessage(message);

	}

	// 获取最新信息
	private void GetUserInfo() {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("password", app.userInfo.sPassword);
		map.put("mobilenumber", app.userInfo.sUserName);
		httpManager = new HttpManager(MainActivity.this, this, "/mobileapp/getAllowReceiveOrder.aspx?", map, 1, 1);
		httpManager.postRequest();
	}

	/**
	 * Shows the progress dialog and posts the opposite of the current type as AllowYN; action()
	 * handles the reply under tag 3.
	 */
	private void changeRecType() {
		dialogStr = "更新中，请稍后。。。。！";
		showDialog(SVN_GO);
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("password", app.userInfo.sPassword);
		map.put("mobilenumber", app.userInfo.sUserName);
		// (type - 1) * -1 maps 0 to 1 and 1 to 0, the same flip action() applies on success.
		map.put("AllowYN", ((myReciveType - 1) * -1) + "");
		httpManager = new HttpManager(MainActivity.this, this, "/mobileapp/AllowReceiveOrder.aspx?", map, 1, 3);
		httpManager.postRequest();
	}

	// 检测更新
	private void CheckUpdate() {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("version", app.version);
		// Sends the installed version with a GET; a state of 1 in the reply triggers the DOWN_GO
		// dialog.
		httpManager = new HttpManager(MainActivity.this, this, "APP/Android/Deliver/CheckUpdate.aspx?", map, 2, 2);
		httpManager.getRequest();
	}

	/**
	 * Maps message codes to UI changes. Codes are posted by action(), UpdateReceiver and the
	 * offline check in onCreate.
	 */
	private class UIHandler extends Handler {

		protected static final int NET_ERROR = -1;
		protected static final int LOGIN_SUCCESS = 1;
		static final int DO_GET_LOCATION_SUCCESS = 2;
		public static final int NO_NET_CONNECT = -5;
		public static final int NET_OK = 3;
		public static final int NEW_ORDER = 4;
		public static final int NEW_MSG = 5;
		public static final int GET_REV_TYPE_SUCESS = 6;
		public static final int OPT_ERROR = 7;
		protected static final int HAVE_LOGIN = -3;
		public static final int KICK_DOWN = -4;
		protected static final int START_SERVER_FAILD = -2;

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HAVE_LOGIN:
				OtherManager.Toast(MainActivity.this, getResources().getString(R.string.login_kick_down));
				break;
			case NO_NET_CONNECT:
				tvNotice.setVisibility(View.VISIBLE);
				tvNotice.setText(getResources().getString(R.string.main_no_net));
				break;
			case NET_OK:
				tvNotice.setVisibility(View.GONE);
				break;
			case NET_ERROR:
				Toast.makeText(MainActivity.this, "网络或数据错误", 15).show();
				break;
			case DO_GET_LOCATION_SUCCESS:
				// Appends the address held by app.webSocketServer after an UP_LOCATION broadcast.
				tv_myLocation.setText(getResources().getString(R.string.main_user_location) + app.webSocketServer.addressString);
				break;
			case NEW_ORDER:
				app.orderListRun = true;
				Intent intent = new Intent(MainActivity.this, OrderList.class);
				intent.putExtra("isGroup", false);
				startActivity(intent);
				break;
			case NEW_MSG:
				Intent intent2 = new Intent(MainActivity.this, GroubOrderList.class);
				intent2.putExtra("isGroup", true);
				startActivity(intent2);
				break;
			case DOWN_GO:
				showDialog(MainActivity.DOWN_GO);
				break;
			case 333:
				showDialog(333);
				break;
			case KICK_DOWN:
				tvNotice.setVisibility(View.VISIBLE);
				tvNotice.setText(getResources().getString(R.string.login_kick_down));
				break;

			case OPT_ERROR:
				Toast.makeText(MainActivity.this, "错误" + errMsg, 15).show();
				break;
			case GET_REV_TYPE_SUCESS:
				// 更新类型
				String TextString;
				// Type 1 greys tvUP and highlights tvDow, the button that switches to resting; any
				// other value shows the reverse with the resting text.
				if (myReciveType == 1) {
					tvUP.setBackgroundResource(R.drawable.btn_onscreen_disabled);
					tvDow.setBackgroundResource(R.drawable.index_bg_01);
					TextString = String.format("你好，%s（<font color='red'><b>接单中</b></font>）", app.userInfo.userName);
				} else {
					tvDow.setBackgroundResource(R.drawable.btn_onscreen_disabled);
					tvUP.setBackgroundResource(R.drawable.index_bg_03);
					TextString = String.format("你好，%s（<font color='red'><b>休息中</b></font>）", app.userInfo.userName);
				}
				// Html.fromHtml renders the red bold status inside the greeting.
				tvMyInfo.setText(Html.fromHtml(TextString));
				break;
			}
		}
	};

	/**
	 * Binds the views and click handlers; it must run before tvNotice and the other view fields
	 * are used later in onCreate and by the handler.
	 */
	private void Init() {
		tvUP = (TextView) findViewById(R.id.tv_up);
		tvUP.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each button acts only when it would switch to the other state. Before the first
				// status reply myReciveType is still 0, so a tap on tvUP requests accepting.
				if (myReciveType == 0) {
					changeRecType();
				}

			}
		});
		tvDow = (TextView) findViewById(R.id.main_dow);
		tvDow.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (myReciveType == 1) {
					changeRecType();
				}
			}
		});

		tvNotice = (TextView) findViewById(R.id.tv_error);

		tv_myLocation = (TextView) findViewById(R.id.main_location);
		tvMyInfo = (TextView) findViewById(R.id.tv_hello);
		tv_myLocation.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				UpLocation();
			}
		});

		tv_myLocation.setText("您的位置：");
		tvMyInfo.setText(getResources().getString(R.string.main_hello) + app.userInfo.userName);
	}

	// 请求重新定位
	private void UpLocation() {
		// The placeholder stays until an UP_LOCATION broadcast makes the handler show the new
		// address.
		tv_myLocation.setText(getResources().getString(R.string.main_location_updata));
		Intent intent = new Intent(HJAppConfig.RE_LOCATION);
		sendBroadcast(intent);
	}

	/**
	 * These ids share the handler's switch with the UIHandler codes (-5 to 7) and the offline code
	 * 333, so they must not equal any of them.
	 */
	private static final int DOWN_GO = 323;
	private static final int SVN_GO = 322;

	@Override
	protected Dialog onCreateDialog(int id) {
		// Runs on the first showDialog for each id, and the result is cached until removeDialog;
		// an unknown id returns null.
		Dialog dialog = null;
		if (id == DOWN_GO) {

			dialog = new AlertDialog.Builder(this).setTitle(this.getResources().getString(R.string.public_notice)).setMessage(this.getResources().getString(R.string.main_have_new_version))
					.setPositiveButton(this.getResources().getString(R.string.public_ok), new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							DownLoad();

						}

					}).setNegativeButton(this.getResources().getString(R.string.public_cancel), null).create();
		} else if (id == 333) {

			dialog = new AlertDialog.Builder(this).setTitle(this.getResources().getString(R.string.public_notice)).setMessage(getResources().getString(R.string.main_no_net))
					.setPositiveButton(this.getResources().getString(R.string.public_ok), null).setNegativeButton(this.getResources().getString(R.string.public_cancel), null).create();
		} else if (id == SVN_GO) {
			// Uses dialogStr as it is at creation time.
			dialog = OtherManager.createProgressDialog(this, dialogStr);

		}

		return dialog;

	}

	// 结束服务

	@Override
	protected void onDestroy() {

		super.onDestroy();
		// Stops location and the server loop only if the server exists, then clears mainRun.
		if (app.webSocketServer != null) {
			app.webSocketServer.StopGPS();
			app.webSocketServer.NORun();
		}
		app.mainRun = false;
		this.unregisterReceiver(updateReceiver);

	}

	private void DownLoad() {

		// Dismisses and discards the prompt before UpdateManager starts its own update check.
		MainActivity.this.removeDialog(DOWN_GO);
		mUpdateManager = new UpdateManager(MainActivity.this);
		mUpdateManager.checkUpdateInfo();
	}

	/*****************************************************************
	 * 功 能： 广播接受
	 *****************************************************************/

	class UpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context content, Intent intent) {
			Message mobileMsg = new Message();
			if (intent.getAction().equals(HJAppConfig.UP_LOCATION)) {
				mobileMsg.what = UIHandler.DO_GET_LOCATION_SUCCESS;

			} else if (intent.getAction().equals(HJAppConfig.NO_CONNECT)) {
				mobileMsg.what = UIHandler.NO_NET_CONNECT;
			} else if (intent.getAction().equals(HJAppConfig.NET_OK)) {
				mobileMsg.what = UIHandler.NET_OK;
			} else if (intent.getAction().equals(HJAppConfig.LOGIN_SUCCESS)) {
				mobileMsg.what = UIHandler.LOGIN_SUCCESS;
			} else if (intent.getAction().equals(HJAppConfig.LOGIN_FAILD)) {

			} else if (intent.getAction().equals(HJAppConfig.NET_ERROR)) {
				mobileMsg.what = UIHandler.NET_ERROR;
			} else if (intent.getAction().equals(HJAppConfig.NEW_ORDER)) {
				mobileMsg.what = UIHandler.NEW_ORDER;
			} else if (intent.getAction().equals(HJAppConfig.NEW_OTER_MSG)) {
				mobileMsg.what = UIHandler.NEW_MSG;
			}
			hander.sendMessage(mobileMsg);
		}
	}

	// 退出处理
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 当用户是主页面并点击退按钮
		if (keyCode == event.KEYCODE_BACK) {
			// Back finishes the activity and returns true so the key is consumed; other keys get
			// the default handling.
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 判断是否有网络连接
	 * 
	 * @return
	 */
	public boolean isConnectInternet() {
		ConnectivityManager conManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when there is no default network, which is reported as
		// offline.
		NetworkInfo networkInfo = conManager.getActiveNetworkInfo();
		if (networkInfo != null) { // 注意，这个判断一定要的哦，要不然会出现令人头疼的problem
			return networkInfo.isAvailable();
		}
		return false;
	}

}
