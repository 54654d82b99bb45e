/*
 * Holds an app-wide Android Context, which DbHelper reads.
 */
package cn.zensaro.biz;

import android.content.Context;

public final class SdkEnvironment {
	public static Context context;
}
