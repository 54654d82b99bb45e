/*
 * Immutable pair of a group id and an int flag.
 */
package cn.zensaro.biz.model;

public class GroupModel {
	private long groupID;
	private int flag;

	public GroupModel(long groupID, int flag) {
		this.groupID = groupID;
		this.flag = flag;
	}

	public long getGroupID() {
		return groupID;
	}

	public int getFlag() {
		return flag;
	}
}
