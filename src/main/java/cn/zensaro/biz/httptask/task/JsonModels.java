/*
 * Holds plain data classes with public fields for JSON results.
 */
package cn.zensaro.biz.httptask.task;

import cn.jpush.im.android.api.model.UserInfo;

public final class JsonModels {

	public static class BlacklistEntity {
		public long ctime;
		public UserInfo userInfo;
	}
}
