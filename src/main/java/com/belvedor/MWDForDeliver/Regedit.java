/*
 * Registration screen that checks the form locally, posts it with the city held in
 * app.useLocation, and turns the reply into a toast. The HTTP callback only maps the reply to a
 * code. UIHandler, on the main looper, shows the matching toast and closes the screen on success.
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
 * Registers a new rider in the chosen city.
 */
public class Regedit extends HjActivity implements HttpRequestListener {
	private EditText etUserName, etPassword, etPasswordAgain, etTrueName, etTel;
	/**
	 * Created during construction on the main thread, so its messages are handled on the main
	 * looper.
	 */
	private UIHandler hander = new UIHandler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.regedit);
		((TextView) findViewById(R.id.title_bar_content_tv)).setText(getResources().getString(R.string.regedit_title));
		((Button) findViewById(R.id.title_bar_back_btn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		etUserName = (EditText) findViewById(R.id.register_name_et);
		etPassword = (EditText) findViewById(R.id.register_password_et);
		etPasswordAgain = (EditText) findViewById(R.id.register_password_et_a);
		etTrueName = (EditText) findViewById(R.id.et_name);
		etTel = (EditText) findViewById(R.id.register_tel_et);
		((Button) findViewById(R.id.register_btn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Register();
			}
		});
	}

	/**
	 * Checks stop at the first failure: an empty user name, a password under six characters after
	 * trimming, then a mismatch with the repeat. Real name and phone are sent unchecked and may be
	 * empty.
	 */
	private void Register() {
		String userName = etUserName.getText().toString().trim();
		String password = etPassword.getText().toString().trim();
		if (userName.length() == 0) {
			OtherManager.Toast(this, getResources().getString(R.string.regedit_name_error));
		} else if (password.length() < 6) {
			OtherManager.Toast(this, getResources().getString(R.string.regedit_password_error));
		} else if (!password.equals(etPasswordAgain.getText().toString().trim())) {
			OtherManager.Toast(this, getResources().getString(R.string.regedit_password_two));
		} else {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("username", userName);
			params.put("password", password);
			params.put("truename", etTrueName.getText().toString().trim());
			params.put("phone", etTel.getText().toString().trim());
			// The city is the one SelCity stores in app.useLocation when a row is tapped.
			params.put("cityid", app.useLocation.getCityID());
			new HttpManager(this, this, "APP/Android/Deliver/Regedit.aspx", params, 1, 1).postRequest();
		}
	}

	@Override
	public void action(int code, Object result, int tag) {
		Message msg = new Message();
		// Defaults to NET_ERROR, so a failed request, a non-string result or a reply without state
		// all end in the generic error toast.
		msg.what = UIHandler.NET_ERROR;
		if (code == HttpManager.SUCCESS) {
			try {
				String state = new JSONObject((String) result).getString("state");
				// state "1" means registered, "0" means the user name exists, and any other value
				// is a failure.
				msg.what = state.equals("1") ? UIHandler.REG_SUCCESS
						: state.equals("0") ? UIHandler.HAVE_USER : UIHandler.REG_FAILD;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		hander.sendMessage(msg);
	}

	private class UIHandler extends Handler {
		/**
		 * The message codes are private to this screen; NET_ERROR doubles as the default for
		 * anything unrecognised.
		 */
		static final int REG_SUCCESS = 1;
		static final int HAVE_USER = 2;
		static final int REG_FAILD = 3;
		static final int NET_ERROR = -1;

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REG_SUCCESS:
				OtherManager.Toast(Regedit.this, getResources().getString(R.string.regedit_reg_sucess_notice));
				finish();
				break;
			case HAVE_USER:
				OtherManager.Toast(Regedit.this, getResources().getString(R.string.regedit_have_user));
				break;
			case REG_FAILD:
				OtherManager.Toast(Regedit.this, getResources().getString(R.string.regedit_reg_faild));
				break;
			default:
				OtherManager.Toast(Regedit.this, getResources().getString(R.string.public_net_or_data_error));
				break;
			}
		}
	}
}
