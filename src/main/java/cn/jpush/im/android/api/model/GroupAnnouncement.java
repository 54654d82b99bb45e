/*
 * Holds one group announcement: its group, id, text, pin time and creation time. GroupDao stores
 * these fields as rows and reads them back.
 */
package cn.jpush.im.android.api.model;

public class GroupAnnouncement {
	private long groupID;
	private int id;
	private String text;
	private long topTime;
	private long ctime;

	public GroupAnnouncement(long groupID, int id, String text, long topTime, long ctime) {
		this.groupID = groupID;
		this.id = id;
		this.text = text;
		this.topTime = topTime;
		this.ctime = ctime;
	}

	public long getGroupID() {
		return groupID;
	}

	public int getId() {
		return id;
	}

	public String getText() {
		return text;
	}

	public long getTopTime() {
		return topTime;
	}

	public long getCtime() {
		return ctime;
	}
}
