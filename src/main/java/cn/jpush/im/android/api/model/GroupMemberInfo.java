/*
 * Gives group members a join time and a required display name.
 */
package cn.jpush.im.android.api.model;

public abstract class GroupMemberInfo {
	protected long joinGroupTime;

	public abstract String getDisplayName();

	public long getJoinGroupTime() {
		return joinGroupTime;
	}
}
