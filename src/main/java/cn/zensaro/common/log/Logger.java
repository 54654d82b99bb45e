/*
 * Static facade over android.util.Log: the tag passes through unchanged and the message goes
 * through String.valueOf, so a null message is logged as "null". exception logs exactly as error
 * does with a throwable.
 */
package cn.zensaro.common.log;

import android.util.Log;

/**
 * The library's one logger, over {@link Log}.
 */
public final class Logger {

	public static void debug(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void info(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}

	public static void info(String tag, String msg, Throwable t) {
		Log.i(tag, String.valueOf(msg), t);
	}

	public static void warn(String tag, String msg) {
		Log.w(tag, String.valueOf(msg));
	}

	public static void warn(String tag, String msg, Throwable t) {
		Log.w(tag, String.valueOf(msg), t);
	}

	public static void error(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public static void error(String tag, String msg, Throwable t) {
		Log.e(tag, String.valueOf(msg), t);
	}

	public static void exception(String tag, String msg, Throwable t) {
		Log.e(tag, String.valueOf(msg), t);
	}
}
