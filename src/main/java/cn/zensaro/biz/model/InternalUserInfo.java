/*
 * A user info holding a user name, a nickname and a note name. getDisplayName returns the first
 * non-empty of the note name (only when asked for), the nickname and the user name.
 */
package cn.zensaro.biz.model;

import android.text.TextUtils;

import cn.jpush.im.android.api.model.UserInfo;

public class InternalUserInfo extends UserInfo {
	private String userName;
	private String nickname;
	private String noteName;

	public InternalUserInfo(long userID, String userName, String nickname, String noteName) {
		this.userID = userID;
		this.userName = userName;
		this.nickname = nickname;
		this.noteName = noteName;
	}

	public String getUserName() {
		return userName;
	}

	public String getNickname() {
		return nickname;
	}

	public String getNoteName() {
		return noteName;
	}

	// note name (when asked for), then nickname, then user name
	public String getDisplayName(boolean useNoteName) {
		if (useNoteName && !TextUtils.isEmpty(noteName)) {
			return noteName;
		}
		if (!TextUtils.isEmpty(nickname)) {
			return nickname;
		}
		// Returned even when null or empty, so the result can be empty.
		return userName;
	}
}
