/*
 * Holds one group's attributes and its members keyed by uid. Member edits look up each uid, skip
 * uids that are absent, and change the held GroupMember objects in place. getMembers copies the
 * map's values and sorts them with MessageUtils.GroupMemberComparator on every call, and
 * buildTitle works from that sorted list. updateFrom copies the scalar attributes from another
 * instance, takes the receipt and cache flags from its arguments, and leaves members alone.
 */
package cn.zensaro.biz.model;

import cn.zensaro.biz.util.MessageUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GroupInfo {
	private long groupID;
	private String groupName;
	private String description;
	private int level;
	private int flag;
	private String avatar;
	private int maxMemberCount;
	private int type;
	private long owner;
	private boolean receiptEnabled;
	private boolean cacheGroup;
	/**
	 * The map keeps insertion order, but callers never see that order because getMembers re-sorts
	 * on each call.
	 */
	private Map<Long, GroupMember> members = new LinkedHashMap<Long, GroupMember>();

	public GroupInfo(long groupID) {
		this.groupID = groupID;
	}

	public long getGroupID() {
		return groupID;
	}

	public void setName(String groupName) {
		this.groupName = groupName;
	}

	public String getGroupName() {
		return groupName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public int getFlag() {
		return flag;
	}

	public void setFlag(int flag) {
		this.flag = flag;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public int getMaxMemberCount() {
		return maxMemberCount;
	}

	public void setMaxMemberCount(int maxMemberCount) {
		this.maxMemberCount = maxMemberCount;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public long getOwner() {
		return owner;
	}

	public void setOwner(long owner) {
		this.owner = owner;
	}

	public boolean isReceiptEnabled() {
		return receiptEnabled;
	}

	public boolean isCacheGroup() {
		return cacheGroup;
	}

	/**
	 * 群成员，按入群时间和uid排序
	 */
	public List<GroupMember> getMembers() {
		// Sorting a copy leaves the map untouched, yet the GroupMember objects in the list are the
		// ones held here, so edits made through them show in this group.
		List<GroupMember> result = new ArrayList<GroupMember>(members.values());
		Collections.sort(result, new MessageUtils.GroupMemberComparator());
		return result;
	}

	public GroupMember getMemberInfo(long uid) {
		return members.get(uid);
	}

	public void setMembers(Map<Long, GroupMember> m) {
		// A new map replaces the old one, so a null argument leaves the group with no members.
		members = new LinkedHashMap<Long, GroupMember>();
		if (m != null) {
			members.putAll(m);
		}
	}

	public void addMembers(Map<Long, GroupMember> m) {
		// A uid that is already present gets the new GroupMember object in place of the old one.
		members.putAll(m);
	}

	public void removeMembers(Collection<Long> uids) {
		for (Long uid : uids) {
			members.remove(uid);
		}
	}

	public void setMemberNickname(long uid, String nickname) {
		GroupMember member = members.get(uid);
		if (member != null) {
			member.setNickname(nickname);
		}
	}

	public void setMemberLevel(List<Long> uids, int level) {
		for (Long uid : uids) {
			GroupMember member = members.get(uid);
			if (member != null) {
				member.setLevel(level);
			}
		}
	}

	public void setMembersMuted(List<Long> uids, boolean muted) {
		for (Long uid : uids) {
			GroupMember member = members.get(uid);
			if (member != null) {
				member.setMuted(muted);
			}
		}
	}

	/**
	 * Only newOwner is used, and the owner is set whatever oldOwner holds.
	 */
	public void changeOwner(long oldOwner, long newOwner) {
		this.owner = newOwner;
	}

	public void onMembersChanged() {
		// no sorted list is kept: getMembers() sorts on each call
	}

	/**
	 * 用前五个成员的显示名拼出标题，没有成员则返回current
	 */
	public String buildTitle(String current) {
		List<GroupMember> list = getMembers();
		if (list.isEmpty()) {
			return current;
		}
		StringBuilder builder = new StringBuilder();
		// Stops at five names, so eight members give the first five sorted display names joined as
		// "a,b,c,d,e", with no trailing comma.
		for (int i = 0; i < list.size() && i < 5; i++) {
			if (i > 0) {
				builder.append(",");
			}
			builder.append(list.get(i).getDisplayName());
		}
		return builder.toString();
	}

	/**
	 * Members are not touched here, and the receipt and cache flags come from the arguments rather
	 * than from other.
	 */
	public void updateFrom(GroupInfo other, boolean receiptEnable, boolean cacheGroup) {
		this.groupName = other.groupName;
		this.description = other.description;
		this.level = other.level;
		this.flag = other.flag;
		this.avatar = other.avatar;
		this.maxMemberCount = other.maxMemberCount;
		this.type = other.type;
		this.owner = other.owner;
		this.receiptEnabled = receiptEnable;
		this.cacheGroup = cacheGroup;
	}
}
