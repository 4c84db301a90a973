/*
 * Lets the user pick a delivery group for the city in app.userInfo.cityid. onCreate shows a
 * progress dialog and sends a GET request. action parses the reply's page, total and datalist into
 * hotareaListModel and posts a message, and UIHandler answers it with a new adapter and a
 * dismissed dialog. Tapping a row stores the group's id and name in app.userInfo and closes the
 * screen; that id is the gid DeliverList sends as GpsIMEI.
 */
package com.belvedor.MWDForDeliver;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belvedor.Model.DeliverGroupInfo;
import com.belvedor.Model.DevlierGroupListModel;
import com.belvedor.common.HjActivity;
import com.belvedor.common.OtherManager;
import com.belvedor.net.HttpManager;
import com.belvedor.net.HttpRequestListener;

import org.json.JSONArray;
import org.json.JSONObject;

public class DriverGroup extends HjActivity implements HttpRequestListener {
	private final static String TAG = "citylist";
	private TextView titleTextView;
	private Button backButton;

	ProgressDialog progressDialog = null;

	ListView cityListView = null;
	ListViewAdapter mSchedule = null;
	private UIHandler hander = new UIHandler();
	private HttpManager httpManager;
	private boolean isReturn;
	private boolean isSearch;
	private DevlierGroupListModel hotareaListModel;
	private int pageindex = 1;
	private int total;

	private void initUI() {
		setContentView(R.layout.citylist);

		titleTextView = (TextView) findViewById(R.id.title_bar_content_tv);
		titleTextView.setText("选择配送团队");

		backButton = (Button) findViewById(R.id.title_bar_back_btn);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DriverGroup.this.finish();
			}
		});

		cityListView = (ListView) findViewById(R.id.city_listview);
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initUI();
		// Reset here so that onResume closes this screen only after app.isReturn is set again
		// later.
		app.isReturn = false;
		Bundle myBundle = this.getIntent().getExtras();
		// Both flags stay false when the intent carries no extras.
		if (myBundle != null) {
			isReturn = myBundle.getBoolean("isReturn");
			isSearch = myBundle.getBoolean("isSearch");
		} else {
			isReturn = false;
		}
		// Created before the request, so action can append to its list.
		hotareaListModel = new DevlierGroupListModel();
		if (OtherManager.DEBUG)
			Log.v(TAG, "initUI end ");
		progressDialog = ProgressDialog.show(DriverGroup.this, "",
				"数据加载中，请稍后...");
		progressDialog.setCancelable(true);
		GetData();

		cityListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				Log.v(TAG, "setOnItemClickListener position:" + position);
				// The chosen group goes into the shared user info that other screens read, and the
				// screen then finishes.
				if (hotareaListModel != null) {
					DeliverGroupInfo groupInfo = hotareaListModel
							.list.get(position);
					app.userInfo.gid = groupInfo.getCid();
					app.userInfo.groupName = groupInfo.getCname();
					finish();
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// If app.isReturn was set while this screen was hidden, it closes as soon as it comes back
		// to the front.
		if (this.app.isReturn)
			this.finish();
	}

	public void GetData() {
		Log.v(TAG, "连接网络获取数据开始");
		// Tag 1 routes the reply to the SET_AREA_LIST case in action; the city id is appended to
		// the URL and no params map is sent.
		httpManager = new HttpManager(this, this,
				"/App/Android/Deliver/GetDeliverGroupList.aspx?cid="
						+ this.app.userInfo.cityid, null, 2, 1);
		httpManager.getRequest();
	}

	@Override
	public void action(int errCode, Object data, int flag) {
		// Same value as UIHandler.SET_AREA_LIST, so the message code matches the request tag.
		final int SET_AREA_LIST = 1;
		Message msg = new Message();

		if (errCode == HttpManager.SUCCESS) {
			try {
				String result = (String) data;
				JSONObject jobj = new JSONObject(result);
				switch (flag) {
				case SET_AREA_LIST:
					JSONArray data_array = new JSONArray();
					Log.v(TAG, "new JSONObject");
					// page and total arrive as strings and are parsed; a non-numeric value throws,
					// and the catch below reports it as NET_ERROR.
					pageindex = Integer.parseInt(jobj.getString("page"));
					total = Integer.parseInt(jobj.getString("total"));
					data_array = jobj.getJSONArray("datalist");
					hotareaListModel.setPage(pageindex);
					hotareaListModel.setTotal(total);
					// Items are appended to the list already held; it is not cleared first.
					for (int i = 0; i < data_array.length(); i++) {
						JSONObject json = data_array.getJSONObject(i);
						DeliverGroupInfo temp = new DeliverGroupInfo(json);
						hotareaListModel.list.add(temp);
						Log.v(TAG, "for i=" + i);
					}
					msg.what = SET_AREA_LIST;
					break;
				default:
					break;
				}
			} catch (Exception e) {
				msg.what = UIHandler.NET_ERROR;
			}
		} else {
			msg.what = UIHandler.NET_ERROR;
		}
		// An unknown flag leaves what at 0, which UIHandler treats as DO_WITH_DATA and answers
		// with a toast.
		hander.sendMessage(msg);
	}

	/**
	 * getView fills only shopnameTextView, the single text view in the row layout.
	 */
	class ViewHolderEdit {
		ImageView orderstatusImageView;
		TextView orderidTextView;
		int dataidView;
		TextView ordertimeTextView;
		TextView shopnameTextView;
		TextView addressTextView;
	}

	class ListViewAdapter extends BaseAdapter {

		LayoutInflater inflater = null;

		@Override
		public int getCount() {
			return hotareaListModel.list.size();
		}

		@Override
		public Object getItem(int i) {
			return null;
		}

		@Override
		public long getItemId(int i) {
			return 0;
		}

		public void toggle(int position) {
			notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup viewgroup) {
			ViewHolderEdit viewHolder;
			if (convertView == null) {
				if (inflater == null) {
					inflater = (LayoutInflater) DriverGroup.this
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				}
				convertView = inflater.inflate(R.layout.textview, null);
				viewHolder = new ViewHolderEdit();

				viewHolder.shopnameTextView = (TextView) convertView
						.findViewById(R.id.textview);
				convertView.setTag(viewHolder);
			} else
				viewHolder = (ViewHolderEdit) convertView.getTag();

			DeliverGroupInfo orderInfoModel = hotareaListModel.list.get(
					position);

			viewHolder.shopnameTextView.setText(orderInfoModel.getCname());
			return convertView;
		}
	}

	/**
	 * Each list reply builds a new adapter and dismisses the progress dialog; NET_ERROR only shows
	 * a toast.
	 */
	private class UIHandler extends Handler {
		static final int DO_WITH_DATA = 0;
		static final int SET_AREA_LIST = 1;
		public static final int NET_ERROR = -1;

		public UIHandler() {

		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case NET_ERROR:
				Toast.makeText(DriverGroup.this, "网络活数据错误，请稍后再试！", 15)
						.show();
				break;
			case DO_WITH_DATA:
				OtherManager.Toast(DriverGroup.this, "获取数据成功");
				break;
			case SET_AREA_LIST:
				mSchedule = new ListViewAdapter();
				cityListView.setAdapter(mSchedule);
				if (OtherManager.DEBUG)
					Log.v(TAG, "handleMessage DO_WITH_DATA 对listview进行更新");
				progressDialog.dismiss();
				break;
			default:
				break;
			}
		}
	}
}
