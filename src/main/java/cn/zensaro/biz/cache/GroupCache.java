/*
 * Keeps an in-memory map of GroupInfo objects keyed by group id in front of the group DAOs. Reads
 * go through getGroup, which falls back to GroupInfoDao and caches what it finds. The instance
 * mutators write to the database first, through GroupStatusDao or GroupInfoDao, and patch the
 * cached GroupInfo only when that write reports success and an entry is already present; they
 * never load a missing entry themselves. The static helpers forward straight to GroupDao or
 * GroupStatusDao without touching the map. Column keys and log text come from a string table that
 * the static initializer fills at class load.
 */
package cn.zensaro.biz.cache;

import android.content.ContentValues;
import android.text.TextUtils;

import cn.zensaro.common.log.Logger;
import cn.zensaro.biz.UserSession;
import cn.zensaro.biz.dao.GroupDao;
import cn.zensaro.biz.dao.GroupInfoDao;
import cn.zensaro.biz.dao.GroupStatusDao;
import cn.zensaro.biz.model.GroupInfo;
import cn.zensaro.biz.model.GroupMember;
import cn.zensaro.biz.model.GroupModel;
import cn.zensaro.common.cache.Cache;
import cn.zensaro.common.cache.impl.MapCache;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.model.Conversation;
import cn.jpush.im.android.api.model.GroupAnnouncement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class GroupCache {
	/**
	 * Assigned at the end of the static initializer from the class's simple name, after the string
	 * table is complete.
	 */
	private static final String tag;
	/**
	 * The static initializer sets this back to null, and getInstance then creates the single
	 * instance lazily under the class lock.
	 */
	private static GroupCache instance = null;
	/**
	 * Entries are added only by getGroup; every other method only patches an entry that already
	 * exists, and clearCache empties the whole map.
	 */
	private Cache<Long, GroupInfo> groupCache;

	private GroupCache() {
		groupCache = new MapCache();
	}

	public static synchronized GroupCache getInstance() {
		if (null == instance) {
			instance = new GroupCache();
		}

		return instance;
	}

	public static void updateGroupFlag(long groupId, int flag) {
		GroupDao.updateFlag(groupId, flag);
	}

	public static void updateGroupSetting(long groupId, int isAtAllAtMe,
			boolean receiptEnable, long switchforsaveGroup) {
		// The two setting columns are keyed by entries 10 and 11 of the string table, while
		// isAtAllAtMe is passed to the DAO as a separate argument.
		ContentValues contentValues = new ContentValues();
		contentValues.put(strings[10], receiptEnable);
		contentValues.put(strings[11], switchforsaveGroup);
		GroupDao.updateSetting(groupId, isAtAllAtMe, contentValues);
	}

	public static void saveGroup(GroupModel groupModel) {
		// A group id that GroupDao does not already know is ignored, so this only updates existing
		// rows.
		if (GroupDao.exists(groupModel.getGroupID())) {
			GroupDao.save(groupModel);
		}
	}

	public static void deleteGroup(long deleteGroupId) {
		GroupDao.delete(deleteGroupId);
	}

	public static <T extends GroupAnnouncement> void saveAnnouncements(
			long groupId, Collection<T> announcementModels) {
		// Announcements are replaced as a whole: with none stored they are saved directly;
		// otherwise the old ones must be deleted first, and if that delete returns false the new
		// ones are not saved.
		if (!GroupDao.hasAnnouncements(groupId) || GroupDao.deleteAnnouncements(groupId)) {
			GroupDao.saveAnnouncements(announcementModels);
		}
	}

	public static List<GroupModel> loadGroupMembers(long groupId) {
		return GroupDao.queryModels(new ArrayList<GroupModel>(), groupId);
	}

	public static List<GroupAnnouncement> getAnnouncements(long groupId) {
		return GroupDao.queryAnnouncements(new ArrayList<GroupAnnouncement>(), groupId);
	}

	public static boolean isGroupDisabled(long groupId) {
		// A group with no status record counts as disabled, so this is true both when the record
		// is absent and when it exists but is not enabled.
		return !GroupStatusDao.exists(groupId) || !GroupStatusDao.isEnabled(groupId);
	}

	public static boolean isGroupMissing(long groupId) {
		if (GroupDao.exists(groupId)) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Reads the map only, with no database fallback, so mutators that use it never create entries.
	 */
	private GroupInfo getCachedGroup(long groupId) {
		return this.groupCache.get(groupId);
	}

	private void updateGroupNameFromConversation(long groupId) {
		// Unlike the mutators' lookup, this goes through getGroup and may load the group from the
		// database into the cache.
		GroupInfo groupInfo = this.getGroup(groupId);
		Conversation conversation = ConversationManager.getInstance().getGroupConversation(groupId);
		// Only a group with no name of its own gets a generated conversation title.
		if (groupInfo != null && TextUtils.isEmpty(groupInfo.getGroupName())) {
			// The title is rebuilt when it is empty, when it equals the target id ignoring case,
			// or when the group has at most five members; with four members, for example, even a
			// custom title is rebuilt.
			if (conversation != null && (TextUtils.isEmpty(conversation.getTitle()) || conversation.getTitle().equalsIgnoreCase(conversation.getTargetId()) || groupInfo.getMembers().size() <= 5)) {
				Logger.info(tag, strings[2]);
				ConversationManager.getInstance().updateTitle(ConversationType.group, String.valueOf(groupId), "", groupInfo.buildTitle(conversation.getTitle()));
			}

		}
	}

	/**
	 * 获取群组。缓存中没有则到数据库查找
	 * @return 群组
	 */
	public final synchronized GroupInfo getGroup(long groupId) {
		// Synchronized, so two callers that both miss the map load and put the entry one after the
		// other.
		GroupInfo result = this.getCachedGroup(groupId);
		if (result == null) {
			result = GroupInfoDao.query(groupId);
			// A null result is not cached, so an unknown group is queried again on every call.
			if (result != null) {
				// The entry is keyed by the loaded group's own id, not by the requested id.
				groupCache.put(result.getGroupID(), result);
			}
		}
		return result;
	}

	/**
	 * 更新群主
	 * @param newOwnerId 新的群主Id
	 */
	public final void updateOwner(long groupId, long newOwnerId) {
		// When the stored owner already equals newOwnerId, nothing is written and the cache is
		// left alone.
		long oldOwnerId = GroupStatusDao.queryOwner(groupId);
		if (oldOwnerId != newOwnerId) {
			if (GroupStatusDao.updateOwner(groupId, oldOwnerId, newOwnerId)) {
				GroupInfo cachedGroup = this.getCachedGroup(groupId);
				if (cachedGroup != null) {
					cachedGroup.changeOwner(oldOwnerId, newOwnerId);
				}

			}
		}
	}

	/**
	 * 更新群成员昵称
	 * @param newMemberName 新的成员昵称
	 */
	public final void updateMemberName(long groupId, long memberId,
			String newMemberName) {
		// A null name is ignored; an empty string is still written.
		if (newMemberName != null) {
			if (GroupStatusDao.updateMemberName(groupId, memberId, newMemberName)) {
				GroupInfo cachedGroup = this.getCachedGroup(groupId);
				if (cachedGroup != null) {
					cachedGroup.setMemberNickname(memberId, newMemberName);
				}
			}
		}
	}

	/**
	 * 移除群成员
	 * @param deletedMembers 被移除的成员id集合
	 */
	public final void removeGroupMembers(long groupId, Collection<Long> deletedMembers) {
		if (deletedMembers != null) {
			GroupInfo cachedGroup = this.getCachedGroup(groupId);
			// If the current user is among the removed ids, every stored member of the group is
			// cleared and the cached list becomes null, instead of deleting only the given ids.
			if (deletedMembers.contains(UserSession.getUid())) {
				GroupStatusDao.clearMembers(groupId);
				if (cachedGroup != null) {
					cachedGroup.setMembers(null);
				}
			} else if (GroupStatusDao.deleteMembers(groupId, deletedMembers)) {
				if (cachedGroup != null) {
					cachedGroup.removeMembers(deletedMembers);
				}
			}
		}

	}

	/**
	 * 更新群成员权限
	 * @param members 群成员Id
	 * @param memberLevel 权限
	 */
	public final void updateMemberLevel(long groupId, List<Long> members, int memberLevel) {
		// A null or empty id list does nothing.
		if (members != null && members.size() > 0) {
			ContentValues updateMap = new ContentValues();
			updateMap.put(strings[1], memberLevel);
			if (GroupStatusDao.updateMembers(groupId, members, updateMap)) {
				GroupInfo cachedGroup = this.getCachedGroup(groupId);
				if (cachedGroup != null) {
					cachedGroup.setMemberLevel(members, memberLevel);
				}
			}
		}

	}

	/**
	 * 设置成员禁言
	 * @param members 群成员Id
	 * @param mute 是否禁言
	 */
	public final void updateMemberMute(long groupId, List<Long> members, boolean mute) {
		if (members != null && members.size() > 0) {
			ContentValues contentValues = new ContentValues();
			contentValues.put(strings[0], mute);
			if (GroupStatusDao.updateMembers(groupId, members, contentValues)) {
				GroupInfo cachedGroup = this.getCachedGroup(groupId);
				if (cachedGroup != null) {
					cachedGroup.setMembersMuted(members, mute);
				}
			}
		}
	}

	/**
	 * 更新群成员
	 * @param memberMap 群成员数据
	 */
	public final void updateMembers(long groupId, Map<Long, GroupMember> memberMap) {
		GroupInfo cachedGroup = this.getCachedGroup(groupId);
		if (memberMap != null) {
			// Members are saved only when the group has no status record yet or the DAO reports it
			// needs a refresh; otherwise the map is dropped without any write.
			if (!GroupStatusDao.exists(groupId) || GroupStatusDao.needsRefresh(groupId)) {
				if (GroupStatusDao.saveMembers(groupId, memberMap.values())) {
					if (cachedGroup != null) {
						cachedGroup.setMembers(memberMap);
						// Listeners are notified only after the new member map is in place.
						cachedGroup.onMembersChanged();
					}

					// Runs even when the group was not cached, in which case getGroup loads it
					// into the cache.
					this.updateGroupNameFromConversation(groupId);
				}
			}
		} else {
			// A null map means the group has no members, both in storage and in the cached entry.
			GroupStatusDao.clearMembers(groupId);
			if (cachedGroup != null) {
				cachedGroup.setMembers(null);
			}
		}

	}

	/**
	 * 更新群信息
	 * @param groupInfoMap 群信息
	 * @return 是否更新成功
	 */
	public final boolean updateGroupInfo(long groupId, ContentValues groupInfoMap) {
		boolean result;
		// The cache is patched only after the database update succeeds; each key present in the
		// map updates the matching cached field, and absent keys leave that field unchanged.
		if (GroupInfoDao.update(groupId, groupInfoMap)) {
			GroupInfo cachedGroup = this.getCachedGroup(groupId);
			if (cachedGroup != null) {
				if (groupInfoMap.containsKey(strings[3])) {
					cachedGroup.setName(groupInfoMap.getAsString(strings[3]));
				}

				if (groupInfoMap.containsKey(strings[7])) {
					cachedGroup.setDescription(groupInfoMap.getAsString(strings[7]));
				}

				if (groupInfoMap.containsKey(strings[5])) {
					cachedGroup.setLevel(groupInfoMap.getAsInteger(strings[5]));
				}

				if (groupInfoMap.containsKey(strings[6])) {
					cachedGroup
							.setFlag(groupInfoMap.getAsInteger(strings[6]));
				}

				if (groupInfoMap.containsKey(strings[9])) {
					cachedGroup.setAvatar(groupInfoMap.getAsString(strings[9]));
				}

				if (groupInfoMap.containsKey(strings[4])) {
					cachedGroup.setMaxMemberCount(groupInfoMap.getAsInteger(strings[4]));
				}

				if (groupInfoMap.containsKey(strings[8])) {
					cachedGroup.setType(groupInfoMap.getAsInteger(strings[8]));
				}
			}

			result = true;
		} else {
			result = false;
		}

		return result;
	}

	/**
	 * 更新群信息
	 * @param groupInfo 群信息
	 * @return 是否更新成功
	 */
	public final boolean updateGroup(GroupInfo groupInfo, boolean receiptEnable, boolean cacheGroup) {
		boolean result;
		// A null groupInfo returns false without touching the database.
		if (groupInfo != null && GroupInfoDao.save(groupInfo, receiptEnable, cacheGroup)) {
			GroupInfo cachedGroup = this.getCachedGroup(groupInfo.getGroupID());
			if (cachedGroup != null) {
				// The cached object is updated in place with updateFrom rather than replaced, so
				// holders of that instance see the change.
				cachedGroup.updateFrom(groupInfo, receiptEnable, cacheGroup);
			}

			result = true;
		} else {
			result = false;
		}

		return result;
	}

	/**
	 * 清除群聊缓存
	 */
	public final void clearCache() {
		// After clearing, the next getGroup for any id reloads it from the database.
		groupCache.clear();
	}

	/**
	 * 添加群成员
	 * @param members 群成员
 	 */
	public final void addGroupMembers(long groupId, Map<Long, GroupMember> members) {
		// Nothing is saved unless the group already has a status record; members must be non-null
		// because its values are read directly.
		if (GroupStatusDao.exists(groupId)
				&& GroupStatusDao.saveMembers(groupId, members.values())) {
			GroupInfo cachedGroup = this.getCachedGroup(groupId);
			if (cachedGroup != null) {
				cachedGroup.addMembers(members);
			}

			this.updateGroupNameFromConversation(groupId);
		}

	}


	/**
	 * Column keys and log messages used above, looked up by position and assigned once by the
	 * static initializer below.
	 */
	private final static String[] strings;
	// decodes the string table
	static {
		// One entry is produced per pass of the outer loop; key runs from -1 through 10 and places
		// each entry at index 0 through 11 in order.
		String[] strArray = new String[12];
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
						// Each character is XORed with a mask chosen by its position modulo 5.
						char v = value[i];
						int mask;
						switch (pos % 5) {
							case 0: {
								mask = 53;
								break;
							}
							case 1: {
								mask = 86;
								break;
							}
							case 2: {
								mask = 58;
								break;
							}
							case 3: {
								mask = 58;
								break;
							}
							default: {
								mask = 86;
								break;
							}
						}
						value[i] = (char) (mask ^ v);
						i = pos + 1;
						// With a non-empty value this step handles a single character and returns
						// to the length check.
						if (length != 0)
							break;
						pos = i;
						i = length;
					}
					k = 1;
					continue;
				}
				// Once every character has been processed, the value is interned and stored at the
				// current index.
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
							index = 6;
							str = "";
							key = 5;
							continue outer;
						}
						case 5: {
							strArray[index] = result;
							index = 7;
							str = "";
							key = 6;
							continue outer;
						}
						case 6: {
							strArray[index] = result;
							index = 8;
							str = "";
							key = 7;
							continue outer;
						}
						case 7: {
							strArray[index] = result;
							index = 9;
							str = "";
							key = 8;
							continue outer;
						}
						case 8: {
							strArray[index] = result;
							index = 10;
							str = "";
							key = 9;
							continue outer;
						}
						case 9: {
							strArray[index] = result;
							index = 11;
							str = "";
							key = 10;
							continue outer;
						}
						case 10: {
							strArray[index] = result;
							// The last entry completes the table, and the tag and singleton fields
							// are assigned here before the loop ends.
							strings = strArray;
							tag = (GroupCache.class).getSimpleName();
							instance = null;
							break outer;
						}
						default: {
							// The first pass, with key -1, lands here, stores entry 0 and moves on
							// to key 0.
							strArray[index] = result;
							index = 1;
							str = "";
							key = 0;
							continue outer;
						}
					}
				}
				// Sends the next iteration back to the XOR step for the following character.
				k = 0;
			}
		}
	}

}
