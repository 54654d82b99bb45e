package cn.zensaro.network.nativehttp.a;

/**
 * Thrown when a request is cancelled while its response is read
 */
public class a extends Exception {

	public a(String message) {
		super(message);
	}
}
