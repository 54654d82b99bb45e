package cn.zensaro.biz.report;

import android.content.Context;
import android.content.SharedPreferences;

import cn.zensaro.biz.SdkEnvironment;
import cn.zensaro.common.log.Logger;

public final class ErrorReporter {
	public static final String PREFS = "error_report";
	private static final String TAG = "ErrorReporter";
	private static SharedPreferences prefs;

	// opens the counter prefs; does nothing before the context is set
	public static void init() {
		// Before the context is set this does nothing, and report only logs.
		if (SdkEnvironment.context != null) {
			prefs = SdkEnvironment.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		}
	}

	// logs the error and counts it under its code
	public static void report(int code, String reason, Object extra) {
		Logger.warn(TAG, "error " + code + ": " + reason + " extra: " + extra);
		if (prefs != null) {
			// The code in decimal is the key: 404 is counted under "404".
			String key = String.valueOf(code);
			// commit writes synchronously on the calling thread.
			prefs.edit().putInt(key, prefs.getInt(key, 0) + 1).commit();
		}
	}
}
