/*
 * A conversation that keeps its own message list, newest message time and unread count, and its
 * methods that touch these are synchronized on the instance. Before adding, both the
 * single-message path (toMessage) and the sync batch path (addSyncedMessages) drop messages whose
 * server id is already held. getMessages hands out a snapshot copy. getTargetInfo resolves the
 * group through GroupCache for group chats, or builds a user info from the target id and title for
 * single chats.
 */
package cn.zensaro.biz.model;

import bolts.Task;
import cn.zensaro.biz.cache.GroupCache;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.model.Conversation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class InternalConversation extends Conversation {
	private long createTime;
	private long latestMessageTime;
	private int unreadCount;
	/**
	 * Guarded by this object's monitor, and seen from outside only as copies.
	 */
	private List<ChatMessage> messages = new ArrayList<ChatMessage>();

	public InternalConversation(ConversationType type, String targetId, String targetAppKey, String title, long createTime) {
		this.type = type;
		this.targetId = targetId;
		this.targetAppKey = targetAppKey;
		this.title = title;
		this.createTime = createTime;
	}

	public void setName(String title) {
		this.title = title;
	}

	public synchronized long getLatestMessageTime() {
		return latestMessageTime;
	}

	public synchronized int getUnreadCount() {
		return unreadCount;
	}

	public synchronized List<ChatMessage> getMessages() {
		return new ArrayList<ChatMessage>(messages);
	}

	// the group for group conversations, the peer for single ones
	public Object getTargetInfo() {
		if (type == ConversationType.group) {
			try {
				// targetId carries the group id as decimal text, and an id that is not numeric
				// gives null.
				return GroupCache.getInstance().getGroup(Long.parseLong(targetId));
			} catch (NumberFormatException e) {
				return null;
			}
		}
		if (type == ConversationType.single) {
			// Uses uid 0 and no note name, with the conversation title standing in as the
			// nickname.
			return new InternalUserInfo(0L, targetId, title, null);
		}
		return null;
	}

	// answers null when the message is already held
	public synchronized ChatMessage toMessage(ChatMessage msg, boolean unread, int count) {
		if (isHeld(msg)) {
			return null;
		}
		messages.add(msg);
		// The latest time only moves forward, so an older message that arrives late does not
		// rewind it.
		if (msg.getCreateTime() > latestMessageTime) {
			latestMessageTime = msg.getCreateTime();
		}
		if (unread) {
			// count is added as given, so an unread message with count 3 raises unreadCount by 3.
			unreadCount += count;
		}
		return msg;
	}

	public synchronized Task<Boolean> addSyncedMessages(long syncKey, List<ChatMessage> messages, Collection<Long> unreadIds,
			Collection<Long> otherIds, ChatMessage maxMessage, long unreadCount) {
		boolean added = false;
		for (ChatMessage message : messages) {
			if (!isHeld(message)) {
				this.messages.add(message);
				added = true;
			}
		}
		// Added no matter how many messages were new, and narrowed from long to int by the cast.
		this.unreadCount += (int) unreadCount;
		// maxMessage must be non-null, and it sets the latest time only when it is newer.
		if (maxMessage.getCreateTime() > latestMessageTime) {
			latestMessageTime = maxMessage.getCreateTime();
		}
		// An already completed task whose result is true when at least one message was new.
		return Task.forResult(added);
	}

	private boolean isHeld(ChatMessage msg) {
		Long serverMessageId = msg.getServerMessageId();
		// A message with no server id never counts as held, so every such message is added.
		if (serverMessageId == null) {
			return false;
		}
		// A linear scan, so each check costs time in proportion to the number of held messages.
		for (ChatMessage held : messages) {
			if (serverMessageId.equals(held.getServerMessageId())) {
				return true;
			}
		}
		return false;
	}
}
