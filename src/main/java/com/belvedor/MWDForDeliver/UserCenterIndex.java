/*
 * Builds the user-center screen: it greets the user, wires each row to another screen or action,
 * and asks the server whether the user currently accepts orders. Two POST requests share one
 * callback, action, and are told apart by their tag: 1 reads the receive state and 2 toggles it.
 * action parses the JSON reply, stores the state in myReciveType and queues a message to
 * UIHandler, which rewrites the toggle label or shows a toast. changeRecType relies on
 * myReciveType being up to date, and logout clears and saves the stored user before closing the
 * app.
 */
package com.belvedor.MWDForDeliver;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belvedor.common.HjActivity;
import com.belvedor.common.OtherManager;
import com.belvedor.net.HttpManager;
import com.belvedor.net.HttpRequestListener;

import java.util.HashMap;

import org.json.JSONObject;

public class UserCenterIndex extends HjActivity implements HttpRequestListener{
	private HttpManager httpManager;
	private TextView usernameTextView;
	private TextView tvReciveType;
	/**
	 * Holds 1 when accepting orders and 0 otherwise, as reported by the tag 1 reply; it stays 0
	 * until that reply arrives.
	 */
	private int myReciveType;
	/**
	 * Created in a field initializer, so it is bound to the thread that constructs the activity,
	 * and UI changes from action go through it.
	 */
	UIHandler mHandler = new UIHandler();
	/**
	 * Text read by onCreateDialog, so it must be set before showDialog(322).
	 */
	private String dialogStr;
	private String errMsg;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_center_index);
		TextView title = (TextView) findViewById(R.id.title_bar_content_tv);
		title.setText(getResources().getString(R.string.main_user_center));
		Button backButton = (Button) findViewById(R.id.title_bar_back_btn);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		usernameTextView = (TextView) findViewById(R.id.usercenter_index_username);
		usernameTextView.setText(getResources().getString(R.string.main_hello) + app.userInfo.userName);
		
		LinearLayout llDeliver = (LinearLayout) findViewById(R.id.ll_deliver);
		// The deliver section is only made visible here, when stateID is positive; otherwise it
		// keeps the layout's own visibility.
		if(app.userInfo.stateID>0){
			llDeliver.setVisibility(View.VISIBLE);
		}
		
		
		RelativeLayout rlDeliver = (RelativeLayout) findViewById(R.id.user_center_index_deliver);
		rlDeliver.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				Intent intent = new Intent(UserCenterIndex.this,DeliverList.class);
				intent.putExtra("state", "-1");
				startActivity(intent);
				
			}
		});
		
		RelativeLayout rlBusiness = (RelativeLayout) findViewById(R.id.user_center_index_business);
		rlBusiness.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				changeRecType();
			}
		});
		
		RelativeLayout order1RelativeLayout = (RelativeLayout) findViewById(R.id.user_center_index_order1_rl);
		order1RelativeLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(UserCenterIndex.this, GetMoneyList.class);
				startActivity(intent);
			}
		});
		
		RelativeLayout userInfoRelativeLayout = (RelativeLayout) findViewById(R.id.user_center_index_userinfo_rl);
		userInfoRelativeLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(UserCenterIndex.this, UserInfo.class);
				startActivity(intent);
			}
		});

		RelativeLayout resetPasswprdRelativeLayout = (RelativeLayout) findViewById(R.id.user_center_index_resetpassword_rl);
		resetPasswprdRelativeLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(UserCenterIndex.this, ResetPassword.class);
				startActivity(intent);
			}
		});

		RelativeLayout order3RelativeLayout = (RelativeLayout) findViewById(R.id.user_center_index_order3_rl);
		order3RelativeLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(UserCenterIndex.this, BOFList.class);
				intent.putExtra("state", "3");
				startActivity(intent);
			}
		});
		
		Button logoutButton = (Button) findViewById(R.id.user_loginout_btn);
		logoutButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(UserCenterIndex.this)
						.setTitle(getResources().getString(R.string.public_notice))
						.setMessage(getResources().getString(R.string.user_exit_notice));
				DialogInterface.OnClickListener exitListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						exit();
					}
				};
				builder.setPositiveButton(getResources().getString(R.string.public_ok), exitListener)
						.setNegativeButton(getResources().getString(R.string.public_cancel), null)
						.create()
						.show();
			}
		});
		// Assigned before GetUserInfo runs, because the reply handler writes to this view.
		tvReciveType = (TextView) findViewById(R.id.tv_re_ure);
		GetUserInfo();
	}
	private void GetUserInfo(){
		HashMap<String, String> params = new HashMap<String,String>();
		params.put("password", app.userInfo.sPassword);
		params.put("mobilenumber", app.userInfo.sUserName);
		// The trailing 1 is the tag that action uses to treat the reply as a state read.
		httpManager = new HttpManager(this, this,"/mobileapp/getAllowReceiveOrder.aspx?",params,1,1);
		httpManager.postRequest();
	}
	private void changeRecType(){
		dialogStr = "更新中，请稍后。。。。！";
		showDialog(322) ;
		HashMap<String, String> params = new HashMap<String,String>();
		params.put("password", app.userInfo.sPassword);
		params.put("mobilenumber", app.userInfo.sUserName);
		// request the opposite of the current receive state (0 <-> 1)
		params.put("AllowYN", String.valueOf(((myReciveType-1)*-1)));
		
		// Tag 2 marks this reply as a toggle result in action.
		httpManager = new HttpManager(this, this,"/mobileapp/AllowReceiveOrder.aspx?",params,1,2);
		httpManager.postRequest();
	}
	
	private void exit() {
		app.userInfo.userId = "0";
		app.userInfo.nUserId = 0;
		app.userInfo.userName = "";
		app.userInfo.bAutoLogin = false;  // 自动登录
		// The cleared fields and disabled auto-login are saved before app.exit, so the stored copy
		// matches the logged-out state.
		OtherManager.saveUserInfo(this,app.userInfo);
		app.exit();
		finish();
	}
	
	@Override
	protected Dialog onCreateDialog(int id){
		Dialog dialog = null;
		switch (id) {
			// The dialog is built from dialogStr each time, because action calls removeDialog
			// rather than dismissDialog.
			case 322: dialog = OtherManager.createProgressDialog(this, dialogStr); break;
		}
		return dialog;
	}
	
	public void action(int code, Object obj, int tag) {
		
		// Runs on every reply, including the tag 1 read, which never showed the dialog.
		removeDialog(322);
		// If the tag is neither 1 nor 2, msg.what stays 0 and UIHandler ignores the message.
		Message msg = new Message();
		if(code== HttpManager.SUCCESS){
			try{
				String result = (String) obj;
				JSONObject json = new JSONObject(result);
				int state = json.getInt("state");
				switch(tag){
				case 1:
					// Any non-negative state is accepted and stored as is; a negative state
					// carries a server message in "msg".
					if(state>-1) {
						msg.what=UIHandler.GET_REV_TYPE_SUCESS;
						myReciveType = state;
					}else{
						msg.what=UIHandler.OPT_ERROR;
						errMsg = json.getString("msg");	
					}
					break;
				case 2:
					if(state==1) {
						msg.what=UIHandler.GET_REV_TYPE_SUCESS;
						// Applies the same flip as the request: with 0, decrementing gives -1 and
						// negating gives 1; with 1, it gives 0 and then 0.
						myReciveType--;
						myReciveType *=-1;
						
					}else{
						msg.what=UIHandler.OPT_ERROR;
						errMsg = json.getString("msg");	
					}
					break;
				}
			}catch(Exception e){
				msg.what=UIHandler.NET_ERROR;
			}
		}else{
			msg.what=UIHandler.NET_ERROR;
		}
		mHandler.sendMessage(msg);
	}
	
	private class UIHandler extends Handler{
		public static final int GET_REV_TYPE_SUCESS=1;
		public static final int OPT_ERROR=-1;
		public static final int NET_ERROR=-2;
		@Override
		public void handleMessage(Message msg){
			switch(msg.what){
			case GET_REV_TYPE_SUCESS:
				// Only 1 counts as accepting orders, so every other stored value shows the
				// rejecting-state label.
				if(myReciveType==1){
					tvReciveType.setText("我要拒绝订单（目前处于接受订单状态）");
				}else{
					tvReciveType.setText("我要接受订单（目前处于拒绝订单状态）");
				}
				break;
			case NET_ERROR:
				Toast.makeText(UserCenterIndex.this, getResources().getString(R.string.public_net_or_data_error), 15).show();
				break;
			case OPT_ERROR:
				Toast.makeText(UserCenterIndex.this, errMsg, 15).show();
				break;
			}
		}
	}
}
