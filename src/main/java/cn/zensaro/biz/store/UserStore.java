/*
 * Static-only helper that passes the invalidation of a key on to GroupMemberStore.
 */
package cn.zensaro.biz.store;

import cn.zensaro.biz.dao.GroupMemberStore;

public final class UserStore {

	private UserStore() {
	}

	/**
	 * 用户id集合与群成员集合存放在同一张id_sets表
	 */
	public static void invalidate(String key) {
		GroupMemberStore.invalidate(key);
	}
}
