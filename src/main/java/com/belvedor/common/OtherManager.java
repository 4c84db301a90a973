package com.belvedor.common;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;

import com.belvedor.MWDForDeliver.BuildConfig;
import com.belvedor.Model.UserDetail;
import com.belvedor.util.HJAppConfig;

/**
 * Shared helpers: toasts, the waiting dialog and the saved user.
 */
public class OtherManager {
	public static final boolean DEBUG = BuildConfig.DEBUG;

	public static void Toast(Context context, String text) {
		android.widget.Toast.makeText(context, text, android.widget.Toast.LENGTH_SHORT).show();
	}

	public static Dialog createProgressDialog(Context context, String text) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setMessage(text);
		dialog.setCancelable(true);
		return dialog;
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(HJAppConfig.CookieName, Context.MODE_PRIVATE);
	}

	/**
	 * The saved user; a fresh install gives userId "0", gid "0" and empty strings.
	 */
	public static UserDetail getUserInfo(Context context) {
		SharedPreferences p = prefs(context);
		UserDetail user = new UserDetail(p.getString("userId", "0"), p.getString("userName", ""),
				p.getString("password", ""), p.getString("email", ""), p.getString("trueName", ""),
				p.getString("tell", ""), p.getString("phone", ""), p.getString("gid", "0"),
				p.getString("cityid", ""), p.getInt("point", 0), p.getFloat("userMoney", 0),
				p.getBoolean("bAutoLogin", false));
		user.nUserId = p.getInt("nUserId", 0);
		user.sUserName = p.getString("sUserName", "");
		user.sPassword = p.getString("sPassword", "");
		user.groupName = p.getString("groupName", "");
		user.cityName = p.getString("cityName", "");
		user.Bond = p.getFloat("Bond", 0);
		user.Wallet = p.getFloat("Wallet", 0);
		user.workstate = p.getInt("workstate", 0);
		user.stateID = p.getInt("stateID", 0);
		return user;
	}

	public static void saveUserInfo(Context context, UserDetail user) {
		prefs(context).edit().putString("userId", user.userId).putString("userName", user.userName)
				.putString("password", user.password).putString("email", user.email)
				.putString("trueName", user.trueName).putString("tell", user.tell)
				.putString("phone", user.phone).putString("gid", user.gid)
				.putString("cityid", user.cityid).putInt("point", user.point)
				.putFloat("userMoney", user.userMoney).putBoolean("bAutoLogin", user.bAutoLogin)
				.putInt("nUserId", user.nUserId).putString("sUserName", user.sUserName)
				.putString("sPassword", user.sPassword).putString("groupName", user.groupName)
				.putString("cityName", user.cityName).putFloat("Bond", user.Bond)
				.putFloat("Wallet", user.Wallet).putInt("workstate", user.workstate)
				.putInt("stateID", user.stateID).commit();
	}

	public static void saveUserIDAndName(Context context, String userId, String userName, String trueName) {
		prefs(context).edit().putString("userId", userId).putString("userName", userName)
				.putString("trueName", trueName).commit();
	}
}
