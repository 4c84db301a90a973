package com.belvedor.common;

import com.belvedor.util.HJAppConfig;

public class Configuration {

	public static String getSource() {
		return HJAppConfig.PRONAME;
	}

	public static boolean useSSL() {
		return HJAppConfig.URL.startsWith("https");
	}
}
