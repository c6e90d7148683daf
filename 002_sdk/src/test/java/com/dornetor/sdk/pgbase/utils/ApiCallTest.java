package com.dornetor.sdk.pgbase.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.util.Pair;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** ApiUtils.callApi's error codes and BaseApiAsyncTask's hand-over, against a local server. */
@RunWith(RobolectricTestRunner.class)
public class ApiCallTest {

	private HttpServer server;
	/**
	 * Robolectric's application context, passed to callApi and to every task.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void startServer() throws IOException {
		// Port 0 lets the system pick a free port. It is read back below for the base URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The props given to callApi is appended to the base URL, so "ok" reaches /ok.
		server.createContext("/ok", ex -> answer(ex, 200, null, bytes("{\"code\":0}")));
		server.createContext("/gzip", ex -> answer(ex, 200, "gzip", gzip("{\"zipped\":true}")));
		// A 500 status must come back as code 200, the code for any status other than 200.
		server.createContext("/fail", ex -> answer(ex, 500, null, bytes("error")));
		// A gzip header over a plain body makes decoding fail in the client, which must come back
		// as code 100.
		server.createContext("/badgzip", ex -> answer(ex, 200, "gzip", bytes("not gzip")));
		server.start();
		ApiUtils.setApiURL("http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void callApiReturnsBodiesAndGivesEachFailureItsCode() throws Exception {
		assertEquals("{\"code\":0}", ApiUtils.callApi(context, "ok", null));
		assertEquals("{\"zipped\":true}", ApiUtils.callApi(context, "gzip", null));
		assertEquals(200, codeOf("fail"));
		assertEquals(100, codeOf("badgzip"));
		server.stop(0); // nothing listens now: every retry is refused at once
		assertEquals(300, codeOf("ok"));
	}

	@Test
	public void taskHandsResultToOnSuccessOrOnFailure() {
		Task ok = run(new Task("ok", null));
		assertEquals("{\"code\":0}", ok.response);
		assertTrue(ok.succeeded);
		assertNull(ok.failure);

		// An ApiException thrown by onResponse keeps its own code and message.
		Task refused = run(new Task("ok", new ApiException(555, "refused")));
		assertEquals(555, refused.failure.getErrorCode());
		assertEquals("refused", refused.failure.getErrorText());

		// Any other exception from onResponse becomes CLIENT_EXCEPTION (100).
		Task broken = run(new Task("ok", new IllegalStateException("bad json")));
		assertEquals(100, broken.failure.getErrorCode());
	}

	private int codeOf(String props) {
		try {
			ApiUtils.callApi(context, props, null);
		} catch (ApiException e) {
			return e.getErrorCode();
		}
		fail("no ApiException for " + props);
		return 0;
	}

	/**
	 * The task's result is posted to the main looper, which Robolectric holds paused. Idling it
	 * lets onSuccess or onFailure run. The wait is at most 20 seconds.
	 */
	private static Task run(Task task) {
		task.execute();
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end && !task.succeeded && task.failure == null) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		assertTrue("task finished", task.succeeded || task.failure != null);
		return task;
	}

	private static byte[] bytes(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	private static byte[] gzip(String s) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (GZIPOutputStream gz = new GZIPOutputStream(bos)) {
			gz.write(bytes(s));
		}
		return bos.toByteArray();
	}

	private static void answer(HttpExchange ex, int status, String encoding, byte[] body)
			throws IOException {
		// Reads the whole POST body before answering, so the exchange does not answer a request
		// still being sent.
		ex.getRequestBody().readAllBytes();
		if (encoding != null) {
			ex.getResponseHeaders().set("Content-Encoding", encoding);
		}
		// The bodies are never empty, so the length is sent as Content-Length.
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	/** Posts to props; onResponse records the body, then throws the given exception if any. */
	private static class Task extends BaseApiAsyncTask {
		private final String props;
		private final Exception toThrow;
		/**
		 * volatile because these are written on the task's threads and polled from the test
		 * thread.
		 */
		volatile String response;
		volatile boolean succeeded;
		volatile ApiException failure;

		Task(String props, Exception toThrow) {
			super(RuntimeEnvironment.getApplication());
			this.props = props;
			this.toThrow = toThrow;
		}

		@Override
		protected String getApiURL() {
			return props;
		}

		@Override
		protected List<Pair<String, String>> getParameters() {
			return null;
		}

		@Override
		protected void onResponse(String response) throws Exception {
			this.response = response;
			// Throws after recording the body, so the test can check both the body and the
			// failure.
			if (toThrow != null) {
				throw toThrow;
			}
		}

		@Override
		protected void onSuccess() {
			succeeded = true;
		}

		@Override
		protected void onFailure(ApiException e) {
			failure = e;
		}
	}
}
