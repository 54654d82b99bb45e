/*
 * Holds the process-wide app key in a static field, which is null until setAppKey is called.
 */
package cn.zensaro.core.app;

public final class AppContext {
	private static String appKey;

	public static String getAppKey() {
		return appKey;
	}

	public static void setAppKey(String key) {
		appKey = key;
	}
}
