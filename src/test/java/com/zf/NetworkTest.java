/*
 * Tests the URL loader and the activities service against a local HTTP server started for each
 * test. The server records every request it gets, and answers every path with the same five-byte
 * body. The status depends on the path: 404 for /missing, 302 for /moved and 200 for the rest.
 * Each test compares the loader's return values, and the engine calls for the async requests, with
 * the record the server kept. The static HTTP settings each test changes are put back in finally
 * blocks, so later tests run with the defaults.
 */
package com.zf;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
	/**
	 * Written by the server's handler threads and read by the test thread, so the list must be
	 * thread-safe.
	 */
	private final List<String> got = new CopyOnWriteArrayList<String>();
	private HttpServer server;
	private String url;
	private ZURLLoader loader;

	@Before
	public void start() throws Exception {
		Game.launch();
		loader = (ZURLLoader) Game.service(ZView.URL_LOADER);
		// Port 0 lets the system choose a free port, read back on the next line.
		server = serve(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
		url = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	private HttpServer serve(HttpServer s) {
		// Each entry is method, URI, Content-Type, the Authorization header when there is one, and
		// the body as UTF-8. A null Content-Type prints as "null".
		s.createContext("/", x -> {
			String auth = x.getRequestHeaders().getFirst("Authorization");
			got.add(x.getRequestMethod() + " " + x.getRequestURI() + " " + x.getRequestHeaders().getFirst("Content-Type")
					+ (auth == null ? "" : " " + auth) + " " + new String(x.getRequestBody().readAllBytes(), "UTF-8"));
			byte[] body = "hello".getBytes();
			String path = x.getRequestURI().getPath();
			// The Location header is sent on every reply, but only the 302 for /moved makes a
			// client follow it.
			x.getResponseHeaders().set("Location", "/get");
			x.sendResponseHeaders(path.equals("/missing") ? 404 : path.equals("/moved") ? 302 : 200, body.length);
			x.getResponseBody().write(body);
			x.close();
		});
		s.start();
		return s;
	}

	private static Map<String, String> params() {
		// The insertion order keeps the encoded form body fixed as a=1&b=x%20y.
		Map<String, String> p = new LinkedHashMap<String, String>();
		p.put("a", "1");
		p.put("b", "x y");
		return p;
	}

	/** Synchronous GET and POST with status. */
	@Test
	public void synchronousRequestsReturnTheBodyAndStatus() {
		int[] status = new int[1];
		assertArrayEquals("hello".getBytes(), loader.loadURLWithStatusCode(url + "/get", status));
		assertEquals(200, status[0]);
		// On a 404 the body is dropped and null is returned, while the status is still written.
		assertNull(loader.loadURLWithStatusCode(url + "/missing", status));
		assertEquals(404, status[0]);
		status[0] = 0;
		// Raw bytes, including a NUL, are sent unchanged but labelled as form data.
		assertArrayEquals("hello".getBytes(), loader.postUrlWithDataAndStatusCode(url + "/data", "raw\0bytes".getBytes(), status));
		assertEquals(200, status[0]);
		status[0] = 0;
		assertArrayEquals("hello".getBytes(), loader.postUrlWithParamsAndStatusCode(url + "/form", params(), status));
		assertEquals(200, status[0]);
		// The space in "x y" is encoded as %20, not '+'.
		assertEquals(Arrays.asList("GET /get null ", "GET /missing null ", "POST /data application/x-www-form-urlencoded raw\0bytes",
				"POST /form application/x-www-form-urlencoded a=1&b=x%20y"), got);
		got.clear();
		// With automatic redirects off, the loader must follow the 302 by itself. The two requests
		// recorded below show it did.
		HttpURLConnection.setFollowRedirects(false);
		try {
			assertArrayEquals("hello".getBytes(), loader.loadURLWithStatusCode(url + "/moved", status));
		} finally {
			// This setting is static for the whole JVM, so it is restored even when the call
			// fails.
			HttpURLConnection.setFollowRedirects(true);
		}
		assertEquals(200, status[0]);
		assertEquals(Arrays.asList("GET /moved null ", "GET /get null "), got);
	}

	/** Async GET and POSTs reach the engine on the GL thread with data, id and status. */
	@Test
	public void asyncRequestsReachTheEngine() {
		// Runs each AsyncTask's background work at once on the calling thread, so the three
		// requests finish in call order, 7, 8 and 9.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		loader.loadURLAsync(url + "/missing", 7);
		loader.postUrlWithDataAsync(url + "/data", "raw".getBytes(), 8);
		loader.postUrlWithParamsAsync(url + "/form", params(), 9);
		// The result callbacks still wait on the main looper. They run here and hand each result
		// to the engine.
		Game.idle();
		// "byte[5]" is the five-byte "hello" body. For the 404 the engine gets null data but still
		// gets the status.
		assertEquals(Arrays.asList("ZURLLoader.nativeAsyncLoadFinished(null, 7, 404)",
				"ZURLLoader.nativeAsyncLoadFinished(byte[5], 8, 200)", "ZURLLoader.nativeAsyncLoadFinished(byte[5], 9, 200)"),
				Game.engine());
		assertEquals(Arrays.asList("GET /missing null ", "POST /data application/x-www-form-urlencoded raw",
				"POST /form application/x-www-form-urlencoded a=1&b=x%20y"), got);
	}

	/** Basic-auth GET over HTTPS with the strict host name check. */
	@Test
	public void basicAuthOverHttps() throws Exception {
		File ks = File.createTempFile("cert", ".p12");
		// createTempFile only reserves a name. The empty file is removed so keytool can write a
		// new keystore at that path.
		ks.delete();
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "EC",
				"-alias", "s", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
				"-keystore", ks.getPath(), "-storepass", "secret").inheritIO().start();
		assertEquals(0, p.waitFor());
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(ks)) {
			store.load(in, "secret".toCharArray());
		}
		ks.delete();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(store, "secret".toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// The same store gives the server its key and the client its trust, so the self-signed
		// certificate is accepted.
		tmf.init(store);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(tls));
		serve(https);
		SSLSocketFactory old = HttpsURLConnection.getDefaultSSLSocketFactory();
		// The loader's HTTPS connection uses the default socket factory, which is set here to
		// trust the test certificate. The old one is restored afterwards because it is global.
		HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
		try {
			int[] status = new int[1];
			assertArrayEquals("hello".getBytes(), loader.loadAuthURLWithStatusCode(
					"https://127.0.0.1:" + https.getAddress().getPort() + "/auth", "u", "p", status));
			assertEquals(200, status[0]);
			// The header line holds the Basic credential built from the user and password passed
			// in. A GET has no Content-Type.
			assertEquals(Arrays.asList("GET /auth null Basic dTpw "), got);
		} finally {
			HttpsURLConnection.setDefaultSSLSocketFactory(old);
			https.stop(0);
		}
	}

	/** sendPostRequest delivers the body and Content-Type. */
	@Test
	public void sendPostRequestDeliversTheBody() {
		((ZActivities) Game.service(ZView.ACTIVITIES)).sendPostRequest(url + "/post", "application/json", "{\"k\":1}".getBytes());
		// The Content-Type given by the caller is sent as is, not the form type the URL loader
		// uses.
		assertEquals(Arrays.asList("POST /post application/json {\"k\":1}"), got);
	}
}
