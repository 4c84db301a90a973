package com.belvedor.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.belvedor.util.HJAppConfig;

/**
 * The app's settings, kept in the SharedPreferences named HJAppConfig.CookieName.
 */
public class Preferences {
	private static Preferences instance;
	private final SharedPreferences prefs;

	private Preferences(Context context) {
		prefs = context.getApplicationContext().getSharedPreferences(HJAppConfig.CookieName, Context.MODE_PRIVATE);
	}

	public static synchronized Preferences getInstance(Context context) {
		if (instance == null) {
			instance = new Preferences(context);
		}
		return instance;
	}
}
