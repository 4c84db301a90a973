/*
 * An Android screen that pages through the current deliverer's balance log, optionally limited to
 * a start and end date chosen in a date dialog. GetData builds the query map and fires an
 * HttpManager request. The request calls back into action, which parses the JSON into one of two
 * GetMoneyListModel buffers and posts a Message to UIHandler. On the handler side the buffer
 * becomes the visible one and the ListViewAdapter is created or refreshed. The scroll listener
 * requests the next page when the bottom is reached, and isReadData stops it from issuing a second
 * request while one is pending.
 */
package com.belvedor.MWDForDeliver;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belvedor.Model.GetMoenyInfo;
import com.belvedor.Model.GetMoneyListModel;
import com.belvedor.common.HjActivity;
import com.belvedor.common.OtherManager;
import com.belvedor.net.HttpManager;
import com.belvedor.net.HttpRequestListener;

import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class BOFList extends HjActivity implements HttpRequestListener {
	private static final String TAG = "citylist";

	private TextView titleTextView;
	private Button backButton;
	private TextView etStartDate, etEndDate;
	private DatePickerDialog.OnDateSetListener dateListener;
	private Calendar calendar;
	protected TextView nowSetDate;
	/**
	 * Shown only for first-page loads and dismissed by action, so paging further down shows no
	 * spinner.
	 */
	ProgressDialog progressDialog = null;
	ListView cityListView = null;
	ListViewAdapter mSchedule = null;
	private UIHandler hander = new UIHandler();
	private HttpManager httpManager;

	private boolean isSearch;

	protected GetMoenyInfo editModel;

	/**
	 * Set from the server's "total" field and compared against pageindex to decide whether the
	 * scroll listener may fetch another page.
	 */
	private int total;
	/**
	 * One-based page number; action overwrites it after each list response with a value recomputed
	 * from the buffer size.
	 */
	private int pageindex = 1;
	/**
	 * Empty until the search button accepts both dates; while either is empty GetData sends no
	 * date filter.
	 */
	protected String strStartData = "";
	protected String strEndData = "";
	private int pageSize = 20;
	private String errMsg;
	private boolean isReturn;

	private void initUI() {
		setContentView(R.layout.bof_list);
		titleTextView = (TextView) this.findViewById(R.id.title_bar_content_tv);
		titleTextView.setText("收支记录");
		backButton = (Button) this.findViewById(R.id.title_bar_back_btn);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				BOFList.this.finish();
			}
		});

		cityListView = (ListView) this.findViewById(R.id.city_listview);
		cityListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Fires on every scroll callback, so isReadData must be set before GetData to keep
				// repeated callbacks at the bottom from stacking requests for the same page.
				if (!isReadData && firstVisibleItem + visibleItemCount >= totalItemCount) {
					if (pageindex < total) {
						isReadData = true;
						pageindex++;
						GetData();
					}
				}
			}
		});

		dateListener = new DatePickerDialog.OnDateSetListener() {

			public void onDateSet(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {
				// Calendar months are zero-based, hence the +1; fields are not zero-padded, so
				// with a four-digit year the shortest possible text is eight characters.
				nowSetDate.setText(String.format("%d-%d-%d", year,
						(monthOfYear + 1), dayOfMonth));
			}
		};
		calendar = Calendar.getInstance();
		// One dialog serves both date fields; the click handlers point nowSetDate at the field the
		// chosen date should be written into before showing it.
		dialog = new DatePickerDialog(this, dateListener,
				calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH));

		etStartDate = (TextView) this.findViewById(R.id.et_start);
		etStartDate.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				nowSetDate = etStartDate;
				dialog.show();
			}
		});

		etEndDate = (TextView) this.findViewById(R.id.et_end);
		etEndDate.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				nowSetDate = etEndDate;
				dialog.show();
			}
		});

		Button btnRead = (Button) this.findViewById(R.id.btn_ok);
		btnRead.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				strStartData = etStartDate.getText().toString();
				strEndData = etEndDate.getText().toString();
				// Relies on the unpadded eight-character minimum above, so only empty or partial
				// text is rejected.
				if (strStartData.length() < 8) {
					Toast.makeText(BOFList.this, "请选择起始日期", 15).show();
				} else if (strEndData.length() < 8) {
					Toast.makeText(BOFList.this, "请选择截止日期", 15).show();
				} else {
					// A new search restarts at page one, which makes action parse it into the
					// other buffer when the visible list already has rows.
					pageindex = 1;
					GetData();
				}
			}
		});
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initUI();
		// Both buffers must exist before the first GetData, because action indexes them by
		// userIndex and its flipped value.
		hotareaListModel = new GetMoneyListModel[2];
		hotareaListModel[0] = new GetMoneyListModel();
		hotareaListModel[1] = new GetMoneyListModel();
		if (OtherManager.DEBUG)
			Log.v(TAG, "initUI end ");

		GetData();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private GetMoneyListModel hotareaListModel[];

	/**
	 * Cleared by action for every list response, success or failure, so a failed page can be
	 * requested again by scrolling.
	 */
	protected boolean isReadData;
	public int userIndex;
	/**
	 * Captured in the handler together with userIndex, so the adapter never sees a size that
	 * differs from the list it reads.
	 */
	private int shownCount;

	/*
	 * 连接网络获取数据
	 */
	public void GetData() {
		Log.v(TAG, "连接网络获取数据开始");
		// Page one marks either the first load or a new search, the only cases that block the
		// screen.
		if (pageindex == 1) {
			progressDialog = ProgressDialog.show(this, "", "数据加载中，请稍后...");
			progressDialog.setCancelable(true);
		}
		HashMap<String, String> p = new HashMap<String, String>();
		if (strEndData.length() > 0 && strStartData.length() > 0) {
			p.put("starttime", strStartData);
			p.put("endtime", strEndData);
		}
		p.put("did", app.userInfo.userId);
		p.put("pagesize", String.valueOf(pageSize));
		p.put("pageindex", String.valueOf(pageindex));
		httpManager = new HttpManager(this, this, "/App/Android/Deliver/Getbalanceslog.aspx?",
				p, 2, 1);
		httpManager.getRequest();
		return;
	}

	private float AllMoney;
	private float nousemoney;
	private float usemoney;
	private int nowIndex;

	/**
	 * Handles each HTTP reply, which is dispatched by tag, and leaves all view changes to the
	 * handler through msg.what.
	 */
	public void action(int status, Object object, int tag) {
		Message msg = new Message();
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		if (status == HttpManager.SUCCESS) { // 成功获取数据
			String contentString;
			try {
				contentString = (String) object;
				JSONObject jsonObject = new JSONObject(contentString);
				switch (tag) {
				case 2:
					AllMoney = (float) jsonObject.getDouble("AllMoney");
					nousemoney = (float) jsonObject.getDouble("nousemoney");
					usemoney = (float) jsonObject.getDouble("usemoney");
					msg.what = UIHandler.GET_MONEY_SUCESS;
					break;
				case 1:
					// The server's page and total are read first; page decides below whether a
					// fresh buffer is used and where rows are placed.
					pageindex = Integer.parseInt(jsonObject.getString("page"));
					total = Integer.parseInt(jsonObject.getString("total"));
					int index = 0;
					nowIndex = userIndex;
					// 重新读取第一页且当前列表有数据时，改用另一个列表
					if (pageindex == 1 && hotareaListModel[nowIndex].list.size()>0) {
						// XOR toggles between 0 and 1, so the visible list stays untouched while
						// the new first page is built in the other buffer.
						nowIndex ^= 1;
						hotareaListModel[nowIndex].list.clear();
					}
					// 移除该页已有的旧数据
					if (hotareaListModel[nowIndex].list.size() > 0) {
						// Re-fetching a page replaces its rows: with pageindex 2 and 35 rows,
						// index is 20 and count 40 is clamped to 35, removing rows 34 down to 20.
						index = (pageindex - 1) * pageSize;
						if (hotareaListModel[nowIndex].list.size() > index) {
							int count = (pageindex - 1) * pageSize + pageSize;
							if (count > hotareaListModel[nowIndex].list.size()) {
								count = hotareaListModel[nowIndex].list.size();
							}
							// Removing from the top index down keeps the lower indices valid while
							// the list shrinks.
							for (int i = count - 1; i >= index; i--) {
								hotareaListModel[nowIndex].list.remove(i);
							}
						}
					}
					JSONArray jsonAreaArray = jsonObject.getJSONArray("orderlist");
					hotareaListModel[nowIndex].setTotal(total);
					// Index starts at the page's first slot, or at zero for an empty list, and
					// advances with each inserted row.
					for (int i = 0; i < jsonAreaArray.length(); index++, i++) {
						JSONObject obj = jsonAreaArray.getJSONObject(i);
						GetMoenyInfo info = new GetMoenyInfo(obj);
						hotareaListModel[nowIndex].list.add(index, info);
					}
					// Page count is rounded up from the buffer size: 45 rows with pageSize 20 give
					// 2 plus 1 for the remainder, so 3; an empty list gives 0, which is raised to
					// 1.
					pageindex = hotareaListModel[nowIndex].list.size() / pageSize;
					if (hotareaListModel[nowIndex].list.size() % pageSize != 0) {
						pageindex++;
					}
					
					if (pageindex == 0) {
						pageindex = 1;
					}
					hotareaListModel[nowIndex].setPage(pageindex);
					msg.what = UIHandler.SET_AREA_LIST;
					break;
				case 3:
				// Replies with state 1 report success; otherwise the server's msg is kept for the
				// failure toast.
				if (jsonObject.getInt("state") == 1) {
					msg.what = UIHandler.CANCEL_SUCESS;
				} else {
					errMsg = jsonObject.getString("msg");
					msg.what = UIHandler.CANCEL_FAILD;
				}

				default:
					break;
				}
				
			} catch (Exception e1) {
				// Any malformed JSON, missing key or bad number is reported to the user as the
				// same network error.
				msg.what = UIHandler.NET_ERROR;
			}
		} else {
			msg.what = UIHandler.NET_ERROR;
		}
		if (tag == 1) {
			isReadData = false;
		}
		hander.sendMessage(msg);
		return;
	}

	/**
	 * Caches the row's child views in the view tag so recycled rows skip findViewById.
	 */
	static class ViewHolderEdit {
		TextView shopnameTextView;
		int dataidView;
		public TextView tvAddTime;
		public TextView tvState;
		public TextView tvRemark;
		public Button btnCancel;
	}

	class ListViewAdapter extends BaseAdapter {
		LayoutInflater inflater = null;

		/**
		 * Reads the list at userIndex, which changes only in the handler, never mid-parse. The
		 * count is taken there too, since action() may be appending a page to that list.
		 */
		public int getCount() {
			return shownCount;
		}

		public Object getItem(int arg0) {
			return null;
		}

		public void toggle(int index) {
			notifyDataSetChanged();
		}

		public long getItemId(int arg0) {
			return 0;
		}

		/**
		 * Reads from hotareaListModel[userIndex], which is valid for every position below
		 * shownCount.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View newView = convertView;
			ViewHolderEdit holder;
			if (newView == null) {
				if (inflater == null) {
					inflater = (LayoutInflater) BOFList.this
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				}
				newView = inflater.inflate(R.layout.get_money_item, null);
				holder = new ViewHolderEdit();

				holder.shopnameTextView = (TextView) newView.findViewById(R.id.textview);
				holder.tvAddTime = (TextView) newView.findViewById(R.id.tv_time);
				holder.tvState = (TextView) newView.findViewById(R.id.tv_state);
				holder.tvRemark = (TextView) newView.findViewById(R.id.tv_remark);
				holder.btnCancel = (Button) newView.findViewById(R.id.btn_cancel);
				// Rows in this list never show the cancel button; its tag still records the
				// position.
				holder.btnCancel.setVisibility(View.GONE);
				newView.setTag(holder);

			} else {
				holder = (ViewHolderEdit) newView.getTag();
			}

			GetMoenyInfo shopinfo = hotareaListModel[userIndex].list.get(position);

			holder.shopnameTextView.setText(String.format("操作金额：%s￥", shopinfo.getWantmoney()));
			if (shopinfo.getRemark() != null && shopinfo.getRemark().length() > 0) {
				holder.tvRemark.setVisibility(View.VISIBLE);
				holder.tvRemark.setText(String.format("备注：%s", shopinfo.getRemark()));
			} else {
				holder.tvRemark.setVisibility(View.GONE);
			}
			holder.tvAddTime.setText(String.format("操作时间：%s", shopinfo.getAddtime()));
			holder.btnCancel.setTag(position);
			// Maps the record's numeric state to its label; other values leave the label
			// unchanged.
			switch (shopinfo.state) {
			case 0:
				holder.tvState.setText("普通");
				break;
			case 1:
				holder.tvState.setText("充值卡");
				break;
			case 2:
				holder.tvState.setText("小费");
				break;
			default:
				break;
			}

			return newView;
		}

	}

	/**
	 * Created as a field when the activity is constructed, so its messages run on that thread's
	 * looper, where views may be changed.
	 */
	private class UIHandler extends Handler {
		public static final int NET_ERROR = -1;
		static final int DO_WITH_DATA = 0;
		static final int SET_AREA_LIST = 1;
		public static final int GET_MONEY_SUCESS = 2;
		public static final int CANCEL_SUCESS = 3;
        public static final int CANCEL_FAILD = -3;

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CANCEL_SUCESS:
				editModel.state = 3;
				Toast.makeText(BOFList.this, "取消提现申请成功！请耐心等待我们的处理！", 15).show();
				mSchedule.notifyDataSetChanged();
				break;
			case SET_AREA_LIST:
				// The buffer filled by action becomes visible only here, together with its row
				// count, before the adapter is refreshed.
				userIndex = nowIndex;
				shownCount = hotareaListModel[userIndex].list.size();
				if (mSchedule == null) {
					mSchedule = new ListViewAdapter();
					cityListView.setAdapter(mSchedule);
				} else {
					mSchedule.notifyDataSetChanged();
				}
				break;
			case DO_WITH_DATA:
				OtherManager.Toast(BOFList.this, "获取数据成功");
				break;
			case CANCEL_FAILD:
				Toast.makeText(BOFList.this, "取消提现申请失败！" + errMsg, 15).show();
				break;
			case NET_ERROR:
				Toast.makeText(BOFList.this, "网络活数据错误，请稍后再试！", 15).show();
				break;
			default:
				break;
			}
		}
	};

}
