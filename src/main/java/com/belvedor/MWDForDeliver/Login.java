/*
 * Runs the delivery app's login screen. onCreate registers a broadcast receiver, wires the city,
 * login and register buttons, and logs in at once when saved credentials and a city exist. A login
 * starts LoginThread, which checks or opens the app's web socket connection. The thread and
 * UpdateReceiver never touch views; they post result codes to UIHandler. UIHandler, created on the
 * main thread, closes the progress dialog and then shows a toast or opens MainActivity.
 */
package com.belvedor.MWDForDeliver;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.belvedor.common.HjActivity;
import com.belvedor.common.NetManager;
import com.belvedor.common.OtherManager;
import com.belvedor.util.HJAppConfig;

import java.util.List;

import org.json.JSONObject;

public class Login extends HjActivity {
	
	/**
	 * Created in onCreate on the main thread, so its handleMessage runs there even when
	 * LoginThread sends the message.
	 */
	private UIHandler hander;
	private EditText userNameEditText, passwordEditText;
	private String userid, state;
	private static final String TAG = "Login";
	private TextView tvCity;
	private UpdateReceiver updateReceiver; 
	private TextView tvNotice; 
	/**
	 * Time in milliseconds of the last back press that only showed the exit notice; onKeyDown
	 * reads it to detect a second press.
	 */
	private Long lastBackTime = 0L;
	
	/**
	 * Set by DoLogin and dismissed by UIHandler on any message, so each login path must end by
	 * posting some message.
	 */
	ProgressDialog progressDialog = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		
		Bundle bunde = this.getIntent().getExtras();
		if(bunde!=null){
			// A kick-down flag passed in the intent is kept on app. The auto-login below then
			// shows a notice instead of logging in again.
			app.bKickDown = bunde.getBoolean("kickDown");
		}
		// 注册Receiver
		updateReceiver = new UpdateReceiver(); 
		IntentFilter netErrorFilter = new IntentFilter(HJAppConfig.NET_ERROR);   
		registerReceiver(updateReceiver, netErrorFilter);
		IntentFilter loginFailedFilter = new IntentFilter(HJAppConfig.LOGIN_FAILD);   
		registerReceiver(updateReceiver, loginFailedFilter);
		IntentFilter loginSuccessFilter = new IntentFilter(HJAppConfig.LOGIN_SUCCESS);   
		registerReceiver(updateReceiver, loginSuccessFilter);
		IntentFilter kickDownFilter = new IntentFilter(HJAppConfig.KICK_DOWN);   
		registerReceiver(updateReceiver, kickDownFilter);
		setContentView(R.layout.login);
		hander = new UIHandler();
		tvCity = (TextView)findViewById(R.id.register_name_et);
		tvCity.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				GotoCity();
			}});
		userNameEditText = (EditText)findViewById(R.id.login_account_et);
		passwordEditText = (EditText)findViewById(R.id.login_password_et);
		tvNotice = (TextView)this.findViewById(R.id.tv_error);
		
		Button btnregist = (Button)findViewById(R.id.login_register_btn);
		Button btnlogin = (Button)findViewById(R.id.login_btn);
		btnlogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// A city counts as chosen when its ID has at least three characters and its name
				// is not empty. Otherwise the user is sent to the city picker instead of logging
				// in.
				if (app.useLocation != null 
						&& app.useLocation.getCityID() != null
						&& app.useLocation.getCityID().length()>=3
						&& app.useLocation.getCityName()!=null
						&& app.useLocation.getCityName().length()>=1)
				{
					app.userInfo.userName = userNameEditText.getText().toString().trim();
					// The password field shows a fixed mask when a saved password was filled in.
					// If the text still equals that mask, the stored password is kept. Any other
					// text replaces it.
					if (!passwordEditText.getText().toString().equals("****************"))
						app.userInfo.password = passwordEditText.getText().toString().trim();
					if (app.userInfo.userName.length() <= 0) {
						showDialog(110);
					} else if (app.userInfo.password.length() <= 0) {
						showDialog(111);
					} else DoLogin();
				}
				else{
					Toast.makeText(getApplicationContext(), "请选择城市！", 15).show();
					GotoCity();
				}
			}
		});
		btnregist.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Login.this, Regedit.class);
				startActivity(intent);
			}
		});
		
		// Auto-login needs a saved username and password and a city ID longer than three
		// characters. For example, a three-character ID passes the button check above but not this
		// one.
		if (app.userInfo!=null && !app.userInfo.password.equals("")&&!app.userInfo.userName.equals("")
				&& app.useLocation !=null && app.useLocation.getCityID() != null
				&& app.useLocation.getCityID().length()>3 && app.useLocation.getCityName() != null
				&& app.useLocation.getCityName().length()>0)
		{
			userNameEditText.setText(app.userInfo.userName);
			// Shows the mask rather than the real password; the login button's check relies on
			// this exact text.
			passwordEditText.setText("****************");
			if(app.bKickDown){
				tvNotice.setVisibility(View.VISIBLE);
				tvNotice.setText(this.getResources().getString(R.string.login_kick_down));
			}else
				DoLogin();
		}
	}
	
	/**
	 * isReturn is true, so the picker is expected to come back here. onResume then shows the
	 * chosen city.
	 */
	protected void GotoCity(){
		Intent intent = new Intent(this, SelCity.class);
		intent.putExtra("isSearch", false);
		intent.putExtra("isReturn", true);
		startActivity(intent);
	}
	
	protected void exit(){
		if(app.webSocketServer!=null)
			app.webSocketServer.LogoOut();
		this.finish();
		app.exit();
	}
	
	/**
	 * Two back presses within one second quit the app. Example: a press at 5000 ms stores 5000 and
	 * shows the notice. A press at 5600 ms gives 600, which is not above 1000, so the service is
	 * stopped and exit runs.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
		if (keyCode == KeyEvent.KEYCODE_BACK) { 
			Long time = System.currentTimeMillis();
			if((time-lastBackTime)>1000){//判断间隔
				lastBackTime = time ;
				Toast.makeText(this, this.getResources().getString(R.string.public_exit_notice), 5).show(); 
			}
			else{
				if(app.webSocketServer!=null){
					app.webSocketServer.stopSelf();
				}
				exit();
				this.finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		this.unregisterReceiver(updateReceiver);
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		// isBack belongs to the base class and is cleared each time the screen returns.
		isBack = false;
		// Refreshes the city label from app.useLocation, for example after returning from the
		// picker, using the same longer-than-three rule as auto-login.
		if (app.useLocation != null 
				&& app.useLocation.getCityID() != null
				&& app.useLocation.getCityID().length()>3
				&& app.useLocation.getCityName()!=null
				&& app.useLocation.getCityName().length()>0)
		{
			tvCity.setText(app.useLocation.getCityName());
		}
	}
	
	@Override 
	protected Dialog onCreateDialog(int id) { 
		Dialog dialog = null; 
		switch(id) { 
		// Dialog 110 covers an empty username and 111 an empty password. Each OK button calls
		// removeDialog, so the dialog is rebuilt on the next showDialog, and focus moves to the
		// field to fix.
		case 110: { 
			AlertDialog.Builder builder = new 
			AlertDialog.Builder(this).setTitle(getResources().getString(R.string.public_notice)).
			setMessage(getResources().getString(R.string.login_status_null_username_or_password)); 
			DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() { 
				@Override 
				public void onClick(final DialogInterface dialog, final int which) { 
					removeDialog(110); 
					userNameEditText.requestFocus();
				} 
			}; 
			builder.setPositiveButton(getResources().getString(R.string.public_ok), l); 
			dialog = builder.create(); 
			break; 
		} 
		case 111: { 
			AlertDialog.Builder builder = new 
			AlertDialog.Builder(this).setTitle(getResources().getString(R.string.public_notice)).
			setMessage(getResources().getString(R.string.login_status_invalid_username_or_password)); 
			DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() { 
				@Override 
				public void onClick(final DialogInterface dialog, final int which) { 
					removeDialog(111); 
					passwordEditText.requestFocus();
				} 
			}; 
			builder.setPositiveButton(getResources().getString(R.string.public_ok), l); 
			dialog = builder.create(); 
			break; 
		} 
		
		default: 
			break; 
		} 
		return dialog; 
	}
	
	/**
	 * Runs a blocking HTTP GET, so it must not run on the main thread. Spaces are removed from the
	 * username and password before they go into the query string. The JSON reply must contain
	 * userid, state and name, or getString throws.
	 */
	private void HttpLogin()
	{	
	    Log.v(TAG,"连接网络获取数据开始");
		
		NetManager netManager = NetManager.getInstance(this.getApplicationContext());
		String strUrl = HJAppConfig.URL + "/App/Android/Deliver/Login.aspx?username="+app.userInfo.userName.replace(" ", "")+"&password="+app.userInfo.password.replace(" ", "");	
		Log.v(TAG,"new JSONObject");
		Message msg = new Message();
		
			try {	
					String result = netManager.dogetAsString(strUrl);
					Log.v(TAG,result);
			
					JSONObject json = new JSONObject(result);
					userid				= json.getString("userid");
					state			= json.getString("state");
					String trueName = json.getString("name");
					
					if(OtherManager.DEBUG) Log.v(TAG,"连接网络获取数据结束1:"+userid + " username:"+app.userInfo.userName);
					// The returned ID and real name are saved through OtherManager and copied onto
					// app before the state is checked, so they are stored even when state is not
					// "1".
					OtherManager.saveUserIDAndName(this, userid, app.userInfo.userName, trueName);
					app.userId = userid;
					app.trueName = trueName;
					// Debug only: looks at up to 30 running services and may call startService for
					// OrderNoticeService while walking them.
					if(OtherManager.DEBUG){
						ActivityManager am = (ActivityManager)getApplication().getSystemService(ACTIVITY_SERVICE);
						List<ActivityManager.RunningServiceInfo> appTasks = am.getRunningServices(30);
						
						for(ActivityManager.RunningServiceInfo rsi : appTasks){
							if(rsi.service.getClassName().equals("OrderNoticeService")){
								
							}else{
								Intent intentOrderNotice = new Intent(this,OrderNoticeService.class);
								this.startService(intentOrderNotice);
								Log.v("StartApp", "startService(OrderNoticeService)");
							}
						}
						Log.v(TAG,"连接网络获取数据结束2:"+app.userId + " username:"+app.userName);
					}
					Log.v(TAG,"2111111111");
					// Only a state of exactly "1" counts as success; any other value posts
					// LOGIN_FAILD.
					if(state.equals("1")){
						Log.v(TAG,"311111111");
						msg.what = UIHandler.LOGIN_SUCCESS;
						Log.v(TAG, "hander.sendMessage(LOGIN_SUCCESS)");
					}else{
						msg.what = UIHandler.LOGIN_FAILD;
						Log.v(TAG,"hander.sendMessage(LOGIN_FAILD)");
					}	
			} catch (Exception e) {
				
				
				// On any exception msg.what stays 0. The handler then only closes the progress
				// dialog and shows nothing else.
				Log.v(TAG, e.getMessage());
			}
			
			hander.sendMessage(msg);
		
	}
	
	public void DoLogin() {
		try {
			// A failure to show the progress dialog is ignored, and the login thread starts
			// anyway.
			progressDialog = ProgressDialog.show(this,"", this.getResources().getString(R.string.login_status_logging_in));
		} catch (Exception ex) { 
		} 
		
		LoginThread loginThread = new LoginThread();
		loginThread.start();
	}
	private class LoginThread extends Thread{
		
		/**
		 * There are three outcomes. No server object posts START_SERVER_FAILD. An existing login
		 * posts LOGIN_SUCCESS at once. A failed ConnectServer posts NET_ERROR. When ConnectServer
		 * returns true, nothing is posted here, so the progress dialog stays open until some later
		 * message reaches the handler.
		 */
		public void run(){	
			if(app.webSocketServer!=null){
				if(!app.webSocketServer.GetLoginState()){
					if(!app.webSocketServer.ConnectServer(HJAppConfig.DOMAIN,HJAppConfig.WEBPORT,app.userInfo)){
						Message msg = new Message();
						msg.what=UIHandler.NET_ERROR;
						hander.sendMessage(msg);
					}
				}else{
					Message msg = new Message();
					msg.what=UIHandler.LOGIN_SUCCESS;
					hander.sendMessage(msg);
				}
			}else{
				Message msg = new Message();
				msg.what=UIHandler.START_SERVER_FAILD;
				hander.sendMessage(msg);
			}
			Log.v(TAG,"向服务器交互数据...");
			Log.v(TAG,"更新数据成功");
		}
	}
	private class UIHandler extends Handler  {
		/**
		 * These codes are shared by LoginThread, HttpLogin and UpdateReceiver. Any other value,
		 * including the default 0, falls to the default case.
		 */
		static final int START_SERVER_FAILD = -1;
		protected static final int NET_ERROR = -2;
		static final int LOGIN_SUCCESS = 2;
		public static final int HAVE_LOGIN = -3;
		static final int LOGIN_FAILD = 3;
		
		public void handleMessage(Message msg) {
			if (progressDialog != null)
				progressDialog.dismiss();
			switch (msg.what) {
			case NET_ERROR: // http错误
				OtherManager.Toast(Login.this,Login.this.getResources().getString(R.string.public_net_or_data_error));
				break;
			case START_SERVER_FAILD: // 启动服务失败
				OtherManager.Toast(Login.this,
						Login.this.getResources().getString(R.string.login_start_server_faild));
				break;
			// Opens MainActivity and finishes this screen, so Back from the main screen does not
			// return here.
			case LOGIN_SUCCESS: // 登录成功					
				Intent intent = new Intent(Login.this, MainActivity.class);
				Login.this.startActivity(intent);
				Login.this.finish();
			break;	
			case LOGIN_FAILD: // 登录失败		
				OtherManager.Toast(Login.this,
						Login.this.getResources().getString(R.string.login_status_failure_0));
			break;
			case HAVE_LOGIN:
				OtherManager.Toast(Login.this,
						Login.this.getResources().getString(R.string.login_kick_down));
                break;
			default:
				break;
			}
		}
		}
	/**
	 * Turns broadcast actions into handler codes. Actions it does not map, including NET_OK, leave
	 * what at 0, so the message only closes the progress dialog.
	 */
	class UpdateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Message msg = new Message();
			if(intent.getAction().equals(HJAppConfig.NO_CONNECT)){
				msg.what = UIHandler.NET_ERROR;//判断广播类型
			}else if(intent.getAction().equals(HJAppConfig.NET_OK)){
				
			}else if(intent.getAction().equals(HJAppConfig.KICK_DOWN)){
				msg.what = UIHandler.HAVE_LOGIN;//判断广播类型
			}else if(intent.getAction().equals(HJAppConfig.LOGIN_SUCCESS)){
				// A LOGIN_SUCCESS broadcast opens the main screen only if the server object also
				// reports being logged in. Otherwise the message carries 0.
				if(app.webSocketServer != null && app.webSocketServer.GetLoginState()){
					msg.what = UIHandler.LOGIN_SUCCESS;//判断广播类型
				}
			}else if(intent.getAction().equals(HJAppConfig.LOGIN_FAILD)){
				msg.what = UIHandler.LOGIN_FAILD;//判断广播类型
			}else if(intent.getAction().equals(HJAppConfig.NET_ERROR)){
				msg.what = UIHandler.NET_ERROR;//判断广播类型
			}
			
			hander.sendMessage(msg);
		}
	}
}
