package cn.zensaro.network.nativehttp.a;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

/**
 * Handles the response of an HttpRequest
 */
public interface ResponseHandler {

	/**
	 * Called on failure
	 */
	void sendFailureMessage(int statusCode, Map<String, List<String>> headerMap, byte[] responseBody, Throwable error);

	/**
	 * Reads the response of an open connection
	 */
	void sendResponseMessage(HttpURLConnection httpUrlConnection) throws IOException;
}
