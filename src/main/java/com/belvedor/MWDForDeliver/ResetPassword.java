/*
 * Password change screen that checks the three fields and posts the user id with the old and new
 * password. The reply is parsed in action and shown by UIHandler on the main looper. On success
 * the new password is written into app.userInfo and saved, so later logins use it.
 */
package com.belvedor.MWDForDeliver;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.belvedor.common.HjActivity;
import com.belvedor.common.OtherManager;
import com.belvedor.net.HttpManager;
import com.belvedor.net.HttpRequestListener;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Changes the rider's password; the new one is kept so later requests still authenticate.
 */
public class ResetPassword extends HjActivity implements HttpRequestListener {
	private EditText etOld, etNew, etAgain;
	/**
	 * newPassword is set in Save and read when the success message arrives; errMsg is set in
	 * action and read for the failure toast.
	 */
	private String newPassword, errMsg;
	private UIHandler hander = new UIHandler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reset_password);
		((TextView) findViewById(R.id.title_bar_content_tv)).setText(getResources().getString(R.string.rp_title));
		((Button) findViewById(R.id.title_bar_back_btn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		etOld = (EditText) findViewById(R.id.resetpassword_old_et);
		etNew = (EditText) findViewById(R.id.resetpassword_new_et);
		etAgain = (EditText) findViewById(R.id.resetpassword_again_et);
		((Button) findViewById(R.id.resetpassword_save_button)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Save();
			}
		});
	}

	private void Save() {
		String oldPassword = etOld.getText().toString().trim();
		newPassword = etNew.getText().toString().trim();
		// Only emptiness and the repeat match are checked on the trimmed text; there is no minimum
		// length here.
		if (oldPassword.length() == 0) {
			OtherManager.Toast(this, getResources().getString(R.string.rp_o_empt));
		} else if (newPassword.length() == 0) {
			OtherManager.Toast(this, getResources().getString(R.string.rp_n_empt));
		} else if (!newPassword.equals(etAgain.getText().toString().trim())) {
			OtherManager.Toast(this, getResources().getString(R.string.rp_n1_notice));
		} else {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("userid", app.userInfo.userId);
			params.put("oldpassword", oldPassword);
			params.put("newpassword", newPassword);
			new HttpManager(this, this, "APP/Android/Deliver/ResetPassword.aspx", params, 1, 1).postRequest();
		}
	}

	@Override
	public void action(int code, Object result, int tag) {
		Message msg = new Message();
		// Stays NET_ERROR when the request fails or the reply cannot be read.
		msg.what = UIHandler.NET_ERROR;
		if (code == HttpManager.SUCCESS) {
			try {
				JSONObject json = new JSONObject((String) result);
				// state is read as an int, so a non-numeric state throws and leaves NET_ERROR.
				// Other numbers show the server's msg, or the stock failure text when msg is
				// absent.
				if (json.getInt("state") == 1) {
					msg.what = UIHandler.SUCCESS;
				} else {
					errMsg = json.optString("msg", getResources().getString(R.string.rp_c_failed));
					msg.what = UIHandler.FAILD;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		hander.sendMessage(msg);
	}

	private class UIHandler extends Handler {
		static final int SUCCESS = 1;
		static final int FAILD = 2;
		static final int NET_ERROR = -1;

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SUCCESS:
				// Both password fields are updated and saved before the screen closes.
				app.userInfo.password = newPassword;
				app.userInfo.sPassword = newPassword;
				OtherManager.saveUserInfo(ResetPassword.this, app.userInfo);
				OtherManager.Toast(ResetPassword.this, getResources().getString(R.string.rp_c_sucess));
				finish();
				break;
			case FAILD:
				OtherManager.Toast(ResetPassword.this, errMsg);
				break;
			default:
				OtherManager.Toast(ResetPassword.this, getResources().getString(R.string.public_net_or_data_error));
				break;
			}
		}
	}
}
