package com.belvedor.net;

/**
 * Receives a request's reply: 260 with the body text for HTTP 200, else another code and null.
 */
public interface HttpRequestListener {
	void action(int code, Object result, int tag);
}
