/*
 * Checks how HttpManager builds and sends requests, against an in-process HttpServer that answers
 * with the method, raw path and raw query it got and keeps the request body. The test object is
 * its own HttpRequestListener: action stores the code and result and releases a one-count latch,
 * so each test expects a single callback on it.
 */
package com.belvedor.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belvedor.common.NetManager;
import com.belvedor.util.HJAppConfig;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The transport rules, against a local server that echoes what it got. */
public class HttpManagerTest implements HttpRequestListener {
	private HttpServer server;
	private byte[] body;
	private final CountDownLatch done = new CountDownLatch(1);
	private int code;
	private Object result;

	@Before
	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				body = NetManager.readAll(ex.getRequestBody());
				// The echo is the method, raw path, a '?' and the raw query. A request without a
				// query echoes the text null after the '?'.
				String uri = ex.getRequestMethod() + " " + ex.getRequestURI().getRawPath() + "?"
						+ ex.getRequestURI().getRawQuery();
				byte[] reply = uri.getBytes("UTF-8");
				// Any path containing missing gets a 404, to drive the failure path.
				ex.sendResponseHeaders(uri.contains("missing") ? 404 : 200, reply.length);
				ex.getResponseBody().write(reply);
				ex.close();
			}
		});
		server.start();
		// Points the code under test at this server's port, which the system chose because 0 was
		// asked for.
		HJAppConfig.URL = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	public void action(int code, Object result, int tag) {
		this.code = code;
		this.result = result;
		done.countDown();
	}

	private void await() throws InterruptedException {
		assertTrue(done.await(5, TimeUnit.SECONDS));
	}

	private HashMap<String, String> params() {
		HashMap<String, String> map = new HashMap<String, String>();
		// A space, non-ASCII text and an ampersand exercise the encoding: the space becomes + and
		// the & becomes %26, so the value can't split the query.
		map.put("name", "张 三&");
		return map;
	}

	@Test
	public void getPutsTheSlashAndEncodesParamsIntoTheQuery() throws Exception {
		// The path has no leading slash and ends in '?', so the manager must add the slash and put
		// the params right after it. The listener gets 260 with the echo as its result.
		new HttpManager(null, this, "APP/Android/Deliver/CheckUpdate.aspx?", params(), 2, 2).getRequest();
		await();
		assertEquals(260, code);
		assertEquals("GET /APP/Android/Deliver/CheckUpdate.aspx?name=%E5%BC%A0+%E4%B8%89%26", result);
	}

	@Test
	public void getAppendsToAQueryThePathHolds() throws Exception {
		new HttpManager(null, this, "/a.aspx?cid=1", params(), 2, 1).getRequest();
		await();
		// A path that already holds a query gets the params joined with '&'.
		assertEquals("GET /a.aspx?cid=1&name=%E5%BC%A0+%E4%B8%89%26", result);
	}

	@Test
	public void postSendsParamsAsTheBody() throws Exception {
		new HttpManager(null, this, "/b.aspx?", params(), 2, 1).postRequest();
		await();
		assertEquals("POST /b.aspx?", result);
		assertEquals("name=%E5%BC%A0+%E4%B8%89%26", new String(body, "UTF-8"));
	}

	@Test
	public void sendImagePostsTheBytesWithParamsInTheQuery() throws Exception {
		// The 0xff byte checks that the bytes go out unchanged, not as text.
		byte[] image = { 1, 2, 3, (byte) 0xff };
		new HttpManager(null, this, "up.ashx", params(), image, 3).sendImage();
		await();
		assertEquals("POST /up.ashx?name=%E5%BC%A0+%E4%B8%89%26", result);
		assertArrayEquals(image, body);
	}

	@Test
	public void aFailedRequestAnswersAnotherCodeAndNoText() throws Exception {
		new HttpManager(null, this, "/missing.aspx", null, 2, 1).getRequest();
		await();
		assertNotEquals(260, code);
		assertNull(result);
		// With the server stopped, the connection itself fails. The listener must still be called,
		// again with a code other than 260.
		server.stop(0);
		final CountDownLatch down = new CountDownLatch(1);
		final int[] downCode = new int[1];
		new HttpManager(null, new HttpRequestListener() {
			public void action(int c, Object r, int tag) {
				downCode[0] = c;
				down.countDown();
			}
		}, "/x.aspx", null, 2, 1).getRequest();
		assertTrue(down.await(5, TimeUnit.SECONDS));
		assertNotEquals(260, downCode[0]);
	}

	@Test
	public void noCallbackAfterCancel() throws Exception {
		HttpManager manager = new HttpManager(null, this, "/c.aspx", null, 2, 1);
		manager.getRequest();
		manager.cancelHttpRequest();
		// Cancelling right after starting must suppress the callback; one second without it counts
		// as a pass.
		assertFalse(done.await(1, TimeUnit.SECONDS));
	}
}
