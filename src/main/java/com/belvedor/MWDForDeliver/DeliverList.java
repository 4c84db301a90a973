/*
 * Shows the riders in the current group and lets the user approve or reject applicants, call a
 * rider, or open a rider's statistics and orders. GetDeliverList and checkDeliver each show dialog
 * 322 and post through HttpManager with a tag. action parses the reply and passes a message code
 * to UIHandler, which removes the dialog and then refreshes the list or shows a toast. btnClick
 * stores the tapped row's model in deliverModel, and a successful check reply later writes the new
 * state into that same object.
 */
package com.belvedor.MWDForDeliver;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belvedor.Model.DeliverListModel;
import com.belvedor.Model.DeliverModel;
import com.belvedor.common.HjActivity;
import com.belvedor.common.OtherManager;
import com.belvedor.net.HttpManager;
import com.belvedor.net.HttpRequestListener;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DeliverList extends HjActivity implements HttpRequestListener {

	private ListView listView;
	ListViewAdapter listAdapter;
	/**
	 * Row last acted on from btnClick; handleMessage changes its check value when an approve or
	 * reject succeeds, so it must be set before checkDeliver runs.
	 */
	protected DeliverModel deliverModel;

	private HttpManager httpManager;

	UIHandler mHandler = new UIHandler();

	/**
	 * Created on the first list reply and filled by JSonToBean on each list reply; the adapter
	 * reads its list directly.
	 */
	private DeliverListModel deliverListModel;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.deliver_list);

		Button btnBack = (Button) findViewById(R.id.title_bar_back_btn);
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DeliverList.this.finish();
			}
		});

		TextView title = (TextView) findViewById(R.id.title_bar_content_tv);
		title.setText("骑士列表");

		Button btnRight = (Button) findViewById(R.id.title_right_btn);
		btnRight.setText("更新骑士");
		btnRight.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				GetDeliverList();
			}
		});

		listView = (ListView) findViewById(R.id.order_listview);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

			}
		});

		// Loads the list at once; the title-bar right button sends the same request again.
		GetDeliverList();
	}

	/**
	 * Asks for up to 500 riders of the group in app.userInfo.gid; the reply reaches action with
	 * tag DELIVER_LSIT.
	 */
	public void GetDeliverList() {
		// Dialog 322 stays up until UIHandler removes it, which happens for every reply, success
		// or not.
		showDialog(322);
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("GpsIMEI", this.app.userInfo.gid);
		params.put("pagesize", "500");

		httpManager = new HttpManager(this, this,
				"APP/Android/Deliver/Deliverlist.aspx?", params, 2,
				DELIVER_LSIT);
		httpManager.postRequest();
	}

	/**
	 * check must be DELIVER_CHECK_YES or DELIVER_CHECK_REJECT, so that check / 10 equals
	 * CHKUSER_YES or CHKRUSER_REJECT and action reads the reply in the right case.
	 */
	public void checkDeliver(String userid, int check) {
		showDialog(322);
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("DataId", userid);
		params.put("type", String.valueOf(check));

		// the request tag is the check value divided by ten (20 -> 2, 30 -> 3)
		httpManager = new HttpManager(this, this,
				"APP/Android/Deliver/updateGroupType.aspx?", params, 2,
				check / 10);
		httpManager.postRequest();
	}

	/**
	 * Request tags given to HttpManager and read back as flag in action.
	 */
	private static final int DELIVER_LSIT = 1;
	private static final int CHKUSER_YES = 2;
	private static final int CHKRUSER_REJECT = 3;

	/**
	 * Check states as returned by DeliverModel.getCheck(); getView picks the state text and the
	 * visible buttons from them.
	 */
	private static final int DELIVER_CHECK_IDLE = 0;
	private static final int DELIVER_CHECK_APPLY = 10;
	private static final int DELIVER_CHECK_YES = 20;
	private static final int DELIVER_CHECK_REJECT = 30;

	/**
	 * Keeps one row's views so that recycled rows skip findViewById.
	 */
	class ViewHolderEdit {
		TextView tvName;
		TextView tvPhone;
		Button btnPhone;
		Button btnReJect;
		Button btnStatistics;
		public Button btnOrder;		
	}

	/**
	 * Shared by every clickable view in a row; each view's tag holds the row position set in
	 * getView, and that position selects the model.
	 */
	private View.OnClickListener btnClick = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			int position = (Integer) view.getTag();
			deliverModel = deliverListModel.list.get(position);
			switch (view.getId()) {
			// Tapping the name dials the rider at once with ACTION_CALL, and only when a number is
			// present.
			case R.id.tv_name:
				if (deliverModel.getTel() != null
						&& deliverModel.getTel().length() > 0) {
					Uri uri = Uri.parse("tel:" + deliverModel.getTel());
					Intent intent = new Intent(Intent.ACTION_CALL, uri);
					startActivity(intent);
				}
				break;
			case R.id.btn_reject:
				checkDeliver(deliverModel.getDeliverID(), DELIVER_CHECK_REJECT);
				break;
			// The button with id btn_phone approves the rider; it does not place a call.
			case R.id.btn_phone:
				checkDeliver(deliverModel.getDeliverID(), DELIVER_CHECK_YES);
				break;
			case R.id.btn_statistics: {
				Intent intent = new Intent(DeliverList.this,
						GetMoneyList.class);
				intent.putExtra("deliverID", deliverModel.getDeliverID());
				intent.putExtra("deliverName", deliverModel.getTrueName());
				startActivity(intent);
			}
				break;
			// Opens OrderList for this rider, passing the state extra as a string.
			case R.id.btn_order: {
				Intent intent = new Intent(DeliverList.this,
						OrderList.class);
				intent.putExtra("state", "-1");
				intent.putExtra("deliverID", deliverModel.getDeliverID());
				intent.putExtra("deliverName", deliverModel.getTrueName());
				startActivity(intent);
			}				
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Adapter over deliverListModel.list; it is only created after the first list reply has filled
	 * deliverListModel, so getCount can read the model directly.
	 */
	class ListViewAdapter extends BaseAdapter {

		LayoutInflater inflater = null;

		@Override
		public int getCount() {
			return deliverListModel.list.size();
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
			// New rows are inflated and wired to btnClick once; recycled rows reuse the holder
			// stored in the view's tag.
			if (convertView == null) {
				if (inflater == null) {
					inflater = (LayoutInflater) DeliverList.this
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				}
				convertView = inflater.inflate(
						R.layout.deliver_orderlist_item, null);
				viewHolder = new ViewHolderEdit();

				viewHolder.tvName = (TextView) convertView
						.findViewById(R.id.tv_name);
				viewHolder.tvName.setOnClickListener(btnClick);
				viewHolder.tvPhone = (TextView) convertView
						.findViewById(R.id.tv_phone);

				viewHolder.btnStatistics = (Button) convertView
						.findViewById(R.id.btn_statistics);
				viewHolder.btnStatistics.setOnClickListener(btnClick);
				viewHolder.btnPhone = (Button) convertView
						.findViewById(R.id.btn_phone);
				viewHolder.btnPhone.setOnClickListener(btnClick);
				viewHolder.btnReJect = (Button) convertView
						.findViewById(R.id.btn_reject);
				viewHolder.btnReJect.setOnClickListener(btnClick);
				viewHolder.btnOrder = (Button) convertView
						.findViewById(R.id.btn_order);
				viewHolder.btnOrder.setOnClickListener(btnClick);
				convertView.setTag(viewHolder);
			} else
				viewHolder = (ViewHolderEdit) convertView.getTag();

			DeliverModel deliver = deliverListModel.list.get(position);
			// Positions are reset on every bind because a recycled row may now show a different
			// item.
			viewHolder.tvName.setTag(position);
			viewHolder.btnPhone.setTag(position);
			viewHolder.btnReJect.setTag(position);
			viewHolder.btnStatistics.setTag(position);
			viewHolder.btnOrder.setTag(position);
			viewHolder.tvName.setText("姓名：" + deliver.getTrueName() + "  电话："
					+ deliver.getTel() + "(点击拨打)");

			// All four buttons are hidden first and then shown by state, so a recycled row keeps
			// none from its old item. For example, check 10 shows approve and reject, check 20
			// shows statistics and orders, and 0, 30 or any other value shows none.
			viewHolder.btnPhone.setVisibility(View.GONE);
			viewHolder.btnStatistics.setVisibility(View.GONE);
			viewHolder.btnOrder.setVisibility(View.GONE);
			viewHolder.btnReJect.setVisibility(View.GONE);

			String state;
			switch (deliver.getCheck()) {
			case DELIVER_CHECK_IDLE:
				state = "未申请";
				break;
			case DELIVER_CHECK_APPLY:
				state = "已经申请";
				viewHolder.btnPhone.setVisibility(View.VISIBLE);
				viewHolder.btnReJect.setVisibility(View.VISIBLE);
				break;
			case DELIVER_CHECK_REJECT:
				state = "已拒绝";
				break;
			case DELIVER_CHECK_YES:
				state = "已经通过";
				viewHolder.btnStatistics.setVisibility(View.VISIBLE);
				viewHolder.btnOrder.setVisibility(View.VISIBLE);
				break;
			default:
				state = "未知";
				break;
			}
			// A status of 1 picks the first label; any other value picks the second.
			state = String.format("当前骑士%s, 加入审核状态：%s", deliver.getStatus() == 1 ?
					"在线" : "离线", state);
			viewHolder.tvPhone.setText(state);
			return convertView;
		}
	}

	@Override
	public void action(int errCode, Object data, int flag) {
		// what defaults to 0, which handleMessage ignores. An unknown flag therefore only closes
		// the dialog, with no message; a JSONException is reported as NET_ERROR.
		Message msg = new Message();
		if (errCode == HttpManager.SUCCESS) {
			String result = (String) data;
			try {
				JSONObject jobj = new JSONObject(result);
				switch (flag) {
				case DELIVER_LSIT:
					// The model is reused across refreshes, so only the first list reply creates
					// it.
					if (deliverListModel == null)
						deliverListModel = new DeliverListModel();
					deliverListModel.JSonToBean(jobj);
					msg.what = UIHandler.GET_DELIVER_SUCESS;
					break;
				case CHKRUSER_REJECT:
					// Success needs a state field equal to exactly 1; a missing field makes getInt
					// throw, and the reply is then reported as NET_ERROR.
					if (jobj.getInt("state") == 1)
						msg.what = UIHandler.CHECK_REJ_SUCESS;
					else
						msg.what = UIHandler.CHECK_REJ_FAILED;
					break;
				case CHKUSER_YES:
					if (jobj.getInt("state") == 1)
						msg.what = UIHandler.CHECK_OK_SUCESS;
					else
						msg.what = UIHandler.CHECK_OK_FAILED;
					break;
				default:
					break;
				}
			} catch (JSONException e) {
				msg.what = UIHandler.NET_ERROR;
			}
		} else {
			msg.what = UIHandler.NET_ERROR;
		}
		// The handler was built with no looper argument while the activity was being constructed,
		// so handleMessage runs on that thread rather than on the network callback.
		mHandler.sendMessage(msg);
	}

	/**
	 * Turns action's codes into dialog removal, a list refresh or a toast.
	 */
	private class UIHandler extends Handler {
		public static final int NET_ERROR = -1;

		public static final int GET_DELIVER_SUCESS = 1;
		public static final int CHECK_REJ_FAILED = 2;
		public static final int CHECK_REJ_SUCESS = 3;
		public static final int CHECK_OK_FAILED = 4;
		public static final int CHECK_OK_SUCESS = 5;

		public UIHandler() {
		}

		@Override
		public void handleMessage(Message msg) {
			// Every message removes dialog 322, whatever its code.
			removeDialog(322);
			switch (msg.what) {
			case NET_ERROR:
				Toast.makeText(DeliverList.this, "网络或数据错误，请稍后再试！", 15)
						.show();
				break;
			case GET_DELIVER_SUCESS:
				// The first list reply attaches a new adapter; later replies only notify it,
				// because it reads deliverListModel directly.
				if (listAdapter == null) {
					listAdapter = new ListViewAdapter();
					listView.setAdapter(listAdapter);
				} else
					listAdapter.notifyDataSetChanged();
				break;
			case CHECK_REJ_FAILED:
				Toast.makeText(DeliverList.this, "拒绝通过失败，请稍后再试！", 15).show();
				break;
			case CHECK_REJ_SUCESS:
				Toast.makeText(DeliverList.this, "拒绝通过成功！", 15).show();
				// The row is changed to rejected locally, without fetching the list again;
				// deliverModel is the row from the last click.
				deliverModel.setCheck(DELIVER_CHECK_REJECT);
				listAdapter.notifyDataSetChanged();
				break;
			case CHECK_OK_FAILED:
				Toast.makeText(DeliverList.this, "审核通过失败，请稍后再试！", 15).show();
				break;
			case CHECK_OK_SUCESS:
				Toast.makeText(DeliverList.this, "审核通过成功！", 15).show();
				deliverModel.setCheck(DELIVER_CHECK_YES);
				listAdapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Builds dialog 322 as a progress dialog; any other id gives null.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialogProgress = null;
		if (id == 322) {
			dialogProgress = OtherManager.createProgressDialog(this, "加载中。。。");
			final DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					// Back cancels the request in flight, and returning false leaves the key to
					// the dialog's own handling as well.
					if ((keyCode == KeyEvent.KEYCODE_BACK)) {
						if (httpManager != null) {
							httpManager.cancelHttpRequest();
						}
					}
					return false;
				}
			};

			dialogProgress.setOnKeyListener(keyListener);
		}
		return dialogProgress;
	}

}
