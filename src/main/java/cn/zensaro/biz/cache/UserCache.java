/*
 * Caches user records in memory by uid through one lazily created instance whose methods are all
 * synchronized.
 */
package cn.zensaro.biz.cache;

import cn.zensaro.biz.model.InternalUserInfo;
import cn.jpush.im.android.api.model.UserInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class UserCache {
	private static UserCache instance;
	private Map<Long, InternalUserInfo> users = new HashMap<Long, InternalUserInfo>();

	private UserCache() {
	}

	public static synchronized UserCache getInstance() {
		if (instance == null) {
			instance = new UserCache();
		}
		return instance;
	}

	public synchronized InternalUserInfo getUser(long uid) {
		return users.get(uid);
	}

	// the known users, in the given order
	public synchronized List<UserInfo> getUsers(List<Long> uids) {
		List<UserInfo> result = new ArrayList<UserInfo>();
		// Uids with no cached entry are skipped, so the result can be shorter than the input.
		for (Long uid : uids) {
			InternalUserInfo user = users.get(uid);
			if (user != null) {
				result.add(user);
			}
		}
		return result;
	}

	public synchronized void putUser(InternalUserInfo user) {
		// A second put with the same uid replaces the earlier record.
		users.put(user.getUserID(), user);
	}
}
