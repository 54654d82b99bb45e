/*
 * Keeps per-process session state in static fields: the current uid, the connection flag, and a
 * server time paired with a local time. All of these start at 0 or false until the setters run.
 */
package cn.zensaro.biz;

public final class UserSession {
	private static long uid;
	private static boolean connected;
	private static long syncedServerTime;
	private static long syncedLocalTime;

	public static long getUid() {
		return uid;
	}

	public static void setUid(long newUid) {
		uid = newUid;
	}

	public static boolean isConnected() {
		return connected;
	}

	public static void setConnected(boolean isConnected) {
		connected = isConnected;
	}

	public static long getSyncedServerTime() {
		return syncedServerTime;
	}

	public static long getSyncedLocalTime() {
		return syncedLocalTime;
	}

	/**
	 * Both times are written in one call, so the pair always comes from the same observation.
	 */
	public static void setSyncedTime(long serverTime, long localTime) {
		syncedServerTime = serverTime;
		syncedLocalTime = localTime;
	}
}
