/*
 * Reads an HttpURLConnection response and turns its outcome into callbacks. sendResponseMessage
 * reads the status code and then calls getResponseData. The base class buffers the body into a
 * byte array, while FileHttpResponseHandler overrides it to stream into a file. The result is
 * packed into an android Message and passed straight to handleMessage, which dispatches on its
 * what code to onSuccess, onFailure, onProgress or onCancel. No Handler is involved, so every
 * callback runs on the thread that calls sendResponseMessage.
 */
package cn.zensaro.network.nativehttp.a;

import android.os.Message;

import cn.zensaro.common.log.Logger;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

/**
 * Base class that handles HttpRequest responses
 *
 */
public abstract class HttpResponseHandler implements ResponseHandler {

	private static final String[] strings;

	// Decodes the obfuscated header name, log tag and messages
	static {
		// Each character is XORed with a key picked by its position modulo 5, so position 7 uses
		// the case 2 key; entries keep their order because later code reads them by index.
		String[] encoded = { "", "", "", "", "", "" };
		String[] decoded = new String[encoded.length];
		for (int index = 0; index < encoded.length; index++) {
			char[] chars = encoded[index].toCharArray();
			for (int pos = 0; pos < chars.length; pos++) {
				int key;
				switch (pos % 5) {
				case 0:
					key = 15;
					break;
				case 1:
					key = 51;
					break;
				case 2:
					key = 124;
					break;
				case 3:
					key = 107;
					break;
				default:
					key = 95;
					break;
				}
				chars[pos] = (char) (key ^ chars[pos]);
			}
			decoded[index] = new String(chars).intern();
		}
		strings = decoded;
	}

	/**
	 * Called on success
	 */
	public abstract void onSuccess();

	/**
	 * Called on failure
	 */
	public abstract void onFailure(int statusCode);

	/**
	 * Called on progress
	 */
	public void onProgress(long currentCount, long responseCount) {
	}

	/**
	 * Called when cancelled
	 */
	public void onCancel() {
	}

	// message processing
	/**
	 * Post failure message
	 */
	@Override
	public final void sendFailureMessage(int statusCode, Map<String, List<String>> headerMap, byte[] responseBody,
			Throwable error) {
		// The message carries four elements: status code, headers, body and error. Case 1 of
		// handleMessage requires at least four of them.
		handleMessage(Message.obtain(null, 1, new Object[] { statusCode, headerMap, responseBody, error }));
	}

	/**
	 * Post progress message
	 */
	public final void sendProgressMessage(long currentCount, long responseCount) {
		handleMessage(Message.obtain(null, 2, new Object[] { currentCount, responseCount }));
	}

	@Override
	public final void sendResponseMessage(HttpURLConnection httpUrlConnection) throws IOException {
		int statusCode = 0;
		byte[] responseBody = null;
		try {
			statusCode = httpUrlConnection.getResponseCode();
		} catch (IOException ex) {
			// return error code when cannot open inputStream
			statusCode = httpUrlConnection.getResponseCode();
		}
		try {
			// 处理成功返回数据
			responseBody = getResponseData(httpUrlConnection);
			Map<String, List<String>> headerFields = httpUrlConnection.getHeaderFields();
			// The status code is not checked here; HttpURLConnection.getInputStream throws for
			// error statuses, so those land in the IOException branch with the code read above.
			handleMessage(Message.obtain(null, 0, new Object[] { statusCode, headerFields, responseBody }));
		} catch (RequestCancelledException cancel) {
			// Cancelled while reading the response
			onCancel();
		} catch (IOException ex) {
			// HttpRequest error, causing an exception to be thrown, this is an
			// expected exception
			Map<String, List<String>> headerFields = httpUrlConnection.getHeaderFields();
			// responseBody is still null here, since it is only set when getResponseData returns
			// normally.
			sendFailureMessage(statusCode, headerFields, responseBody, ex);
		}
	}

	/**
	 * Reads the content length header, -1 when missing or invalid
	 */
	protected static long getContentLength(HttpURLConnection httpUrlConnection) {
		long result = -1L;
		try {
			// Long.parseLong throws NumberFormatException on a null or non-numeric value, so a
			// missing or malformed header keeps the -1 default.
			result = Long.parseLong(httpUrlConnection.getHeaderField(strings[1]));
		} catch (NumberFormatException e) {
		}
		return result;
	}

	/**
	 * Read the returned data
	 */
	byte[] getResponseData(HttpURLConnection httpUrlConnection) throws IOException, RequestCancelledException {
		byte[] result = null;
		if (httpUrlConnection != null) {
			// HttpResponse processing
			InputStream inStream = new BufferedInputStream(httpUrlConnection.getInputStream());
			long responseCount = getContentLength(httpUrlConnection);
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			int currentCount = 0;
			try {
				int readCount = 0;
				byte[] buffer = new byte[4096];
				while ((readCount = inStream.read(buffer)) != -1) {
					// Progress uses 1 as the total when the length is unknown; for example, 9000
					// bytes read with a -1 length reports (9000, 1).
					currentCount += readCount;
					outStream.write(buffer, 0, readCount);

					// Calculate progress
					sendProgressMessage(currentCount, (responseCount <= 0) ? 1 : responseCount);
				}
				result = outStream.toByteArray();
			} catch (OutOfMemoryError e) {
				// An OutOfMemoryError while buffering becomes an IOException, so
				// sendResponseMessage reports it through onFailure.
				System.gc();
				throw new IOException(strings[0]);
			} finally {
				// Ensure normal shutdown of connections
				outStream.close();
				inStream.close();
			}
		}
		return result;
	}

	/**
	 * Handle messages
	 */
	private void handleMessage(Message message) {
		Object[] response;
		switch (message.what) {
		case 0:
			// success
			response = (Object[]) message.obj;
			// These length checks guard against a malformed obj; when one fails, the event is only
			// logged under tag strings[2] and no callback runs.
			if (response != null && response.length >= 3) {
				// statusCode，headerMap，byte[]
				onSuccess();
			} else {
				Logger.info(strings[2], strings[4]);
			}
			break;
		case 1:
			// failure
			response = (Object[]) message.obj;
			if (response != null && response.length >= 4) {
				// statusCode，headerMap，byte[]，Exception
				int statusCode = (Integer) response[0];
				// Only the status code is passed on; headers, body and error are dropped.
				onFailure(statusCode);
			} else {
				Logger.info(strings[2], strings[3]);
			}
			break;
		case 2:
			// progress
			response = (Object[]) message.obj;
			if (response != null && response.length >= 2) {
				// currentCount，responseCount
				onProgress((Long) response[0], (Long) response[1]);
			} else {
				Logger.info(strings[2], strings[5]);
			}
			break;
		case 3:
			// cancelled
			onCancel();
			break;
		default:
			break;
		}
	}
}
