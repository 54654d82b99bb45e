package cn.zensaro.network.nativehttp.a;

/**
 * Thrown when a request is cancelled while its response is read
 */
public class RequestCancelledException extends Exception {

	/**
	 * Checked, so getResponseData must declare it, and sendResponseMessage catches it apart from
	 * IOException.
	 */
	public RequestCancelledException(String message) {
		super(message);
	}
}
