/*
 * Extends the SDK's GroupMemberInfo with a uid, a group nickname, a level and a mute flag, and the
 * constructor sets the inherited joinGroupTime. getDisplayName picks the nickname, then the cached
 * user's display name with the note name allowed, then the uid as text.
 */
package cn.zensaro.biz.model;

import android.text.TextUtils;

import cn.jpush.im.android.api.model.GroupMemberInfo;
import cn.zensaro.biz.cache.UserCache;

public class GroupMember extends GroupMemberInfo {
	private long uid;
	private String nickname;
	private int level;
	private boolean muted;

	public GroupMember(long uid, String nickname, int level, boolean muted, long joinGroupTime) {
		this.uid = uid;
		this.nickname = nickname;
		this.level = level;
		this.muted = muted;
		this.joinGroupTime = joinGroupTime;
	}

	public long getUid() {
		return uid;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public boolean isMuted() {
		return muted;
	}

	public void setMuted(boolean muted) {
		this.muted = muted;
	}

	/**
	 * 群昵称，没有则用户的显示名，再没有则uid
	 */
	@Override
	public String getDisplayName() {
		if (!TextUtils.isEmpty(nickname)) {
			return nickname;
		}
		// Reached only when the nickname is null or empty; a uid that is not in UserCache, say
		// 2002, ends up as "2002".
		InternalUserInfo userInfo = UserCache.getInstance().getUser(uid);
		if (userInfo != null) {
			return userInfo.getDisplayName(true);
		}
		return String.valueOf(uid);
	}
}
