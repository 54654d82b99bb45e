package cn.zensaro.network.nativehttp.client;

import android.content.Context;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import cn.zensaro.network.nativehttp.a.ResponseHandler;

/**
 * Runs HttpRequests over {@link HttpURLConnection}
 */
public class NativeHttpClient {

	/**
	 * The context is not kept.
	 */
	public NativeHttpClient(Context context) {
	}

	/**
	 * Opens a GET connection for the url and hands it to the handler; a
	 * connection that cannot be made reaches the handler's failure path.
	 */
	public void get(String url, ResponseHandler handler) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod("GET");
			// Runs on the calling thread; every callback fires before get returns.
			handler.sendResponseMessage(connection);
		} catch (IOException ex) {
			// Status 0 means no HTTP status was read. A bad URL and an IOException rethrown by the
			// handler both end here.
			handler.sendFailureMessage(0, null, null, ex);
		} finally {
			if (connection != null) {
				// Disconnected once the handler returns, so the handler must not keep the
				// connection.
				connection.disconnect();
			}
		}
	}
}
