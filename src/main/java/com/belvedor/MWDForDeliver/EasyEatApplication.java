/*
 * Holds app-wide state for the delivery app: the user, location models, order counters and flags,
 * and a list of open activities that exit, restart and finishAllActivity walk. onCreate sets the
 * locale from saved preferences, stores itself as the shared instance and seeds the user and city
 * from storage. It then reads the package version, registers a receiver for map SDK errors and
 * initializes the map SDK and the image cache. Next it starts OrderNoticeService if it is not
 * already running and binds to it. Last, it schedules a repeating 30-second broadcast to
 * Alarmreceiver.
 */
package com.belvedor.MWDForDeliver;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.SDKInitializer;
import com.belvedor.Model.MyLocationModel;
import com.belvedor.Model.OrderModel;
import com.belvedor.Model.UserDetail;
import com.belvedor.app.LazyImageLoader;
import com.belvedor.common.HjActivity;
import com.belvedor.common.OtherManager;
import com.belvedor.util.HJAppConfig;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * 全局变量类
 */
public class EasyEatApplication  extends Application  {
	
	/**
	 * Registered in onCreate for the map SDK's permission and network error actions.
	 */
	private BroadcastReceiver mBroadcastRec;
	public ServiceConnection webServerConnecttion;
	/**
	 * Set only once the bind in onCreate connects and cleared on disconnect, so callers must
	 * expect null, including right after startup.
	 */
	public OrderNoticeService webSocketServer;
	private AlarmManager alarmManager;
	/**
	 * Both are created in onCreate; exit passes sender to cancel the repeating check alarm.
	 */
	private PendingIntent sender;

    public static final String TAG = "FsgApplication";
    /**
     * Activities appear here only if they call addActivity; exit, restart and finishAllActivity
     * finish each entry, but only finishAllActivity empties the list.
     */
    private List<Activity> activityList = new LinkedList<Activity>();
    static EasyEatApplication mDemoApp;
    public  static int networkType = 0;
	private static EasyEatApplication instance;
	public String mStrKey = "YOUR_MAP_KEY";
	boolean m_bKeyRight = true;
	public boolean isReturn;
	private String mData;
	public String addressString = "";
	public MyLocationModel useLocation;
	public MyLocationModel userLocation;
	public MyLocationModel shopLocation;
	/**
	 * onCreate replaces this with "versionCode.versionName", for example code 12 and name "2.3"
	 * give "12.2.3"; it keeps this value if the package lookup fails.
	 */
	public String version = "1.0.8";
	public BDLocation myLocation;

	public String cid = "1";

	public String userId = "0";
	public String userName = "";
	public String trueName = "";
	public int LocationType = 0;

    public static Context mContext;
	/** 图片缓存 **/
	public static LazyImageLoader mImageLoader;
	/*
	 * sharedPreferences
	 */	
	public static SharedPreferences mPref;
	
	public UserDetail userInfo;
	
	public HjActivity currentActivity;
    // 获取单例对象    
    public static EasyEatApplication getInstance() {
        // onCreate assigns instance to the running application, so once it has run this returns
        // that object.
        if (instance == null) {
        	instance = new EasyEatApplication();
        } 
        return instance;
    }  
	
    public void addActivity(Activity activity) {  
        activityList.add(activity);  
     }  
   
    public void exit() {  
    	// Cancelling needs sender, which is built in onCreate, so exit relies on onCreate having
    	// run.
    	alarmManager.cancel(sender); 
        for (Activity activity : activityList) {  
            activity.finish();
            Log.v(TAG,activity.getPackageName()); 
        }
        // Ends the whole process after finishing the activities, so any bound service connection
        // and state in memory go with it.
        System.exit(0);  
    }  //关闭应用程序
    
    
    /**
     * The list is not cleared here, so finished activities stay in it and are finished again by
     * later calls.
     */
    public void restart() {  
        for (Activity activity : activityList) {  
            activity.finish();
            Log.v(TAG,activity.getPackageName()); 
        }
        Intent intent = new Intent(this, StartApp.class);
        // NEW_TASK is required because startActivity is called from the application context rather
        // than from an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);  
        startActivity(intent); 
    }  //重启应用程序
    
    /**
     * 切换语言
     * @param lanAtr 
     */
    public void changeAppLanguage(String lanAtr) {
        Resources resources = getResources();
        Configuration config = resources.getConfiguration(); 
        DisplayMetrics dm = resources.getDisplayMetrics();
        // Only "WY" selects English; every other value, including the default "CN" stored in
        // preferences, selects Chinese.
        if(lanAtr.equals("WY")){
        	config.locale = Locale.ENGLISH;
        }else{
        	config.locale = Locale.CHINESE;
        }
        resources.updateConfiguration(config, dm);  
    }
    
    /** 订单 **/
  	protected OrderModel mOrderModel;

  	/** 登录 **/
	public boolean startLogin = false;
	/** 被踢下线 **/
	public boolean bKickDown = false;  	
  	
    @Override
    public void onCreate() { 
    	SharedPreferences preferences=getSharedPreferences(HJAppConfig.CookieName, MODE_PRIVATE);
    	String language = preferences.getString("language","CN"); 
    	// Applied before anything else loads resources, so later lookups use the chosen locale.
    	changeAppLanguage(language);
    	instance = this;
    	
    	userInfo = OtherManager.getUserInfo(this);
    	
    	useLocation = new MyLocationModel();
    	// Both city fields become empty strings when nothing has been saved yet.
    	useLocation.setCityID(preferences.getString("cityURL",""));
    	useLocation.setCityName(preferences.getString("cityidname",""));
    	
    	 //此处获取版本号
        PackageManager packageManager = this.getPackageManager();   
		try {  
		    PackageInfo packInfo = packageManager.getPackageInfo(this.getPackageName(),0);  
		    version = packInfo.versionCode + "." + packInfo.versionName;  
		} catch (PackageManager.NameNotFoundException e) {  
		    e.printStackTrace();  
		} 		
    	
        	 IntentFilter iFilter = new IntentFilter();
             iFilter.addAction("permission check error");
             iFilter.addAction("network error");
             mBroadcastRec = new SDKReceiver();
             this.registerReceiver(mBroadcastRec, iFilter);
        
        
        SDKInitializer.initialize(getApplicationContext());
        
        Log.v(TAG,"EasyEatApplication oncreate");
        mContext = getApplicationContext();
    	// 初始化图片缓存
    	mImageLoader = new LazyImageLoader();
    	    	
    	boolean serverIsRun = false;  
    	//得到一个ActivityManager对象 
    	ActivityManager mActivityManager = (ActivityManager)getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);  
    	// Only the first 30 running services are checked, matched by the service's class name.
    	List<ActivityManager.RunningServiceInfo> mServiceList = mActivityManager.getRunningServices(30);  
    	for(ActivityManager.RunningServiceInfo rs : mServiceList){
    		//判断服务是否运行 
	    	if(rs.service.getClassName().equals("com.belvedor.MWDForDeliver.OrderNoticeService")) { 
	    		serverIsRun=true;  
	    	break;  
    		} 
    	} 
    	
    	Intent startServer = new Intent(this,OrderNoticeService.class);
    	// Starting the service only when absent avoids a second start; the bind below runs either
    	// way.
    	if (!serverIsRun){
    		startService(startServer);
    	};
        
    	//使用ServiceConnection来监听service状态的变化
    	webServerConnecttion = new ServiceConnection() {
    		
    		/** 获取服务对象时的操作 */
    		public void onServiceConnected(ComponentName name, IBinder service) {
    	
    	    	// The cast relies on OrderNoticeService returning its ServiceBinder from onBind.
    	    	webSocketServer = ((OrderNoticeService.ServiceBinder)service).getService();   
    	    	webSocketServer.setForeground(true);
    		}
    		
    		/** 无法获取到服务对象时的操作 */
    		public void onServiceDisconnected(ComponentName name) {    		
    			    			
    			webSocketServer = null;
    		}
    		
    	};       		
    	
    	// BIND_AUTO_CREATE creates the service if it is missing; webSocketServer is filled in
    	// later by the callback above.
    	bindService(startServer, webServerConnecttion, BIND_AUTO_CREATE);
    	
    	Intent intent = new Intent(this,Alarmreceiver.class);
    	intent.setAction(HJAppConfig.TIME_CHECK_RUN);
        // An intent with the same action, request code 0 and no flags maps to this PendingIntent,
        // which is what exit cancels.
        sender = PendingIntent.getBroadcast(this,0,intent,0 );    	
    	
        long firstime = SystemClock.elapsedRealtime();
        alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
 
        //每30秒发送一次检查广播
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstime, 30*1000, sender);         
        
    }
    
    public String getNetworkType(){
    	ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // Returns the active network's extra info, or null when no network is active.
        return networkInfo != null?networkInfo.getExtraInfo():null;
    }

    @Override
    public void onTerminate() {

    	super.onTerminate();
    }
    
    /**
     * Finishes each tracked activity like exit does, but then clears the list, so later calls
     * start from an empty list.
     */
    public void finishAllActivity() {  
        for (Activity activity : activityList) {  
            activity.finish();
            Log.v(TAG,activity.getPackageName()); 
        }
        activityList.clear();
    } 
    
    public void setCurrentActivity(HjActivity hjActivity){
    	currentActivity = hjActivity;
    }
    
    public boolean currentActivityIsOrderList(){
    	// False when nothing has been set or the current activity is any other type.
    	return currentActivity!=null?currentActivity instanceof OrderList:false;
    }
    
    public int OrderCount = 0;
    public int OtherMsgCount = 0;
    public boolean orderListRun = false;
    public boolean mainRun = false;
    public boolean isUpdateOrderStatus = false;
    public boolean isNewVesion = false;
    // 构造广播监听类，监听 SDK key 验证以及网络异常广播
    public class SDKReceiver extends BroadcastReceiver {
        /**
         * Shows a short message that matches the received action; any other action is ignored.
         */
        public void onReceive(Context context, Intent intent) {
            String s = intent.getAction();
            if (s.equals("permission check error")) {
                Toast.makeText(getApplicationContext(), "Key 验证失败", 15).show();
            }
            else if (s.equals("network error")) {
                Toast.makeText(getApplicationContext(), "网络错误", 15).show();
            }else if (s.equals("error_code")) {   
            	Toast.makeText(getApplicationContext(), "Key 验证失败1", 15).show();
            }
        }
    }

}
