/*
 * Shows one user's paged list of cash-out requests with a balance line, an optional date-range
 * filter, and actions to file a new request or cancel a pending one. Each server call goes through
 * HttpManager with a request code: 1 for a list page, 2 for the balance, 3 for a cancel and 4 for
 * a new request. action() parses the JSON reply, updates shared fields and posts a Message to
 * UIHandler, which applies the result to the views. The list keeps two GetMoneyListModel buffers.
 * When a page-1 reply arrives and the shown buffer already holds rows, the reply fills the other
 * buffer, and UIHandler then switches the adapter to it.
 */
package com.belvedor.MWDForDeliver;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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

public class GetMoneyList extends HjActivity implements HttpRequestListener {
	private TextView titleTextView;
	private Button backButton,btnRight;
	private HttpManager httpManager;
	ProgressDialog progressDialog=null; 
	private String userid,userName;  
	ListView cityListView = null; 
	ListViewAdapter mSchedule=null; 
	private static final String TAG = "citylist";
	private UIHandler hander=new UIHandler() ;	
	private TextView etStartDate,etEndDate,tvHaveMoeny;
	/**
	 * Page number sent with the next list request. After each list reply it is reset to the number
	 * of pages held, which is the row count divided by pageSize, rounded up, with a minimum of 1.
	 */
	private int pageindex =1;
	protected String strStartData="",strEndData=""; 
	private int pageSize = 20;

	/**
	 * Filled by the code-2 reply. usemoney is handed to the request dialog when it opens, so it is
	 * 0 until the first balance reply.
	 */
	private float AllMoney,nousemoney,usemoney;
	
	private Calendar calendar;
	private DatePickerDialog.OnDateSetListener dateListener;
	
	
	private boolean isSearch,isReturn;
	/**
	 * Set by the scroll listener before it asks for a page, and cleared in action() when any
	 * code-1 reply arrives.
	 */
	protected boolean isReadData;
	protected TextView nowSetDate;
	
	/**
	 * Two row buffers, indexed 0 and 1. Only the buffer at userIndex is on screen.
	 */
	private GetMoneyListModel[] hotareaListModel;
	/**
	 * nowIndex is the buffer the latest list reply wrote to. userIndex is the buffer the adapter
	 * reads. Only UIHandler copies nowIndex into userIndex, and it does so on the UI thread.
	 */
	public int nowIndex,userIndex;
	private int shownCount;
	/**
	 * The server's total. The scroll listener compares it with pageindex, so it is treated as a
	 * page count.
	 */
	private int total ;
	/**
	 * Row whose cancel button was pressed. CancelGetMoeny reads its id, and CANCEL_SUCESS sets its
	 * state to 3.
	 */
	protected GetMoenyInfo editModel;
	
	

	private void initUI() {
		setContentView(R.layout.get_money_list);
		
		
		titleTextView   = (TextView)findViewById(R.id.title_bar_content_tv);  
		backButton		=(Button)findViewById(R.id.title_bar_back_btn);
		backButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GetMoneyList.this.finish(); 
			}
		}); 
		 
		
		btnRight=(Button)findViewById(R.id.title_right_btn);
		// Integer.parseInt throws if gid is not numeric. The button is hidden only when gid is set
		// and nonzero and stateID is 0.
		if(app.userInfo.gid!=null&&Integer.parseInt(app.userInfo.gid)!=0&&app.userInfo.stateID==0)
		btnRight.setVisibility(View.GONE);
		
		
		
		btnRight.setText("申请体现");
		btnRight.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The dialog passes the amount and type straight to GetMoeny (request code 4).
				// usemoney and Bond are taken at click time.
				GetMoenyDialogActivity inputD  = new GetMoenyDialogActivity(GetMoneyList.this, "申请提现", "", "", 255, 1, true,new GetMoenyDialogActivity.OnClickOKListener() {
					@Override
					public void getInput(String sInput ,String sType){ 
						GetMoeny(sInput,sType);
					} 
				},usemoney,app.userInfo.Bond); 
				inputD.show();
			}
		});
		
		tvHaveMoeny=(TextView) findViewById(R.id.tv_have_money);
		
		cityListView = (ListView) findViewById(R.id.city_listview);
		
		//列表滚动到底部时加载下一页
		cityListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) { 
				// onScroll fires many times during a fling, so this flag limits the listener to
				// one page request at a time.
				if(!isReadData){
					if(firstVisibleItem+visibleItemCount>=totalItemCount){ 
						// After a reply pageindex is the number of pages held, so the next page
						// is asked for. Nothing more is requested once it reaches the server's
						// total.
						if(pageindex<total){
							isReadData=true; 
							pageindex++;
							GetData();
						}
						 
					}
				}	
			}
		});
		
		dateListener=new DatePickerDialog.OnDateSetListener(){ 
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) 
			{//日期选择窗口事件变更
				// monthOfYear is zero-based, hence the +1. No part is zero-padded, so January 5 is
				// written as month 1, day 5.
				nowSetDate.setText(String.format("%d-%d-%d", year,monthOfYear+1,dayOfMonth));
			}
		};
		
		//创建并获取日历对象
		calendar=Calendar.getInstance(); 
		//日期选择事件窗口
		dialog=new DatePickerDialog(this,dateListener,calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH));
		 
		
		//设置开始日期控件事件
		etStartDate = (TextView) findViewById(R.id.et_start);
		etStartDate.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A single DatePickerDialog serves both fields. onDateSet writes into whichever
				// view was stored here last.
				nowSetDate=etStartDate;
				dialog.show();
			}
		});
		
		//设置结束日期控件事件
		etEndDate = (TextView) findViewById(R.id.et_end);
		etEndDate.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				nowSetDate=etEndDate;
				dialog.show();
			}
		});
		
		Button btnRead=(Button)findViewById(R.id.btn_ok);
		btnRead.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				strStartData=etStartDate.getText().toString();
				strEndData=etEndDate.getText().toString();
				// The shortest text the picker writes is a four-digit year plus month, day and two
				// dashes, which is 4+1+1+1+1 = 8 characters. Anything shorter means no date has
				// been picked.
				if(strStartData.length()<8){
					Toast.makeText(GetMoneyList.this, "请选择起始日期", 15).show();
					return;
				}
				if(strEndData.length()<8){
					Toast.makeText(GetMoneyList.this, "请选择截止日期", 15).show();
					return;
				} 
				// A new search restarts at page 1. If the shown buffer has rows, action() then
				// fills the spare buffer instead.
				pageindex = 1;
				GetData();
			}
		});
		
	}
    /** Called when the activity is first created. */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); 
        
        initUI(); 
        // Extras carrying deliverID mean another user's records are shown. Without extras, the
        // logged-in user's own id is used.
        Bundle config = getIntent().getExtras();
		if(config!=null){
			userid=config.getString("deliverID");
			userName = config.getString("deliverName");
			titleTextView.setText(userName+"提现记录"); 
		}else{
			userid=app.userInfo.userId;
			titleTextView.setText("提现记录"); 
		} 
		
		
		// Both buffers must exist before the first list reply, because action() indexes either
		// one.
		hotareaListModel=new GetMoneyListModel[2]; 
		hotareaListModel[0]=new GetMoneyListModel();
		hotareaListModel[1]=new GetMoneyListModel();
		
		if (OtherManager.DEBUG){
			Log.v(TAG, "initUI end "); 
		}
		
		
		// The first load sends no date range, because both date strings are still empty.
		GetData();
        
        
    }

    
	@Override
	protected void onResume() {
		super.onResume();
		// onResume also runs after onCreate, so the balance request starts alongside the first
		// list request. httpManager holds only the latest request, and replies are told apart by
		// requestCode.
		GetHaveMoeny();
	}
    public void GetHaveMoeny() { 
    	Log.v(TAG, "连接网络获取数据开始");  
    	
    	httpManager = new HttpManager(this, this, "/App/Android/Deliver/cashoutmoney.aspx?"
        		+"shopid="+userid,null, 2,2);
    	httpManager.getRequest();    	
		
	}
    public void GetMoeny(String moeny,String type) { 
    	Log.v(TAG, "连接网络获取数据开始");  
    	HashMap<String,String> hashMap = new HashMap<String, String>(); 
    	hashMap.put("shopid", userid);
    	hashMap.put("wantmoney", moeny); 
    	hashMap.put("type", type); 
    	httpManager = new HttpManager(this, this,"/App/Android/Deliver/startcashout.aspx?",
        		hashMap,2,4);
    	httpManager.getRequest();    	
		
	}
	
	 public void GetData() { 
    	Log.v(TAG, "连接网络获取数据开始");  
    	// Only page-1 loads show the blocking dialog. Pages loaded by scrolling arrive without it.
    	if(pageindex==1){
	    	progressDialog = ProgressDialog.show(this, "", "数据加载中，请稍后..."); 
	    	progressDialog.setCancelable(true);
    	}	 
    	HashMap<String,String> hashMap = new HashMap<String, String>(); 
    	// The range is sent only when both dates are set.
    	if(strEndData.length()>0&&strStartData.length()>0){
    		hashMap.put("starttime", strStartData);
    		hashMap.put("endtime", strEndData); 
    	}
    	hashMap.put("did", userid);  
    	hashMap.put("pagesize", String.valueOf(pageSize));
    	hashMap.put("pageindex", String.valueOf(pageindex)); 
    	httpManager = new HttpManager(this, this,"/App/Android/Deliver/GetCashOutList.aspx?",
        		hashMap,2,1);
    	httpManager.getRequest();    	
		
	}
	 public void CancelGetMoeny() { 
	    	Log.v(TAG, "连接网络获取数据开始");   
	    	// editModel must already be set by a cancel-button click.
	    	progressDialog = ProgressDialog.show(this, "", "申请取消中，请稍后..."); 
	    	
	    	httpManager = new HttpManager(this, this, "/App/Android/Deliver/cancelcashout.aspx?cid="+ editModel.getDataID(),null, 
	    			2,3);
	    	httpManager.getRequest();
			
		}
 
  
	@Override
	public void action(int status, Object info, int requestCode) { 
		Message msg = new Message();
		// Any reply dismisses the current progress dialog, whichever request it answers.
		if(progressDialog!=null){
			progressDialog.dismiss();
			progressDialog = null ;	
		} 
		if (status == HttpManager.SUCCESS) {
			
			try {
				String content = (String) info;
				JSONObject jObject = new JSONObject(content);
				switch (requestCode) { 
					case 1:
					{
						JSONArray jArry = new JSONArray();
						Log.v(TAG, "new JSONObject");
						pageindex= Integer.parseInt(jObject.getString("page"));
						total = Integer.parseInt(jObject.getString("total"));
						int index = 0; 
						// Work starts from the buffer on screen.
						nowIndex=userIndex;

						//第一页且当前缓存有数据时，切换到另一个缓存并清空
						if(pageindex==1&&hotareaListModel[nowIndex].list.size()>0){
							// Swaps buffers: 0 becomes -1 and then 1, while 1 becomes 0 and stays
							// 0. The spare buffer is then emptied.
							nowIndex=(nowIndex==0?-1:0);
							nowIndex*=-1;
							hotareaListModel[nowIndex].list.clear();
						} 
						// Rows already held for this page's range are removed, so a re-fetched
						// page replaces them rather than duplicating them. For example, with
						// pageSize 20, page 2 and 30 rows held, index is 20 and end 40 is capped
						// to 30. Rows 29 down to 20 are then removed, back to front, so the
						// indexes still to be removed do not shift.
						if(hotareaListModel[nowIndex].list.size()>0){
							index=(pageindex-1)*pageSize;
							if(index<hotareaListModel[nowIndex].list.size()){
								int end = (pageindex-1)*pageSize+pageSize;
								if(end>hotareaListModel[nowIndex].list.size())
									end = hotareaListModel[nowIndex].list.size();
								for(int i = end-1 ; i >= index ; i-- ){ 
									hotareaListModel[nowIndex].list.remove(i);
								}
							}
						}
						jArry = jObject.getJSONArray("orderlist");  
						hotareaListModel[nowIndex].setTotal(total); 
						
						for (int i = 0; i<jArry.length();i++){
							JSONObject tmpJson = jArry.getJSONObject(i); 
							GetMoenyInfo item= new GetMoenyInfo(tmpJson);
							// Inserting at a running index keeps the server's order at the page's
							// position. When the buffer was empty, rows go in from 0 whatever the
							// page.
							hotareaListModel[nowIndex].list.add(index,item);  
							index++; 	
						}
						// Rounds up. For example, 45 rows give 45/20 = 2 with remainder 5, so 3
						// pages. 0 rows give 0, which becomes 1.
						pageindex = hotareaListModel[nowIndex].list.size()/pageSize;
						if((hotareaListModel[nowIndex].list.size()%pageSize)!=0)
							pageindex++;
						if(pageindex==0) pageindex=1;
						hotareaListModel[nowIndex].setPage(pageindex);
						
							
						msg.what = UIHandler.SET_AREA_LIST ;
						break;
					} 
					case 2:{
						
						AllMoney=(float)jObject.getDouble("AllMoney");
						nousemoney=(float)jObject.getDouble("nousemoney");
						usemoney=(float)jObject.getDouble("usemoney");
						msg.what=UIHandler.GET_MONEY_SUCESS;
						break;
					}
					// state 1 means success. Otherwise the server text goes to errMsg, which the
					// failure toast appends.
					case 3:{ 
						if(jObject.getInt("state")==1)
							msg.what=UIHandler.CANCEL_SUCESS;
						else{
							errMsg=jObject.getString("msg");
							msg.what=UIHandler.CANCEL_FAILD;
						}
						break;
					}
					case 4:{

						if(jObject.getInt("state")==1)
							msg.what=UIHandler.GET_MOENY_SUCESS;
						else{
							errMsg=jObject.getString("msg");
							msg.what=UIHandler.GET_MOENY_FAILD;
						}
						break;
					}
					default:
						break;
				}
				

			} catch (Exception e) {
				// Any parse failure, including a missing key or a non-numeric page, is reported as
				// a network error.
				msg.what = UIHandler.NET_ERROR;
			}
		}else{
			msg.what = UIHandler.NET_ERROR;
		} 
		// Cleared whether the reply succeeded or not, so a later scroll can request again.
		if(requestCode==1)
			isReadData=false;
		hander.sendMessage(msg);
	}

	/**
	 * Reads rows from hotareaListModel[userIndex]. getItem and getItemId return fixed values, so
	 * rows are reached by position only.
	 */
	class ListViewAdapter extends BaseAdapter {
		LayoutInflater inflater=null;

		
	    @Override
	    public int getCount() {
	    	// The size of the buffer shown, taken on the UI thread: action() may be appending a
	    	// page to that buffer off it.
	    	return shownCount;
	    }

	    @Override
	    public Object getItem(int i) {
	    	return null;
	    }

		public void toggle(int position) {
			this.notifyDataSetChanged();
		}

	    @Override
	    public long getItemId(int i) {
	    	return 0;
	    }

	    @Override
	    public View getView(int i, View view, ViewGroup viewgroup) {
	    	ViewHolderEdit holder=null; 
	    	// The holder and the click listener are created once per inflated view. The listener
	    	// reads the position from the button tag set on each bind, so a recycled row cancels
	    	// the right item.
	    	if(view ==null)
	    	{  
	    		if (inflater == null) {
	    			inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        	}
				view = inflater.inflate(R.layout.get_money_item, null);
				holder= new ViewHolderEdit();
				holder.shopnameTextView = (TextView) view.findViewById(R.id.textview);
				holder.tvAddTime= (TextView) view.findViewById(R.id.tv_time);
				holder.tvState= (TextView) view.findViewById(R.id.tv_state);
				holder.tvRemark= (TextView) view.findViewById(R.id.tv_remark);
				holder.btnCancel= (Button) view.findViewById(R.id.btn_cancel);
				holder.btnCancel.setOnClickListener(new View.OnClickListener() {
					
					
					@Override
					public void onClick(View v) {
						int Index=(Integer) v.getTag();
						// Picks the row from the buffer on screen, which is the buffer the tag's
						// position refers to.
						editModel= hotareaListModel[userIndex].list.get(Index);
						AlertDialog.Builder alterDialog = null; 
						alterDialog = new AlertDialog.Builder(GetMoneyList.this).setTitle("提示").setMessage("您确定要取消提现申请！确认？");
						
						DialogInterface.OnClickListener listenerP = new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								CancelGetMoeny();
							}
						};
						alterDialog.setPositiveButton("确定", listenerP)
								.setNegativeButton("取消", null).create().show();	
					}
				});
				view.setTag(holder);
	    	}
	    	else{
	    		holder=(ViewHolderEdit)view.getTag();
	    	} 
	    	
	    	GetMoenyInfo item = hotareaListModel[userIndex].list.get(i); 	    

	    	holder.shopnameTextView.setText(String.format("提现金额：%s￥",item.getWantmoney()));
	    	// Visibility is set in both branches because a recycled view keeps the previous row's
	    	// state.
	    	if(item.getRemark()!=null&&item.getRemark().length()>0){
	    		holder.tvRemark.setVisibility(View.VISIBLE);
	    		holder.tvRemark.setText(String.format("备注：%s", item.getRemark()));
	    	}else{
	    		holder.tvRemark.setVisibility(View.GONE);
	    	}
	    	holder.tvAddTime.setText(String.format("提交时间：%s",  item.getAddtime()));
	    	holder.btnCancel.setTag(i);
	    	// Hidden by default and shown only for state 0, because only unprocessed requests can
	    	// be cancelled.
	    	holder.btnCancel.setVisibility(View.GONE);
			// States: 0 unprocessed, 1 paid, 2 rejected, 3 cancelled by the user.
			switch (item.state) {
			case 2:
		    	holder.tvState.setText("被拒绝");
				break;
			case 1:
		    	holder.tvState.setText("已打款");
				break;
			case 0:
		    	holder.tvState.setText("未处理");
		    	holder.btnCancel.setVisibility(View.VISIBLE);

				break;
			case 3:
		    	holder.tvState.setText("主动取消");

				break;

			default:
				break;
			}	    	
	    	return view;
	    }
	}  
	 
    static class ViewHolderEdit { 
    	TextView shopnameTextView;
    	public  TextView tvState,tvAddTime;
    	public  TextView tvRemark;
		public Button btnCancel;
		int dataidView;

    }
 
	/**
	 * Written by action() before a failure message is posted, and read by UIHandler when it shows
	 * the toast.
	 */
	private String errMsg;
	/**
	 * Built in a field initializer with no Looper argument, so it binds to the thread that
	 * constructs the activity, and handleMessage runs there.
	 */
	private class UIHandler extends Handler {
		static final int SET_AREA_LIST = 1;
		static final int DO_WITH_DATA = 0;
		public static final int NET_ERROR = -1;
		public static final int GET_MONEY_SUCESS= 2;
		public static final int CANCEL_SUCESS= 3;
		public static final int CANCEL_FAILD= -3;
		public static final int GET_MOENY_SUCESS= 4; 
		public static final int GET_MOENY_FAILD= -4;

		@Override
		public void handleMessage(Message msg) { 
			switch (msg.what) { 
			case SET_AREA_LIST: {
				// Commits the buffer switch and takes the row count on the UI thread. The adapter
				// sees the new buffer only from this point.
				userIndex= nowIndex;
				shownCount=hotareaListModel[userIndex].list.size();

				// The adapter is created on the first list reply and is only refreshed after that.
				if(mSchedule==null){
					mSchedule=new ListViewAdapter(); 
					cityListView.setAdapter(mSchedule);
				}
				else
					mSchedule.notifyDataSetChanged();
				break;
			} 
			case DO_WITH_DATA:
				OtherManager.Toast(GetMoneyList.this, "获取数据成功");
				break;
			case NET_ERROR:
				Toast.makeText(GetMoneyList.this, "网络活数据错误，请稍后再试！", 15).show();
				break;
			case CANCEL_FAILD:
				Toast.makeText(GetMoneyList.this, "取消提现申请失败！"+errMsg, 15).show();
				break;
			case GET_MOENY_FAILD:
				Toast.makeText(GetMoneyList.this, "申请提现失败！"+errMsg, 15).show();
				break;
			case GET_MONEY_SUCESS:{
				// Bond comes from the stored user info, not from the reply.
				tvHaveMoeny.setText(String.format("总余额：%.2f￥，冻结余额：%.2f￥，可提现余额：%.2f￥，保证金：%.2f￥", AllMoney,nousemoney,usemoney,app.userInfo.Bond));
			}
			break; 
			case CANCEL_SUCESS:{
				// Updates the row in memory, so it shows as cancelled and its button is hidden
				// without a refetch.
				editModel.state=3;
				Toast.makeText(GetMoneyList.this, "取消提现申请成功！请耐心等待我们的处理！",15).show();
				mSchedule.notifyDataSetChanged();
			}
			break; 
			case GET_MOENY_SUCESS:{
				Toast.makeText(GetMoneyList.this, "申请提现成功！请耐心等待我们的处理！",15).show();
				// Reloads from page 1 so the new request appears, using the same buffer switch as
				// a new search.
				pageindex=1;
				GetData();
			}
			break; 
			default:
				break;
			}
		}
	}
}
