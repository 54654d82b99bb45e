/*
 * Gives every message a creation time that can be read and written.
 */
package cn.jpush.im.android.api.model;

public abstract class Message {
	protected long createTime;

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}
}
