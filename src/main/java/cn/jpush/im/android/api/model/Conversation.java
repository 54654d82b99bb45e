/*
 * Holds the fields every conversation shares; the protected fields can only be set by subclasses
 * or classes in the same package.
 */
package cn.jpush.im.android.api.model;

import cn.jpush.im.android.api.enums.ConversationType;

public abstract class Conversation {
	protected ConversationType type;
	protected String targetId;
	protected String targetAppKey;
	protected String title;

	public ConversationType getType() {
		return type;
	}

	public String getTargetId() {
		return targetId;
	}

	public String getTargetAppKey() {
		return targetAppKey;
	}

	public String getTitle() {
		return title;
	}
}
