/*
 * Caches conversation objects in memory under string keys built from type and target.
 * getOrCreateConversation adds entries, and the lookup and title methods read them through the
 * same key scheme. All access goes through one lazily created instance and synchronized methods.
 */
package cn.zensaro.biz.cache;

import android.text.TextUtils;

import cn.zensaro.biz.model.InternalConversation;
import cn.jpush.im.android.api.enums.ConversationType;

import java.util.HashMap;
import java.util.Map;

public final class ConversationManager {
	private static ConversationManager instance;
	/**
	 * Keys look like "single:u1:appA" for single chats and "group:42" for groups or "chatroom:7"
	 * for chatrooms.
	 */
	private Map<String, InternalConversation> conversations = new HashMap<String, InternalConversation>();

	private ConversationManager() {
	}

	public static synchronized ConversationManager getInstance() {
		if (instance == null) {
			instance = new ConversationManager();
		}
		return instance;
	}

	// the app key only tells single conversations apart
	private static String toKey(ConversationType type, String targetId, String appKey) {
		// The enum name makes keys of different types distinct even when their target ids are
		// equal.
		String key = type.name() + ":" + targetId;
		if (type == ConversationType.single) {
			key = key + ":" + appKey;
		}
		return key;
	}

	public synchronized InternalConversation getOrCreateConversation(ConversationType type, String targetId, String appKey,
			String title, long createTime) {
		// A null type or an empty targetId yields null and caches nothing.
		if (type == null || TextUtils.isEmpty(targetId)) {
			return null;
		}
		String key = toKey(type, targetId, appKey);
		InternalConversation conversation = conversations.get(key);
		// If the key already exists, the stored conversation is returned and the title and
		// createTime passed now are ignored.
		if (conversation == null) {
			conversation = new InternalConversation(type, targetId, appKey, title, createTime);
			conversations.put(key, conversation);
		}
		return conversation;
	}

	public synchronized InternalConversation getGroupConversation(long groupId) {
		// The app key is passed as null because group keys never include it.
		return conversations.get(toKey(ConversationType.group, String.valueOf(groupId), null));
	}

	public synchronized void updateTitle(ConversationType type, String targetId, String appKey, String title) {
		InternalConversation conversation = conversations.get(toKey(type, targetId, appKey));
		if (conversation != null) {
			// Unknown keys are skipped, so a title cannot create a conversation.
			conversation.setName(title);
		}
	}
}
