/*
 * Holds static settings for the app: server domain and ports, the WebSocket endpoint, and a set of
 * name strings that share one prefix. The derived fields are built once, when the class is
 * initialized, from the fields declared above them, so declaration order matters.
 */
package com.belvedor.util;

public class HJAppConfig {
	/*项目环境配置*/
	public static String WEBPORT="9999"; //端口号
	public static String DOMAIN="service.example";//域名
	/**
	 * Takes DOMAIN's value when the class is initialized; it must stay declared after DOMAIN or it
	 * would read null.
	 */
	public static String WEB_SOCKET_DOMAIN = DOMAIN;//WebSocket 域名
	public static String WEB_SOCKET_PORT = "8888";//WebSocket 端口号
	/**
	 * Gives "service.example:9999"; a later assignment to DOMAIN or WEBPORT does not update HOST
	 * or URL.
	 */
	public static String HOST=DOMAIN+":"+WEBPORT;
	public static String URL="http://"+HOST;
	public static String TYPE = "1";
	public static String DEFAULTWEBSOCKETPAGE = "/WebSocket.aspx";//WebSocket 页面路径
	
	public static String CookieName = "MWDForDeliver";//--记住登录
	public static String APKNAME = "MWDForDeliver.apk";//--安装包文件名
	public static String PRONAME = "MWDForDeliver";//--项目名称
	
	/**
	 * Built from PRONAME, while the names below use CookieName; both are "MWDForDeliver", so all
	 * share the prefix "com.belvedor.MWDForDeliver".
	 */
	public static String ALARM_MANAGEER = "com.belvedor." + PRONAME;
	/**
	 * Each name is the prefix plus a suffix, e.g. "com.belvedor.MWDForDeliver.net.ok", so changing
	 * CookieName renames them all together.
	 */
	public static String NO_CONNECT = "com.belvedor." + CookieName + ".no.net.connect";
	public static String NET_OK = "com.belvedor." + CookieName + ".net.ok";
	public static String KICK_DOWN = "com.belvedor." + CookieName + ".kick.down";
	public static String LOGIN_SUCCESS = "com.belvedor." + CookieName + ".login.success";
	public static String LOGIN_FAILD = "com.belvedor." + CookieName + ".login.faild";
	public static String NET_ERROR = "com.belvedor." + CookieName + ".net.error";
	public static String RE_LOCATION = "com.belvedor." + CookieName + ".reloadMyLocation";
	public static String RE_LOCATION_PIC = "com.belvedor." + CookieName + ".ReShowRefreshPicture";
	public static String UP_LOCATION = "com.belvedor." + CookieName + ".updateMyLocation";
	public static String ACTIVITY_EXIT = "com.belvedor." + CookieName + ".softwareHaveExit";
	/**
	 * 有新的订单到达
	 */
	public static String NEW_ORDER = "com.belvedor." + CookieName + ".newOrder";
	public static String NEW_ORDER_FLUSH = "com.belvedor." + CookieName + ".newOrderList";
	/**
	 * 有新的消息到达
	 */
	public static String NEW_OTER_MSG = "com.belvedor." + CookieName + ".otherMsg";
	/**
	 * 版本更新
	 */
	public static String NEW_APP = "com.belvedor." + CookieName + ".NewAPP";
	public static String TIME_CHECK_RUN = "com.belvedor." + CookieName + ".StartServer";
	
	
}
