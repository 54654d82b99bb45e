/*
 * Runs NativeHttpClient.get against a local HttpServer on an ephemeral port. The server returns
 * 10000 seeded random bytes for /f and a bodiless 404 for /none. The download helper builds a file
 * handler whose callbacks append to ev and record the latest progress in prog. Every assertion
 * comes straight after get, so these tests rely on get having delivered its callbacks before it
 * returns.
 */
package cn.zensaro.network.nativehttp;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.zensaro.a.d.Cancellable;
import cn.zensaro.network.nativehttp.a.FileHttpResponseHandler;
import cn.zensaro.network.nativehttp.a.HttpResponseHandler;
import cn.zensaro.network.nativehttp.client.NativeHttpClient;

@RunWith(RobolectricTestRunner.class)
public class HttpHandlersTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	HttpServer s;
	String base;
	byte[] body = new byte[10000];
	List<String> ev = new ArrayList<>();
	long prog;
	NativeHttpClient http;

	@Before
	public void setUp() throws IOException {
		// Seed 1 gives the same body on every run.
		new Random(1).nextBytes(body);
		s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		s.createContext("/f", x -> {
			x.sendResponseHeaders(200, body.length);
			x.getResponseBody().write(body);
			x.close();
		});
		s.createContext("/none", x -> {
			// A length of -1 sends the status with no response body.
			x.sendResponseHeaders(404, -1);
			x.close();
		});
		s.start();
		base = "http://127.0.0.1:" + s.getAddress().getPort();
		http = new NativeHttpClient(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		s.stop(0);
	}

	FileHttpResponseHandler download(File f, Cancellable cancel) {
		return new FileHttpResponseHandler(f, cancel) {
			public void onSuccess(File f) { ev.add("ok"); }
			public void onFailure(int code, File f) { ev.add("fail" + code); }
			public void onCancel(File f) { ev.add("cancel"); }
			public void onProgress(long cur, long total) { prog = cur; }
		};
	}

	@Test
	public void downloadWritesFileWithProgress() throws IOException {
		File f = tmp.newFile();
		http.get(base + "/f", download(f, null));
		assertEquals(Arrays.asList("ok"), ev);
		assertArrayEquals(body, Files.readAllBytes(f.toPath()));
		// The final progress value equals the whole body length, 10000.
		assertEquals(body.length, prog);
	}

	@Test
	public void notFoundAndUnreachableReachFailure() throws IOException {
		http.get(base + "/none", download(tmp.newFile(), null));
		// Binds a free port and closes it at once, so the later request is refused; that failure
		// reaches onFailure with code 0, since no HTTP status ever arrived.
		ServerSocket ss = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
		int port = ss.getLocalPort();
		ss.close();
		http.get("http://127.0.0.1:" + port + "/f", download(tmp.newFile(), null));
		assertEquals(Arrays.asList("fail404", "fail0"), ev);
	}

	@Test
	public void cancelStopsDownload() throws IOException {
		File f = tmp.newFile();
		// The cancel check always answers true, so the download stops before writing and the file
		// stays at length 0.
		http.get(base + "/f", download(f, () -> true));
		assertEquals(Arrays.asList("cancel"), ev);
		assertEquals(0, f.length());
	}

	@Test
	public void plainHandlerReadsBody() {
		http.get(base + "/f", new HttpResponseHandler() {
			public void onSuccess() { ev.add("ok"); }
			public void onFailure(int code) { ev.add("fail" + code); }
			public void onProgress(long cur, long total) { prog = cur; }
		});
		assertEquals(Arrays.asList("ok"), ev);
		assertEquals(body.length, prog);
	}
}
