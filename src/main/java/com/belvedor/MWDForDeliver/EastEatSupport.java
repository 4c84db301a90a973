/*
 * Holds an HttpClient built with or without a user id and password, plus the source and SSL
 * settings read from Configuration when the object is created; the getters pass straight through
 * to the client.
 */
package com.belvedor.MWDForDeliver;

import com.belvedor.common.Configuration;
import com.belvedor.http.HttpClient;

class EastEatSupport {
	protected HttpClient http = null;
	protected String source = Configuration.getSource();
	protected final boolean USE_SSL = Configuration.useSSL();

	EastEatSupport() {
		http = new HttpClient();
	}

	EastEatSupport(String userId, String password) {
		http = new HttpClient(userId, password);
	}

	/**
	 * @return the userid
	 */
	public String getUserId() {
		return http.getUserId();
	}

	/**
	 * @return the password
	 */
	public String getPassword() {
		return http.getPassword();
	}

	public HttpClient getHttpClient() {
		return http;
	}
}
