/*
 * Base activity that the app's screens extend to share lifecycle setup. onCreate forces portrait
 * with no title bar, installs a crash handler, registers with the application object, revives the
 * websocket service and listens for new-version and kick-down broadcasts. onResume and onPause
 * keep the application's current-activity pointer paired. Broadcasts are posted to a Handler
 * created in onCreate, which shows the update dialog or sends the user back to Login. Menu item
 * ids are string hash codes, recomputed wherever items are looked up.
 */
package com.belvedor.common;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import com.baidu.navisdk.R;
import com.belvedor.MWDForDeliver.EasyEatApplication;
import com.belvedor.MWDForDeliver.Login;
import com.belvedor.MWDForDeliver.MainActivity;
import com.belvedor.MWDForDeliver.UpdateManager;
import com.belvedor.MWDForDeliver.UserCenterIndex;
import com.belvedor.util.HJAppConfig;
import com.mobclick.android.MobclickAgent;

public class HjActivity extends Activity {
	public EasyEatApplication app = null;
	public boolean isBack = true;// 是否后台运行程序
	private baseReceiver bReceiver;// 接收系统发送来的广播
	private BaseHandler bHandler;
	public AlertDialog dialog;
	private UpdateManager mUpdateManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);//设定屏幕方向，强制竖屏
		// Must run before any setContentView, so subclasses have to set their layout after calling
		// super.onCreate, or Android throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);//不显示标题栏
		// 设置自定义异常
		Thread.setDefaultUncaughtExceptionHandler(
				new MyCustomExceptionHandler(this));
		// 取得application资源
		app = (EasyEatApplication) this.getApplication();
		app.addActivity(this);
		
		//如果websocket还在线的话，让webscoket继续维持，启动地图
		if (app.webSocketServer!= null) {
			app.webSocketServer.ONRun();
			app.webSocketServer.StartLocation();
		}
		
		// Created before the receiver is registered, so onReceive never sees a null handler.
		bHandler=new BaseHandler();
		//注册广播监听新版本
		bReceiver = new baseReceiver();
		IntentFilter newAppFilter = new IntentFilter(HJAppConfig.NEW_APP);
        // The same receiver instance is registered again below with a second filter; the single
        // unregisterReceiver in onDestroy removes both registrations.
        registerReceiver(bReceiver, newAppFilter);
        
        // Login screens skip the kick-down filter, so a kick-down broadcast never makes a Login
        // screen launch Login again.
        if(!(this instanceof Login)){
        	//注册广播监听轮询方式用户被踢
	        IntentFilter kickDownFilter = new IntentFilter(HJAppConfig.KICK_DOWN);
	        registerReceiver(bReceiver, kickDownFilter);
        }
	}

	/**
	 * True when the top activity of the most recent task belongs to this app's package.
	 */
	private boolean isRunningForeground(Context context) {
		ActivityManager am = (ActivityManager) context
				.getSystemService(ACTIVITY_SERVICE);
		ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
		String currentPackageName = cn.getPackageName();
		if (!TextUtils.isEmpty(currentPackageName)
				&& currentPackageName.equals(getPackageName())) {
			return true;
		}
		return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(bReceiver);
		System.gc();
		// Clears the pointer only if this screen still holds it, so a screen that resumed in
		// between keeps its entry.
		if (app.currentActivity == this)
			app.setCurrentActivity(null);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Needed because startActivity reorders existing instances to the front, which delivers
		// new intents here; later getIntent calls then see the newest one.
		this.setIntent(intent);
	}

	@Override
	public void finish() {
		super.finish();
	}

	/**
	 * Relies on dialog having been built by the NEW_APP case before the positive button could call
	 * this.
	 */
	private void DownLoad() {
		dialog.cancel();
		mUpdateManager = new UpdateManager(HjActivity.this);
	    mUpdateManager.checkUpdateInfo();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		if (powerManager.isScreenOn()) {// 系统是否解锁
			if (isBack)// 当前页面是否在后台运行程序
			{
				isRunningForeground(this);// 程序是否在前台运行
			}
		}
		MobclickAgent.onPause(this);
		// Pairs with onResume, which sets the pointer again.
		app.setCurrentActivity(null);
	}

	@Override
	public void startActivity(Intent intent) {
		// Every launch from these screens, including menu and kick-down launches, brings an
		// existing instance of the target forward instead of stacking a new one.
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		super.startActivity(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		app.setCurrentActivity(this);
		MobclickAgent.onResume(this);
		// 检测软件更新
		if (app.isNewVesion) {
			// Shows the update prompt again on each resume while the application still flags a
			// newer version.
			bHandler.sendEmptyMessage(BaseHandler.NEW_APP);
		}

	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = super.onCreateOptionsMenu(menu);
		// Ids are the strings' hash codes; onPrepareOptionsMenu and onOptionsItemSelected
		// recompute the same hashes to match items.
		menu.add(0, "home".hashCode(), 0, "首页").setIcon(
				R.drawable.nsdk_drawable_rg_bg_space_search_catalog_prj_pressed_night);
		// A userId of "0" counts as logged out and gets Login, otherwise the member centre;
		// userInfo and its userId must be non-null here.
		if (app.userInfo.userId.equals("0")) {
			menu.add(0, "login".hashCode(), 1, "登录").setIcon(
					R.drawable.nsdk_drawable_rg_bg_zoomin_prj_left_normal);
		} else {
			menu.add(0, "usercenter".hashCode(), 2, "会员中心").setIcon(
					R.drawable.nsdk_drawable_rg_bg_zoomin_prj_left_pressed);
		}
		return result;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem("home".hashCode());
		// The home item is hidden while already on MainActivity.
		if (this instanceof MainActivity) {
			item.setVisible(false);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int option_id = item.getItemId();
		int i_home = "home".hashCode();
		int i_login = "login".hashCode();
		int i_usercenter = "usercenter".hashCode();
		if (option_id == i_home) {
			Intent intent = new Intent(this, MainActivity.class);
			this.startActivity(intent);
		}
		if (option_id == i_login) {
			Intent intent = new Intent(this, Login.class);
			this.startActivity(intent);
		}
		if (option_id == i_usercenter) {
			Intent intent = new Intent(this, UserCenterIndex.class);
			this.startActivity(intent);
		}
		return super.onOptionsItemSelected(item);
	}

	// //////////异步任务机制入口//////////////
	// android通过handler机制来完成异步功能
	private class BaseHandler extends Handler {

		public static final int NEW_APP = 0x01;
		private static final int KICK_DOWN = 0x02;

		@Override
		public void handleMessage(Message msg) {
			// // 消息类型
			switch (msg.what) {

			//最新版本下载
			case NEW_APP:
				DialogInterface.OnClickListener ocListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						DownLoad();
					}
				};
				// Kept in the field so DownLoad can cancel it; the negative button has no
				// listener, so it only dismisses the dialog.
				dialog = new AlertDialog.Builder(HjActivity.this)
						.setTitle(
								getResources().getString(
										R.string.nsdk_string_rg_navi_status_gps_waiting))
						.setMessage(
								getResources().getString(
										R.string.nsdk_string_common_alert_download))
						.setPositiveButton(
								getResources().getString(
										R.string.nsdk_string_rg_guidance_in_process),
								ocListener)
						.setNegativeButton(
								getResources().getString(
										R.string.nsdk_string_rg_exit_check),
								null).create();
				dialog.show();
				break;
				
			//如果用户在别的地方登录了，踢下此用户
			case KICK_DOWN:
				// The flag lives on the shared application object, so kick-down broadcasts
				// reaching several screens open Login only once.
				if(!app.startLogin){
					app.startLogin=true;
					// Goes through this activity's startActivity override, so the reorder flag is
					// added; the kickDown extra tells Login why it opened.
					Intent intentdown = new Intent(app, Login.class);
					intentdown.putExtra("kickDown", true);
					startActivity(intentdown);
					if(app.webSocketServer!=null){
						app.webSocketServer.LogoOut();
				    }
				}
				break;
			}
		}
	}

	// 接收广播
	class baseReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the two registered actions arrive here; each is handed to the handler rather
			// than acted on directly.
			if (intent.getAction().equals(HJAppConfig.NEW_APP))
			{
				bHandler.sendEmptyMessage(BaseHandler.NEW_APP);
			}else if(intent.getAction().equals(HJAppConfig.KICK_DOWN)){
				bHandler.sendEmptyMessage(BaseHandler.KICK_DOWN);
			}
		}
	}
	
}
