/*
 * Turns server sync payloads into ChatMessage objects and files them into local conversations.
 * Each payload's UTF-8 JSON body goes through parseMessage, which validates it, fills in defaults
 * and sets direction and status. getOrCreateConversation then looks up or creates the target
 * conversation through the ConversationManager singleton. saveSyncMessages takes a whole batch and
 * hands the sorted list to one conversation in a single asynchronous call, while fromSyncPacket
 * and fromSyncMessage take one payload each and go through addToConversation. Direction always
 * comes from comparing the sender uid with UserSession.getUid(), and every log call uses
 * STRINGS[0] as its tag.
 */
package cn.zensaro.biz.message;

import android.text.TextUtils;

import bolts.Continuation;
import bolts.Task;
import cn.zensaro.biz.UserSession;
import cn.zensaro.biz.cache.ConversationManager;
import cn.zensaro.biz.model.ChatMessage;
import cn.zensaro.biz.model.InternalConversation;
import cn.zensaro.biz.protocol.proto.GroupProto;
import cn.zensaro.biz.protocol.proto.MessageProto.SyncPacket;
import cn.zensaro.biz.protocol.proto.SyncResponse;
import cn.zensaro.biz.report.ErrorReporter;
import cn.zensaro.biz.util.MessageUtils;
import cn.zensaro.storage.JsonUtils;
import cn.zensaro.common.log.Logger;
import cn.zensaro.core.app.AppContext;
import com.google.gson.JsonElement;
import cn.jpush.im.android.api.content.MessageContent;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.enums.MessageDirect;
import cn.jpush.im.android.api.enums.MessageStatus;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.api.options.MessageSendingOptions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Holds only static members, so callers use the methods directly and no instance state is shared
 * between calls.
 */
public final class MessageConverter {
	/**
	 * Filled once at class load by decodeStrings; index 0 is the log tag for every call below, and
	 * the other entries are log texts or report reasons picked by index.
	 */
	private static final String[] STRINGS = decodeStrings(new String[]{"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""});

    /**
     * Parses a batch and stores it in the conversation of the first message that resolves to one;
     * the remaining messages reuse that conversation, so the batch is treated as belonging to a
     * single conversation. It resolves to null when nothing parses, when no conversation is found,
     * or when addSyncedMessages reports failure; otherwise it resolves to the sorted parsed list.
     */
    public static Task<List<ChatMessage>> saveSyncMessages(long syncKey, List<GroupProto.SyncMessage> list, Map<Long, SyncResponse.SyncState> map, Collection<Long> unreadMessageIds, Collection<Long> otherMessageIds) {
        final List<ChatMessage> messages = new ArrayList<>();
        long myUid = UserSession.getUid();
        InternalConversation conversation = null;
        long unreadCount = 0;
        ChatMessage maxMessage = null;
        for (GroupProto.SyncMessage syncMessage : list) {
            // A fresh options object is made per message because parseMessage attaches it to that
            // message through setOptions.
            MessageSendingOptions options = new MessageSendingOptions();
            options.setShowNotification(!syncMessage.getMessageOptions().getNoNotification());
            options.setCustomNotificationEnabled(syncMessage.getContent().getNotification().getCustomEnabled());
            options.setNotificationTitle(syncMessage.getContent().getNotification().getTitle().toStringUtf8());
            options.setNotificationText(syncMessage.getContent().getNotification().getText().toStringUtf8());
            options.setNotificationAtPrefix(syncMessage.getContent().getNotification().getAtPrefix().toStringUtf8());
            // A missing count falls back to 1, so a plain message adds 1 to the unread total
            // below; a message carrying msgCount 3 adds 3.
            options.setMsgCount(syncMessage.getMessageOptions().hasMsgCount() ? syncMessage.getMessageOptions().getMsgCount() : 1);
            ChatMessage message;
            // Messages from this user's uid are treated as sent and take their receipt state from
            // the map keyed by msgId. With no entry, count and mtime are 0, and parseMessage then
            // uses the ctime as the receipt time.
            if (syncMessage.getFromUid() == myUid) {
                SyncResponse.SyncState syncState = map.get(syncMessage.getMsgId());
                int unreceiptCount = syncState != null ? syncState.getUnreceiptCount() : 0;
                long unreceiptMtime = syncState != null ? syncState.getUnreceiptMtime() : 0;
                if (syncState != null) {
                    Logger.info(STRINGS[0], new StringBuilder(STRINGS[19]).append(unreceiptCount).append(STRINGS[22]).append(unreceiptMtime).toString());
                }
                message = parseMessage(syncMessage.getContent().getBody().toStringUtf8(), MessageDirect.send, syncMessage.getCtime(), syncMessage.getMsgId(), unreceiptCount, unreceiptMtime, options, true);
            } else {
                message = parseMessage(syncMessage.getContent().getBody().toStringUtf8(), MessageDirect.receive, syncMessage.getCtime(), syncMessage.getMsgId(), 0, 0, options, true);
            }
            if (message != null) {
                messages.add(message);
                // The lookup runs again only while no conversation has been found, so a failed
                // lookup on one message lets the next message try.
                conversation = conversation == null ? getOrCreateConversation(message) : conversation;
                if (conversation != null) {
                    // Counts as unread only when all three checks hold. For example, with a
                    // conversation latest time of 1000, a received message with ctime 1200 whose
                    // id is in unreadMessageIds and msgCount 3 raises unreadCount by 3; ctime 900
                    // adds nothing.
                    if (message.getDirect() == MessageDirect.receive && message.getCreateTime() > conversation.getLatestMessageTime() && unreadMessageIds.contains(message.getServerMessageId())) {
                        unreadCount += options.getMsgCount();
                    }
                    message.setTargetInfo(conversation.getTargetInfo());
                }
                // Strict comparison keeps the earlier message in list order when two share the
                // same create time.
                if (maxMessage == null || message.getCreateTime() > maxMessage.getCreateTime()) {
                    maxMessage = message;
                }
            }
        }
        // Empty when the input list is empty or every message failed to parse.
        if (messages.isEmpty()) {
            Logger.warn(STRINGS[0], STRINGS[21]);
            return Task.forResult((List<ChatMessage>) null);
        } else if (conversation == null) {
            Logger.warn(STRINGS[0], STRINGS[20]);
            return Task.forResult((List<ChatMessage>) null);
        } else {
            // Sorting happens after maxMessage is picked, so the order does not affect which
            // message counts as latest.
            Collections.sort(messages, new MessageUtils.MessageTimeComparator());
            return conversation.addSyncedMessages(syncKey, messages, unreadMessageIds, otherMessageIds, maxMessage, unreadCount).continueWith(new Continuation<Boolean, List<ChatMessage>>() {
                @Override
                public List<ChatMessage> then(Task<Boolean> result) throws Exception {
                    // A Boolean that is null or false yields null, which the caller sees the same
                    // way as the early null returns above.
                    if (result.getResult() != null && result.getResult()) {
                        return messages;
                    }
                    return null;
                }
            });
        }
    }

    /**
     * Deserializes the JSON, then rejects it in three ways, each returning null: missing required
     * fields (reported as 871314), a version other than 1 (871313), and a non-numeric group or
     * chatroom id (871315). Reports go out only when reportError is true; the log line is written
     * either way. An accepted message gets defaults, server time and id, content, direction and
     * status.
     */
    public static ChatMessage parseMessage(String json, MessageDirect messageDirect, long createTime, long serverMessageId, int unreceiptCount, long unreceiptMtime, MessageSendingOptions messageSendingOptions, boolean reportError) {
        ConversationType targetType;
        String targetAppKey;
        String fromAppKey;
        ChatMessage chatMessage = JsonUtils.fromExposedJson(json, ChatMessage.class);
        if (chatMessage == null) {
            Logger.warn(STRINGS[0], STRINGS[16]);
            return null;
        }
        int version = chatMessage.getVersion();
        String targetID = chatMessage.getTargetID();
        String fromID = chatMessage.getFromID();
        String contentTypeName = chatMessage.getContentTypeName();
        JsonElement contentJson = chatMessage.getContentJson();
        // A version of 0 or below is caught here, so the version branch below only sees values of
        // 2 or more.
        if (version <= 0 || TextUtils.isEmpty(targetID) || TextUtils.isEmpty(fromID) || contentTypeName == null || contentJson == null) {
            String reason = STRINGS[17];
            Logger.error(STRINGS[0], new StringBuilder(STRINGS[12]).append(reason).append(STRINGS[8]).append(version).append(STRINGS[7]).append(targetID).append(STRINGS[10]).append(fromID).append(STRINGS[18]).append(contentTypeName).append(STRINGS[15]).append(contentJson).toString());
            if (reportError) {
                ErrorReporter.init();
                ErrorReporter.report(871314, reason, null);
            }
            return null;
        } else if (1 != chatMessage.getVersion()) {
            String reason = STRINGS[13];
            Logger.error(STRINGS[0], new StringBuilder(STRINGS[12]).append(reason).append(STRINGS[8]).append(chatMessage.getVersion()).toString());
            if (reportError) {
                ErrorReporter.init();
                ErrorReporter.report(871313, reason, null);
            }
            return null;
        } else {
            // Group and chatroom ids must parse as a long, so "12345" passes while "abc" is
            // rejected; single-chat ids are not checked.
            if (ConversationType.group == chatMessage.getTargetType() || ConversationType.chatroom == chatMessage.getTargetType()) {
                try {
                    Long.parseLong(targetID);
                } catch (NumberFormatException ex) {
                    String reason = STRINGS[4];
                    Logger.error(STRINGS[0], STRINGS[11]);
                    if (reportError) {
                        ErrorReporter.init();
                        ErrorReporter.report(871315, reason, null);
                    }
                    return null;
                }
            }
            targetType = chatMessage.getTargetType();
            targetAppKey = chatMessage.getTargetAppKey();
            fromAppKey = chatMessage.getFromAppKey();
            // The type defaults to single before the app-key check, so a message with no type also
            // gets the single-chat app-key default.
            if (targetType == null) {
                Logger.debug(STRINGS[0], STRINGS[6]);
                targetType = ConversationType.single;
                chatMessage.setTargetType(targetType);
            }
            // Only single-chat targets receive the local app key as a default target key.
            if (targetType == ConversationType.single && TextUtils.isEmpty(targetAppKey)) {
                chatMessage.setTargetAppKey(AppContext.getAppKey());
            }
            if (TextUtils.isEmpty(fromAppKey)) {
                Logger.debug(STRINGS[0], STRINGS[9]);
                chatMessage.setFromAppKey(AppContext.getAppKey());
            }
            // Server-side time and id replace whatever the JSON body carried.
            chatMessage.setCreateTime(createTime);
            chatMessage.setServerMessageId(serverMessageId);
            ContentType contentType;
            try {
                // An unrecognised type name becomes ContentType.unknown, and the raw JSON is kept
                // on the message so the original body is still available; the original name is
                // stored anyway on the next lines.
                contentType = ContentType.valueOf(contentTypeName);
            } catch (IllegalArgumentException ex) {
                Logger.warn(STRINGS[0], STRINGS[14]);
                contentType = ContentType.unknown;
                chatMessage.rawJson = json;
            }
            chatMessage.setContentType(contentType);
            chatMessage.setContentTypeName(contentTypeName);
            chatMessage.setContent(MessageContent.fromJson(contentJson, contentType));
            chatMessage.setDirect(messageDirect);
            chatMessage.setOptions(messageSendingOptions);
            if (messageDirect == MessageDirect.send) {
                chatMessage.setStatus(MessageStatus.send_success);
                chatMessage.setUnreceiptCnt(unreceiptCount);
                // A zero receipt time falls back to the create time: ctime 5000 with mtime 0
                // stores 5000, while mtime 6000 stores 6000.
                if (0 != unreceiptMtime) {
                    createTime = unreceiptMtime;
                }
                chatMessage.setUnreceiptMtime(createTime);
            } else {
                // For a received single chat the sender becomes the target, so the conversation is
                // keyed by the other party rather than by this user.
                if (targetType == ConversationType.single) {
                    chatMessage.setTargetAppKey(chatMessage.getFromAppKey());
                    chatMessage.setTargetID(chatMessage.getFromID());
                    chatMessage.setTargetName(chatMessage.getFromName());
                }
                // Content that needs auto-download starts as receive_fail; null content or content
                // that needs no download is marked receive_success.
                if (chatMessage.getContent() == null || !chatMessage.getContent().needAutoDownloadWhenRecv()) {
                    chatMessage.setStatus(MessageStatus.receive_success);
                } else {
                    chatMessage.setStatus(MessageStatus.receive_fail);
                }
            }
            return chatMessage;
        }
    }

    /**
     * Used by the single-message paths. It flags the message as unread when it was received and is
     * newer than the conversation's latest time, and passes the message count, which is 1 when
     * options are null as they are from fromSyncPacket.
     */
    private static Message addToConversation(ChatMessage chatMessage) {
        if (chatMessage == null) {
            return null;
        }
        InternalConversation conversation = getOrCreateConversation(chatMessage);
        if (conversation == null) {
            Logger.warn(STRINGS[0], STRINGS[20]);
            return null;
        }
        ChatMessage message = conversation.toMessage(chatMessage, chatMessage.getDirect() == MessageDirect.receive && chatMessage.getCreateTime() > conversation.getLatestMessageTime(), chatMessage.getOptions() != null ? chatMessage.getOptions().getMsgCount() : 1);
        if (message == null) {
            // The target info is set only on a non-null result from toMessage.
            return message;
        }
        message.setTargetInfo(conversation.getTargetInfo());
        return message;
    }

    /**
     * Handles one SyncPacket. A null packet, an empty payload, or any exception thrown while
     * parsing or adding is logged and reported as 871315, and the method returns null.
     */
    public static Message fromSyncPacket(SyncPacket syncPacket, int unreceiptCount) {
        if (syncPacket != null) {
            MessageDirect messageDirect;
            if (syncPacket.getFromUid() == UserSession.getUid()) {
                messageDirect = MessageDirect.send;
            } else {
                messageDirect = MessageDirect.receive;
            }
            String json = syncPacket.getPayload().toStringUtf8();
            if (TextUtils.isEmpty(json)) {
                Logger.error(STRINGS[0], STRINGS[1]);
                ErrorReporter.init();
                ErrorReporter.report(871315, STRINGS[4], null);
                return null;
            }
            try {
                Logger.info(STRINGS[0], new StringBuilder(STRINGS[2]).append(json).toString());
                // The packet timestamp serves as both create time and receipt time, so a sent
                // message's receipt time equals its timestamp unless that timestamp is 0.
                Message message = addToConversation(parseMessage(json, messageDirect, syncPacket.getTimestamp(), syncPacket.getMsgId(), unreceiptCount, syncPacket.getTimestamp(), null, true));
                Logger.info(STRINGS[0], new StringBuilder(STRINGS[5]).append(message).toString());
                return message;
            } catch (Exception ex) {
                Logger.exception(STRINGS[0], new StringBuilder(STRINGS[3]).append(ex.getMessage()).toString(), ex);
                ErrorReporter.init();
                ErrorReporter.report(871315, STRINGS[4], null);
                return null;
            }
        }
        // Reached only when the packet is null, since each branch above returns.
        Logger.error(STRINGS[0], STRINGS[1]);
        ErrorReporter.init();
        ErrorReporter.report(871315, STRINGS[4], null);
        return null;
    }

    /**
     * Works like fromSyncPacket but reads the body from the message content and builds
     * notification options and the message count the same way saveSyncMessages does.
     */
    public static Message fromSyncMessage(GroupProto.SyncMessage syncMessage, int unreceiptCount) {
        if (syncMessage != null) {
            MessageDirect messageDirect;
            if (syncMessage.getFromUid() == UserSession.getUid()) {
                messageDirect = MessageDirect.send;
            } else {
                messageDirect = MessageDirect.receive;
            }
            String json = syncMessage.getContent().getBody().toStringUtf8();
            if (TextUtils.isEmpty(json)) {
                Logger.error(STRINGS[0], STRINGS[1]);
                ErrorReporter.init();
                ErrorReporter.report(871315, STRINGS[4], null);
                return null;
            }
            try {
                Logger.info(STRINGS[0], new StringBuilder(STRINGS[2]).append(json).toString());
                MessageSendingOptions messageSendingOptions = new MessageSendingOptions();
                messageSendingOptions.setShowNotification(!syncMessage.getMessageOptions().getNoNotification());
                messageSendingOptions.setCustomNotificationEnabled(syncMessage.getContent().getNotification().getCustomEnabled());
                messageSendingOptions.setNotificationTitle(syncMessage.getContent().getNotification().getTitle().toStringUtf8());
                messageSendingOptions.setNotificationText(syncMessage.getContent().getNotification().getText().toStringUtf8());
                messageSendingOptions.setNotificationAtPrefix(syncMessage.getContent().getNotification().getAtPrefix().toStringUtf8());
                messageSendingOptions.setMsgCount(syncMessage.getMessageOptions().hasMsgCount() ? syncMessage.getMessageOptions().getMsgCount() : 1);
                // The ctime serves as both create time and receipt time, mirroring fromSyncPacket.
                Message message = addToConversation(parseMessage(json, messageDirect, syncMessage.getCtime(), syncMessage.getMsgId(), unreceiptCount, syncMessage.getCtime(), messageSendingOptions, true));
                Logger.info(STRINGS[0], new StringBuilder(STRINGS[5]).append(message).toString());
                return message;
            } catch (Exception ex) {
                Logger.exception(STRINGS[0], new StringBuilder(STRINGS[3]).append(ex.getMessage()).toString(), ex);
                ErrorReporter.init();
                ErrorReporter.report(871315, STRINGS[4], null);
                return null;
            }
        }
        Logger.error(STRINGS[0], STRINGS[1]);
        ErrorReporter.init();
        ErrorReporter.report(871315, STRINGS[4], null);
        return null;
    }

    /**
     * Looks the conversation up by type, id, app key, name and create time, then sets its name on
     * every successful lookup, using the sender's name for received single chats.
     */
    private static InternalConversation getOrCreateConversation(ChatMessage chatMessage) {
        String targetID = chatMessage.getTargetID();
        String targetName = chatMessage.getTargetName();
        String targetAppKey = chatMessage.getTargetAppKey();
        ConversationType targetType = chatMessage.getTargetType();
        ConversationManager manager = ConversationManager.getInstance();
        long createTime = chatMessage.getCreateTime();
        InternalConversation conversation = manager.getOrCreateConversation(targetType, targetID, targetAppKey, targetName, createTime);
        if (conversation != null) {
            if (targetType == ConversationType.single && chatMessage.getDirect() == MessageDirect.receive) {
                targetName = chatMessage.getFromName();
            }
            conversation.setName(targetName);
        }
        return conversation;
    }

    // XORs every character with a repeating five-value key; the length is checked
    // before any character is processed, so an empty string stays empty.
    private static String[] decodeStrings(String[] strs) {
        String[] res = new String[strs.length];
        for (int index = 0; index < strs.length; index++) {
            char[] x = strs[index].toCharArray();
            int i1 = 0;
            while (i1 < x.length) {
                int i;
                switch (i1 % 5) {
                    case 0:
                        i = 87;
                        break;
                    case 1:
                        i = 22;
                        break;
                    case 2:
                        i = 60;
                        break;
                    case 3:
                        i = 115;
                        break;
                    default:
                        i = 90;
                        break;
                }
                x[i1] = (char) (i ^ x[i1]);
                i1++;
            }
            // Interning lets equal decoded entries share one String instance.
            res[index] = new String(x).intern();
        }
        return res;
    }
}
