/*
 * Settings screen with two actions. The update check sends app.version to the server and, when the
 * reply's state is 1, offers a download through UpdateManager. The about item shows the app name
 * and version. The HTTP callback only picks a code, and UIHandler shows the dialog or toast on the
 * main looper.
 */
package com.belvedor.MWDForDeliver;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.belvedor.common.HjActivity;
import com.belvedor.common.OtherManager;
import com.belvedor.net.HttpManager;
import com.belvedor.net.HttpRequestListener;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * System settings: check for a newer version, and about.
 */
public class SystemSet extends HjActivity implements HttpRequestListener {
	private UIHandler hander = new UIHandler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.systemset);
		((TextView) findViewById(R.id.title_bar_content_tv)).setText(getResources().getString(R.string.main_system));
		((Button) findViewById(R.id.title_bar_back_btn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.systemset_tv_checkupdate).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("version", app.version);
				// This screen is both context and listener, so action below receives the reply.
				new HttpManager(SystemSet.this, SystemSet.this, "APP/Android/Deliver/CheckUpdate.aspx?", map, 2, 2)
						.getRequest();
			}
		});
		findViewById(R.id.systemset_tv_about).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(SystemSet.this).setTitle(getResources().getString(R.string.about))
						.setMessage(getResources().getString(R.string.app_name) + " "
								+ getResources().getString(R.string.version_name) + app.version)
						.setPositiveButton(getResources().getString(R.string.public_ok), null).show();
			}
		});
	}

	@Override
	public void action(int code, Object result, int tag) {
		// Starts as NET_ERROR, so a failed request or an unreadable reply gives the generic error
		// toast. State 1 means a newer version; any other number means none.
		int what = UIHandler.NET_ERROR;
		if (code == HttpManager.SUCCESS) {
			try {
				what = new JSONObject((String) result).getInt("state") == 1 ? UIHandler.HAVE_NEW : UIHandler.NO_NEW;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		hander.sendEmptyMessage(what);
	}

	private class UIHandler extends Handler {
		/**
		 * NET_ERROR falls to the default branch together with any unknown code.
		 */
		static final int HAVE_NEW = 1;
		static final int NO_NEW = 2;
		static final int NET_ERROR = -1;

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HAVE_NEW:
				new AlertDialog.Builder(SystemSet.this).setTitle(getResources().getString(R.string.public_notice))
						.setMessage(getResources().getString(R.string.main_have_new_version))
						.setPositiveButton(getResources().getString(R.string.public_ok),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// The download starts only after the user confirms; Cancel
										// just closes the dialog.
										new UpdateManager(SystemSet.this).checkUpdateInfo();
									}
								})
						.setNegativeButton(getResources().getString(R.string.public_cancel), null).show();
				break;
			case NO_NEW:
				OtherManager.Toast(SystemSet.this, getResources().getString(R.string.check_no_new));
				break;
			default:
				OtherManager.Toast(SystemSet.this, getResources().getString(R.string.public_net_or_data_error));
				break;
			}
		}
	}
}
