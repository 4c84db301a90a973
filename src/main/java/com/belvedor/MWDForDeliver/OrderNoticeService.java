/*
 * Long-running service that logs the rider in over HTTP, then keeps a WebSocket open for pushed
 * orders, group orders, kicks and update notices, and reports the rider's position. Screens bind
 * through ServiceBinder and call ConnectServer, ONRun/NORun and StartLocation. The alarm reopens
 * the socket through onStartCommand while loginState holds. Pushes become broadcasts while appRun
 * is true and notifications otherwise. Login, socket callbacks and geocoding run off the main
 * thread, hence the volatile shared fields.
 */
package com.belvedor.MWDForDeliver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.belvedor.Model.UserDetail;
import com.belvedor.common.NetManager;
import com.belvedor.common.OtherManager;
import com.belvedor.util.HJAppConfig;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the rider logged in: the login request, the socket the server pushes orders on, and the
 * rider's position. Everything it learns reaches the screens as broadcasts.
 */
public class OrderNoticeService extends Service {
	private static final String TAG = "OrderNoticeService";

	public class ServiceBinder extends Binder {
		public OrderNoticeService getService() {
			return OrderNoticeService.this;
		}
	}

	/**
	 * Every bind receives this same binder, which gives direct access to this instance.
	 */
	private final IBinder binder = new ServiceBinder();
	/**
	 * broadcast() posts here so intents leave from the main thread, whichever thread produced
	 * them.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private EasyEatApplication app;
	/**
	 * Set only after a full login and cleared by LogoOut or a kick push. The alarm reopens the
	 * socket only while it is true, and onClose reports a drop only while it is true.
	 */
	private volatile boolean loginState = false;
	/**
	 * Decides in onPush between broadcasting to screens and posting a notification.
	 */
	private volatile boolean appRun = false;
	/**
	 * Replaced by openSocket and nulled by LogoOut or by its own onClose. Socket callbacks and the
	 * fix thread read it.
	 */
	private volatile WebSocketClient socket;
	private LocationManager locationManager;
	/**
	 * Last geocoded address, written from the fix thread. It stays empty until a lookup finds one.
	 */
	public String addressString = "";

	private final LocationListener locationListener = new LocationListener() {
		public void onLocationChanged(Location location) {
			onFix(location);
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onProviderDisabled(String provider) {
		}
	};

	/**
	 * Any RE_LOCATION broadcast restarts location requests from all enabled providers.
	 */
	private final BroadcastReceiver reLocationReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			StartLocation();
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		app = (EasyEatApplication) getApplication();
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Registered here and unregistered in onDestroy; the two must stay paired.
		registerReceiver(reLocationReceiver, new IntentFilter(HJAppConfig.RE_LOCATION));
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Reopens only for the alarm action, only after a login, and only when there is no socket
		// or it has closed. The null check covers a sticky restart, which delivers a null intent.
		if (intent != null && HJAppConfig.TIME_CHECK_RUN.equals(intent.getAction()) && loginState
				&& (socket == null || !socket.isOpen())) {
			// onStartCommand runs on the main thread, so the reconnect is moved to its own thread.
			new Thread() {
				public void run() {
					openSocket();
				}
			}.start();
		}
		// START_STICKY asks the system to recreate the service if it is killed, which is why the
		// intent above may be null.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		// Stops the broadcast and the location updates before LogoOut closes the socket.
		unregisterReceiver(reLocationReceiver);
		StopGPS();
		LogoOut();
		super.onDestroy();
	}

	/**
	 * Logs the user in; false only when the server can't be reached. The outcome is broadcast as
	 * LOGIN_SUCCESS or LOGIN_FAILD.
	 */
	public boolean ConnectServer(String domain, String port, UserDetail user) {
		String result;
		try {
			// User name and password are URL-encoded as UTF-8 so spaces and non-ASCII characters
			// survive the query string.
			result = NetManager.getInstance(this).dogetAsString("http://" + domain + ":" + port
					+ "/App/Android/Deliver/Login.aspx?username=" + URLEncoder.encode(user.userName, "UTF-8")
					+ "&password=" + URLEncoder.encode(user.password, "UTF-8"));
		} catch (IOException e) {
			Log.v(TAG, "login: " + e);
			return false;
		}
		try {
			JSONObject json = new JSONObject(result);
			// Any state other than "1" is a rejected login. The method still returns true because
			// the server answered.
			if (!"1".equals(json.getString("state"))) {
				broadcast(HJAppConfig.LOGIN_FAILD);
				return true;
			}
			// A missing key throws JSONException and lands in the failure branch, leaving user
			// partly filled but app state untouched.
			user.userId = json.getString("userid");
			user.nUserId = Integer.parseInt(user.userId);
			user.trueName = json.getString("name");
			user.sUserName = user.userName;
			user.sPassword = user.password;
			user.gid = json.getString("gid");
			user.groupName = json.getString("groupName");
			user.cityid = json.getString("cityid");
			user.cityName = json.getString("cityName");
			user.stateID = json.getInt("stateID");
			user.workstate = json.getInt("workstate");
			user.Bond = (float) json.getDouble("Bond");
			user.Wallet = (float) json.getDouble("Wallet");
		} catch (JSONException e) {
			broadcast(HJAppConfig.LOGIN_FAILD);
			return true;
		}
		// App state changes only after every field parsed. loginState is set before openSocket so
		// that a later drop of the new socket is reported.
		app.userId = user.userId;
		app.trueName = user.trueName;
		OtherManager.saveUserInfo(this, user);
		app.startLogin = false;
		app.bKickDown = false;
		loginState = true;
		// The socket URL is built from app.userInfo.userId, not from the user passed in.
		// Connecting continues in the background after LOGIN_SUCCESS is sent.
		openSocket();
		broadcast(HJAppConfig.LOGIN_SUCCESS);
		return true;
	}

	/** Logged in, with the socket open or opening. */
	public boolean GetLoginState() {
		return loginState && socket != null;
	}

	public void LogoOut() {
		// Clearing loginState first means the closing socket's onClose does not broadcast
		// NO_CONNECT for an intended logout.
		loginState = false;
		if (socket != null) {
			socket.close();
			socket = null;
		}
	}

	/** The app's screens run: pushes become broadcasts. */
	public void ONRun() {
		appRun = true;
	}

	/** The app's screens are gone: pushes become notifications. */
	public void NORun() {
		appRun = false;
	}

	/**
	 * Synchronized so an alarm reopen and a login cannot build two sockets at once. The previous
	 * socket is closed first; its late onClose compares itself with the field and leaves the new
	 * socket alone.
	 */
	private synchronized void openSocket() {
		if (socket != null) {
			socket.close();
		}
		URI uri = URI.create("ws://" + HJAppConfig.WEB_SOCKET_DOMAIN + ":" + HJAppConfig.WEB_SOCKET_PORT
				+ HJAppConfig.DEFAULTWEBSOCKETPAGE + "?userid=" + app.userInfo.userId);
		socket = new WebSocketClient(uri) {
			@Override
			public void onOpen(ServerHandshake handshake) {
				broadcast(HJAppConfig.NET_OK);
			}

			@Override
			public void onMessage(String message) {
				onPush(message);
			}

			@Override
			public void onClose(int code, String reason, boolean remote) {
				// Only the current socket, while logged in, reports a drop. Nulling it lets the
				// next alarm reopen.
				if (loginState && socket == this) {
					socket = null;
					broadcast(HJAppConfig.NO_CONNECT);
				}
			}

			@Override
			public void onError(Exception ex) {
				Log.v(TAG, "socket: " + ex);
			}
		};
		socket.connect();
	}

	/**
	 * Runs on the socket's thread. neworder and grouporder bump their counters, then either
	 * broadcast their own action plus NEW_ORDER_FLUSH or post a notification. kick ends the login
	 * but leaves the socket open; newapp flags a new version. Unknown types are ignored, and
	 * unparsable text is only logged.
	 */
	private void onPush(String message) {
		try {
			String type = new JSONObject(message).getString("type");
			if ("neworder".equals(type)) {
				app.OrderCount++;
				if (appRun) {
					broadcast(HJAppConfig.NEW_ORDER);
					broadcast(HJAppConfig.NEW_ORDER_FLUSH);
				} else {
					notice(R.string.notice_order, 0);
				}
			} else if ("grouporder".equals(type)) {
				app.OtherMsgCount++;
				if (appRun) {
					broadcast(HJAppConfig.NEW_OTER_MSG);
					broadcast(HJAppConfig.NEW_ORDER_FLUSH);
				} else {
					notice(R.string.notice_msg, 1);
				}
			} else if ("kick".equals(type)) {
				// After a kick, onClose no longer reports NO_CONNECT and the alarm stops
				// reopening.
				loginState = false;
				broadcast(HJAppConfig.KICK_DOWN);
			} else if ("newapp".equals(type)) {
				app.isNewVesion = true;
				broadcast(HJAppConfig.NEW_APP);
			}
		} catch (JSONException e) {
			Log.v(TAG, "push: " + message);
		}
	}

	/**
	 * msgType is both the request code and the notification id, so an order notice (0) replaces
	 * only the previous order notice and a message notice (1) only the previous message notice.
	 * FLAG_UPDATE_CURRENT refreshes the MSGType extra.
	 */
	@SuppressWarnings("deprecation")
	private void notice(int textId, int msgType) {
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("MSGType", msgType);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pending = PendingIntent.getActivity(this, msgType, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notification = new Notification.Builder(this).setSmallIcon(R.drawable.icon)
				.setContentTitle(getString(R.string.notice_title)).setContentText(getString(textId))
				.setContentIntent(pending).setAutoCancel(true).getNotification();
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(msgType, notification);
	}

	/**
	 * Callable from any thread; the send itself always happens on the main looper.
	 */
	private void broadcast(final String action) {
		mainHandler.post(new Runnable() {
			public void run() {
				sendBroadcast(new Intent(action));
			}
		});
	}

	/** Takes the last fix at once and asks for updates from every enabled provider. */
	public void StartLocation() {
		// Only enabled providers are listed. Each first yields its last known fix, so a position
		// exists before any update, then gets updates requested every 60000 ms with no minimum
		// distance, delivered on the main looper.
		for (String provider : locationManager.getProviders(true)) {
			try {
				Location last = locationManager.getLastKnownLocation(provider);
				if (last != null) {
					onFix(last);
				}
				locationManager.requestLocationUpdates(provider, 60000, 0, locationListener,
						Looper.getMainLooper());
			} catch (SecurityException e) {
				// Without location permission this provider is skipped and the loop goes on to the
				// next one.
				Log.v(TAG, "location: " + e);
			}
		}
	}

	/**
	 * Removes the listener from every provider it was registered with.
	 */
	public void StopGPS() {
		locationManager.removeUpdates(locationListener);
	}

	/**
	 * Stores the coordinates at once on the caller's thread. A new thread then reverse-geocodes
	 * one address, sends the position over the socket if it is open, and broadcasts UP_LOCATION
	 * even when geocoding failed.
	 */
	private void onFix(final Location location) {
		app.useLocation.setLat(location.getLatitude());
		app.useLocation.setLon(location.getLongitude());
		new Thread() {
			public void run() {
				try {
					List<Address> found = new Geocoder(OrderNoticeService.this, Locale.CHINA)
							.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
					if (found != null && !found.isEmpty()) {
						Address a = found.get(0);
						StringBuilder sb = new StringBuilder();
						// Address lines are joined without separators. When there are no lines the
						// maximum index is -1, the loop is skipped and the address becomes empty.
						for (int i = 0; i <= a.getMaxAddressLineIndex(); i++) {
							sb.append(a.getAddressLine(i));
						}
						addressString = sb.toString();
					}
				} catch (IOException e) {
					Log.v(TAG, "geocoder: " + e);
				}
				// A closed or missing socket just skips the upload; the fix is not queued.
				if (socket != null && socket.isOpen()) {
					try {
						socket.send(new JSONObject().put("type", "location")
								.put("lat", location.getLatitude()).put("lng", location.getLongitude())
								.toString());
					} catch (JSONException e) {
						Log.v(TAG, "location: " + e);
					}
				}
				broadcast(HJAppConfig.UP_LOCATION);
			}
		}.start();
	}
}
