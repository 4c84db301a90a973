/*
 * City picker that fetches the city list and shows the names. A tap stores the chosen city's id
 * and name in app.useLocation, app.userInfo and the shared preferences, then closes the screen.
 * action parses into a fresh list, and only UIHandler copies it into cities and builds the
 * adapter, so list rows and entries always match by position.
 */
package com.belvedor.MWDForDeliver;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.belvedor.Model.DeliverGroupInfo;
import com.belvedor.common.HjActivity;
import com.belvedor.common.OtherManager;
import com.belvedor.net.HttpManager;
import com.belvedor.net.HttpRequestListener;
import com.belvedor.util.HJAppConfig;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the server's cities; the one tapped becomes the rider's city.
 */
public class SelCity extends HjActivity implements HttpRequestListener {
	/**
	 * Filled only by UIHandler on the main thread, in the same order as the adapter's rows, so a
	 * tapped position indexes it directly.
	 */
	private final ArrayList<DeliverGroupInfo> cities = new ArrayList<DeliverGroupInfo>();
	private ListView cityListView;
	private UIHandler hander = new UIHandler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.citylist);
		((TextView) findViewById(R.id.title_bar_content_tv)).setText("选择城市");
		((Button) findViewById(R.id.title_bar_back_btn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		cityListView = (ListView) findViewById(R.id.city_listview);
		cityListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				DeliverGroupInfo city = cities.get(position);
				app.useLocation.setCityID(city.getCid());
				app.useLocation.setCityName(city.getCname());
				app.userInfo.cityid = city.getCid();
				// Saved under the keys cityURL and cityidname. commit writes synchronously, before
				// finish.
				getSharedPreferences(HJAppConfig.CookieName, MODE_PRIVATE).edit().putString("cityURL", city.getCid())
						.putString("cityidname", city.getCname()).commit();
				finish();
			}
		});
		new HttpManager(this, this, "APP/Android/Deliver/GetCityList.aspx", null, 2, 1).getRequest();
	}

	@Override
	public void action(int code, Object result, int tag) {
		Message msg = new Message();
		msg.what = UIHandler.NET_ERROR;
		if (code == HttpManager.SUCCESS) {
			try {
				JSONArray list = new JSONObject((String) result).getJSONArray("datalist");
				// A separate list keeps a partly parsed reply away from cities. If any entry
				// fails, msg stays NET_ERROR and the shown list is left as it was.
				ArrayList<DeliverGroupInfo> found = new ArrayList<DeliverGroupInfo>();
				for (int i = 0; i < list.length(); i++) {
					found.add(new DeliverGroupInfo(list.getJSONObject(i)));
				}
				msg.what = UIHandler.SET_CITY_LIST;
				msg.obj = found;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		hander.sendMessage(msg);
	}

	private class UIHandler extends Handler {
		static final int SET_CITY_LIST = 1;
		static final int NET_ERROR = -1;

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			// Any other code only shows the error toast, so on a first load the list stays empty.
			if (msg.what == SET_CITY_LIST) {
				cities.clear();
				cities.addAll((ArrayList<DeliverGroupInfo>) msg.obj);
				ArrayList<String> names = new ArrayList<String>();
				for (DeliverGroupInfo city : cities) {
					names.add(city.getCname());
				}
				cityListView.setAdapter(new ArrayAdapter<String>(SelCity.this, R.layout.textview, R.id.textview, names));
			} else {
				OtherManager.Toast(SelCity.this, getResources().getString(R.string.public_net_or_data_error));
			}
		}
	}
}
