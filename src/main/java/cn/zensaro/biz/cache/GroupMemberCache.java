/*
 * Caches, per group id, the set of member user ids, loading a group's set from GroupMemberStore on
 * first access and keeping it in a HashMap after that. Each group's storage key comes from
 * toGroupKey. addMember and putMembers trim the cached set with MessageUtils.trimToLimit before
 * persisting through GroupMemberStore, whose bolts Tasks they return. removeMembers filters a
 * caller's collection against the cached set, and cacheMember updates memory only. The string
 * table is filled at class load.
 */
package cn.zensaro.biz.cache;

import bolts.Task;
import cn.zensaro.common.log.Logger;
import cn.zensaro.biz.dao.GroupMemberStore;
import cn.zensaro.biz.dao.IdUtils;
import cn.zensaro.biz.protocol.proto.GroupProto;
import cn.zensaro.biz.util.MessageUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class GroupMemberCache {
	/**
	 * Entries are never evicted except by clear, and the instance methods take no lock.
	 */
	private Map<Long, Set<Long>> groupMembers = new HashMap<Long, Set<Long>>();
	private static GroupMemberCache instance;

	private GroupMemberCache() {
	}

	public static synchronized GroupMemberCache getInstance() {
		if (instance == null) {
			instance = new GroupMemberCache();
		}

		return instance;
	}

	private Set<Long> getMembers(long groupId) {
		Set<Long> members = this.groupMembers.get(groupId);
		if (members == null) {
			// A null result is stored as well, so the next call reloads it; containsMember is the
			// only caller that checks for null.
			members = GroupMemberStore.loadMembers(toGroupKey(groupId));
			groupMembers.put(groupId, members);
		}
		return members;
	}

	private static String toGroupKey(long groupId) {
		// Group id 0 maps to a fixed key; any other id becomes a fixed prefix followed by the
		// IdUtils encoding of its decimal form.
		return 0L != groupId ? new StringBuilder(strings[0]).append(IdUtils
				.encode(String.valueOf(groupId), "")).toString() : strings[1];
	}

	public final Task<Long> addMember(long groupId, long userId, long maxSeq) {
		String groupKey = toGroupKey(groupId);
		Set<Long> members = getMembers(groupId);
		MessageUtils.trimToLimit(members, groupKey);
		// If the id was already cached this returns null instead of a Task, so callers must handle
		// null.
		if (members.add(userId)) {
			return GroupMemberStore.saveMember(userId, maxSeq, groupKey);
		} else {
			return null;
		}
	}

	// drops the members that are already cached from the given collection
	public final Collection<Long> removeMembers(long groupId,
			Collection<Long> members) {
		if (members.isEmpty()) {
			Logger.info(strings[4], strings[3]);
		} else {
            Set<Long> modelSet = getMembers(groupId);
			Logger.info(strings[4], new StringBuilder(strings[5]).append(groupId)
					.append(strings[2]).append(modelSet).toString());
			// Works in place: the caller's collection is modified and the same instance is
			// returned, so it must support removeAll.
			members.removeAll(modelSet);
		}
		return members;
	}

	public final boolean containsMember(long groupId, long userId) {
		Set<Long> members = getMembers(groupId);
		return (null != members && members.contains(userId));
	}

	public final Task<Void> putMembers(long groupId,
			Collection<GroupProto.MemberInfo> models) {
		Task<Void> result;
		// Null or empty input yields an already-completed Task and does not load or trim the
		// cached set.
		if (models == null || models.isEmpty()) {
			result = Task.forResult((Void) null);
		} else {
			String groupKey = toGroupKey(groupId);
			Set<Long> cachedMembers = getMembers(groupId);
			MessageUtils.trimToLimit(cachedMembers, groupKey);
			// The cached set is trimmed but the saved members are not added to it here.
			result = GroupMemberStore.saveMembers(models, groupKey, groupId);
		}
		return result;
	}

	public final void clear() {
		groupMembers.clear();
	}

	public final void cacheMember(long groupId, long uid) {
		Set<Long> members = getMembers(groupId);
		// Only the in-memory set changes; nothing is persisted.
		members.add(uid);
	}

	private final static String[] strings;
	// decodes the string table
	static {
		// Six entries, stored at index 0 through 5 as key runs from -1 through 4.
		String[] strArray = new String[6];
		int index = 0;
		String str = "";
		int key = -1;

		outer: for (;;) {
			char[] value = str.toCharArray();
			int length = value.length;
			int i = 0;
			int k;
			if (length == 1)
				k = 0;
			else
				k = 1;

			for (;;) {
				if (k == 0) {
					int pos = i;
					for (;;) {
						char v = value[i];
						int mask;
						// Each character is XORed with a mask chosen by its position modulo 5.
						switch (pos % 5) {
						case 0: {
							mask = 29;
							break;
						}
						case 1: {
							mask = 32;
							break;
						}
						case 2: {
							mask = 14;
							break;
						}
						case 3: {
							mask = 10;
							break;
						}
						default: {
							mask = 50;
							break;
						}
						}
						value[i] = (char) (mask ^ v);
						i = pos + 1;
						if (length != 0)
							break;
						pos = i;
						i = length;
					}
					k = 1;
					continue;
				}
				if (length <= i) {
					String result = (new String(value)).intern();
					switch (key) {
					case 0: {
						strArray[index] = result;
						index = 2;
						str = "";
						key = 1;
						continue outer;
					}
					case 1: {
						strArray[index] = result;
						index = 3;
						str = "";
						key = 2;
						continue outer;
					}
					case 2: {
						strArray[index] = result;
						index = 4;
						str = "";
						key = 3;
						continue outer;
					}
					case 3: {
						strArray[index] = result;
						index = 5;
						str = "";
						key = 4;
						continue outer;
					}
					case 4: {
						strArray[index] = result;
						// The last entry completes the table, which is published here before the
						// loop ends.
						strings = strArray;
						break outer;
					}
					default: {
						strArray[index] = result;
						index = 1;
						str = "";
						key = 0;
						continue outer;
					}
					}
				}
				k = 0;
			}
		}
	}

}
