package com.belvedor.http;

/**
 * Holds the credentials a request is made with.
 */
public class HttpClient {
	private String userId;
	private String password;

	public HttpClient() {
	}

	public HttpClient(String userId, String password) {
		this.userId = userId;
		this.password = password;
	}

	public String getUserId() {
		return userId;
	}

	public String getPassword() {
		return password;
	}
}
