package com.belvedor.net;

import android.content.Context;

import com.belvedor.common.NetManager;
import com.belvedor.util.HJAppConfig;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * One request to the server at HJAppConfig.URL, run on its own thread; the reply goes to the
 * listener from that thread.
 */
public class HttpManager {
	public static final int SUCCESS = 260;
	public static final int IO_ERROR = -1;

	private final Context context;
	private final HttpRequestListener listener;
	private final String path;
	private final HashMap<String, String> params;
	private final byte[] image;
	private final int type;
	private final int tag;
	private volatile boolean canceled;
	private volatile HttpURLConnection connection;

	public HttpManager(Context context, HttpRequestListener listener, String path,
			HashMap<String, String> params, int type, int tag) {
		this(context, listener, path, params, null, type, tag);
	}

	public HttpManager(Context context, HttpRequestListener listener, String path,
			HashMap<String, String> params, byte[] image, int tag) {
		this(context, listener, path, params, image, 0, tag);
	}

	private HttpManager(Context context, HttpRequestListener listener, String path,
			HashMap<String, String> params, byte[] image, int type, int tag) {
		this.context = context;
		this.listener = listener;
		this.path = path;
		this.params = params;
		this.image = image;
		this.type = type;
		this.tag = tag;
	}

	public void getRequest() {
		start(withQuery(url()), null, null);
	}

	public void getApi() {
		getRequest();
	}

	public void postRequest() {
		try {
			start(url(), "application/x-www-form-urlencoded", encode().getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public void sendImage() {
		start(withQuery(url()), "image/jpeg", image);
	}

	public void cancelHttpRequest() {
		canceled = true;
		HttpURLConnection conn = connection;
		if (conn != null) {
			conn.disconnect();
		}
	}

	private String url() {
		return HJAppConfig.URL + (path.startsWith("/") ? "" : "/") + path;
	}

	private String withQuery(String url) {
		String query = encode();
		if (query.length() == 0 || url.endsWith("?")) {
			return url + query;
		}
		return url + (url.indexOf('?') < 0 ? "?" : "&") + query;
	}

	private String encode() {
		StringBuilder sb = new StringBuilder();
		if (params != null) {
			try {
				for (Map.Entry<String, String> e : params.entrySet()) {
					if (sb.length() > 0) {
						sb.append('&');
					}
					String value = e.getValue() == null ? "" : e.getValue();
					sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
							.append(URLEncoder.encode(value, "UTF-8"));
				}
			} catch (UnsupportedEncodingException e) {
				throw new IllegalStateException(e);
			}
		}
		return sb.toString();
	}

	private void start(final String url, final String contentType, final byte[] body) {
		new Thread("HttpManager") {
			@Override
			public void run() {
				int code = IO_ERROR;
				String text = null;
				try {
					connection = NetManager.getInstance(context).execute(url, contentType, body);
					code = connection.getResponseCode();
					if (code == HttpURLConnection.HTTP_OK) {
						text = new String(NetManager.readAll(connection.getInputStream()), "UTF-8");
						code = SUCCESS;
					}
				} catch (IOException e) {
					code = IO_ERROR;
				} finally {
					if (connection != null) {
						connection.disconnect();
					}
				}
				if (!canceled) {
					listener.action(code, text, tag);
				}
			}
		}.start();
	}
}
