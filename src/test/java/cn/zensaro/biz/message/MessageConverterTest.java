/*
 * Robolectric tests of MessageConverter: parsing message JSON into ChatMessage, refusing bad input
 * with counts kept by ErrorReporter in SharedPreferences, turning sync packets and group sync
 * messages into conversation entries, and saving batches in sorted order with unread counts. The
 * signed-in uid 1001 and app key "k" are set before each test. Report counts asserted in one test
 * start from zero, so no count carries over between tests.
 */
package cn.zensaro.biz.message;

import static org.junit.Assert.*;

import cn.jpush.im.android.api.enums.*;
import cn.zensaro.biz.SdkEnvironment;
import cn.zensaro.biz.UserSession;
import cn.zensaro.biz.cache.ConversationManager;
import cn.zensaro.biz.model.ChatMessage;
import cn.zensaro.biz.model.InternalConversation;
import cn.zensaro.biz.protocol.proto.GroupProto;
import cn.zensaro.biz.protocol.proto.MessageProto.SyncPacket;
import cn.zensaro.biz.protocol.proto.SyncResponse.SyncState;
import cn.zensaro.biz.report.ErrorReporter;
import cn.zensaro.core.app.AppContext;
import com.google.protobuf.ByteString;
import java.util.*;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessageConverterTest {
	static final long ME = 1001;

	@Before
	public void setUp() {
		SdkEnvironment.context = RuntimeEnvironment.getApplication();
		UserSession.setUid(ME);
		AppContext.setAppKey("k");
	}

	/**
	 * For example, j(1, "single", "me", "alice", "text") has from_id alice and from_name "Nalice";
	 * a null from omits both fields, which is how a missing sender is tested.
	 */
	static String j(int v, String tt, String tid, String from, String type) {
		return "{\"version\":" + v + ",\"target_type\":\"" + tt + "\",\"target_id\":\"" + tid + "\""
				+ (from == null ? "" : ",\"from_id\":\"" + from + "\",\"from_name\":\"N" + from + "\"")
				+ ",\"msg_type\":\"" + type + "\",\"msg_body\":{\"a\":1}}";
	}

	static ChatMessage p(String json, MessageDirect d) {
		// The fixed 50, 7 and 3 come back as create time, server message id and unreceipt count,
		// with 50 also as the unreceipt time for sent messages; the final true turns reporting on,
		// since with false (as at the later call) a rejection is not counted.
		return MessageConverter.parseMessage(json, d, 50, 7, 3, 0, null, true);
	}

	static int reports(int code) {
		// Reads ErrorReporter's counter straight from its prefs file: an int stored under the code
		// as text, with mode 0 being private.
		return SdkEnvironment.context.getSharedPreferences(ErrorReporter.PREFS, 0).getInt(String.valueOf(code), 0);
	}

	/**
	 * A group sync message with notification title "T"; its count becomes the unread increase, so
	 * 3 gives unread 3.
	 */
	static GroupProto.SyncMessage sm(long from, long id, long ctime, String json, int count) {
		return GroupProto.SyncMessage.newBuilder().setFromUid(from).setMsgId(id).setCtime(ctime)
				.setContent(GroupProto.Content.newBuilder().setBody(ByteString.copyFromUtf8(json))
						.setNotification(GroupProto.Notification.newBuilder().setTitle(ByteString.copyFromUtf8("T"))))
				.setMessageOptions(GroupProto.MessageOptions.newBuilder().setMsgCount(count)).build();
	}

	static InternalConversation conv(ConversationType t, String id) {
		// getOrCreate returns the conversation the converter already made, so the tests can
		// inspect what it added.
		return ConversationManager.getInstance().getOrCreateConversation(t, id, "k", null, 0);
	}

	@Test
	public void parseMessageForMeAndFromMe() {
		ChatMessage in = p(j(1, "single", "me", "alice", "text"), MessageDirect.receive);
		assertEquals(MessageDirect.receive, in.getDirect());
		assertEquals(MessageStatus.receive_success, in.getStatus());
		assertEquals(ContentType.text, in.getContentType());
		// For a received single message the target is the sender, alice, and the target name comes
		// from from_name.
		assertEquals("alice", in.getTargetID());
		assertEquals("Nalice", in.getTargetName());
		assertEquals("k", in.getTargetAppKey());
		assertEquals("k", in.getFromAppKey());
		assertEquals(50, in.getCreateTime());
		assertEquals(Long.valueOf(7), in.getServerMessageId());
		ChatMessage out = p(j(1, "single", "bob", "me", "text"), MessageDirect.send);
		assertEquals(MessageStatus.send_success, out.getStatus());
		// For a sent message the target is target_id, bob.
		assertEquals("bob", out.getTargetID());
		assertEquals("k", out.getTargetAppKey());
		assertEquals(3, out.getUnreceiptCnt());
		assertEquals(50, out.getUnreceiptMtime());
		// With no target_type the message is treated as single, and the target is the sender,
		// carol.
		ChatMessage noType = p("{\"version\":1,\"target_id\":\"me\",\"from_id\":\"carol\",\"msg_type\":\"text\",\"msg_body\":{}}", MessageDirect.receive);
		assertEquals(ConversationType.single, noType.getTargetType());
		assertEquals("carol", noType.getTargetID());
		assertEquals("k", noType.getTargetAppKey());
	}

	@Test
	public void parseMessageRejectsAndReports() {
		// Version 2, a missing from_id, the non-numeric group id "g1" and a chatroom are all
		// refused with null.
		assertNull(p(j(2, "single", "me", "a", "text"), MessageDirect.receive));
		assertNull(p(j(1, "single", "me", null, "text"), MessageDirect.receive));
		assertNull(p(j(1, "group", "g1", "a", "text"), MessageDirect.receive));
		assertNull(p(j(1, "chatroom", "c1", "a", "text"), MessageDirect.receive));
		// These four refusals leave one count under 871313, one under 871314 and two under 871315.
		assertEquals(1, reports(871313));
		assertEquals(1, reports(871314));
		assertEquals(2, reports(871315));
		// With reporting off the message is still refused, but 871313 stays at 1.
		assertNull(MessageConverter.parseMessage(j(2, "single", "me", "a", "text"), MessageDirect.receive, 0, 0, 0, 0, null, false));
		assertEquals(1, reports(871313));
	}

	@Test
	public void parseMessageUnknownTypeAndImage() {
		// The numeric group id "12" is accepted, and an unknown type becomes ContentType.unknown,
		// keeping the type name and the raw JSON.
		String json = j(1, "group", "12", "a", "sticker");
		ChatMessage m = p(json, MessageDirect.receive);
		assertEquals(ContentType.unknown, m.getContentType());
		assertEquals("sticker", m.getContentTypeName());
		assertEquals(json, m.rawJson);
		assertEquals("12", m.getTargetID());
		// An image message is parsed, but with status receive_fail.
		assertEquals(MessageStatus.receive_fail, p(j(1, "single", "me", "a", "image"), MessageDirect.receive).getStatus());
	}

	@Test
	public void fromSyncPacketAddsOnce() {
		SyncPacket pk = SyncPacket.newBuilder().setFromUid(2002).setMsgId(9101).setTimestamp(40)
				.setPayload(ByteString.copyFromUtf8(j(1, "single", "me", "pk1", "text"))).build();
		// Creates conversation pk1 holding just this message, with unread 1 and the title taken
		// from from_name.
		ChatMessage m = (ChatMessage) MessageConverter.fromSyncPacket(pk, 0);
		InternalConversation c = conv(ConversationType.single, "pk1");
		assertEquals(Collections.singletonList(m), c.getMessages());
		assertEquals(1, c.getUnreadCount());
		assertEquals("Npk1", c.getTitle());
		assertNotNull(m.getTargetInfo());
		// The same packet again gives null and leaves the conversation's messages and unread count
		// unchanged.
		assertNull(MessageConverter.fromSyncPacket(pk, 0));
		assertEquals(1, c.getMessages().size());
		assertEquals(1, c.getUnreadCount());
		// An empty payload gives null and one report under 871315.
		assertNull(MessageConverter.fromSyncPacket(pk.toBuilder().setPayload(ByteString.EMPTY).build(), 0));
		assertEquals(1, reports(871315));
		// From the current uid with a target_name, conversation pk2 is titled "Peer" from
		// target_name.
		MessageConverter.fromSyncPacket(pk.toBuilder().setFromUid(ME).setMsgId(9102).setPayload(ByteString.copyFromUtf8(
				"{\"version\":1,\"target_type\":\"single\",\"target_id\":\"pk2\",\"target_name\":\"Peer\",\"from_id\":\"me\",\"from_name\":\"Me\",\"msg_type\":\"text\",\"msg_body\":{}}")).build(), 0);
		assertEquals("Peer", conv(ConversationType.single, "pk2").getTitle());
	}

	@Test
	public void fromSyncMessageCarriesOptions() {
		// Message count 3 carries into the options along with the notification title "T", and it
		// raises unread by 3.
		ChatMessage m = (ChatMessage) MessageConverter.fromSyncMessage(sm(2002, 9201, 60, j(1, "group", "77001", "s", "text"), 3), 0);
		assertEquals(3, m.getOptions().getMsgCount());
		assertTrue(m.getOptions().isShowNotification());
		assertEquals("T", m.getOptions().getNotificationTitle());
		InternalConversation c = conv(ConversationType.group, "77001");
		assertEquals(Collections.singletonList(m), c.getMessages());
		assertEquals(3, c.getUnreadCount());
	}

	@Test
	public void saveSyncMessagesSortedWithUnread() {
		String g = j(1, "group", "77002", "x", "text");
		// ctimes 30, 10 and 20, with the third one sent by the current user.
		List<GroupProto.SyncMessage> l = Arrays.asList(sm(2002, 9301, 30, g, 2), sm(2002, 9302, 10, g, 5), sm(ME, 9303, 20, g, 7));
		Map<Long, SyncState> st = new HashMap<>();
		// The state for 9303 gives that sent message an unreceipt count of 4.
		st.put(9303L, SyncState.newBuilder().setUnreceiptCount(4).build());
		Set<Long> unread = new HashSet<>(Arrays.asList(9301L, 9303L));
		// The result is sorted by ctime ascending: 9302 (10), 9303 (20), 9301 (30).
		List<ChatMessage> r = MessageConverter.saveSyncMessages(1, l, st, unread, new HashSet<Long>()).getResult();
		assertEquals(3, r.size());
		assertEquals(Long.valueOf(9302), r.get(0).getServerMessageId());
		assertEquals(Long.valueOf(9303), r.get(1).getServerMessageId());
		assertEquals(Long.valueOf(9301), r.get(2).getServerMessageId());
		assertEquals(MessageDirect.send, r.get(1).getDirect());
		assertEquals(4, r.get(1).getUnreceiptCnt());
		InternalConversation c = conv(ConversationType.group, "77002");
		// The batch leaves unread at 2 and the latest time at 30, the highest ctime.
		assertEquals(2, c.getUnreadCount());
		assertEquals(30, c.getLatestMessageTime());
		// Saving the same batch again gives a null result, and so does an empty batch.
		assertNull(MessageConverter.saveSyncMessages(1, l, st, unread, new HashSet<Long>()).getResult());
		assertNull(MessageConverter.saveSyncMessages(1, new ArrayList<GroupProto.SyncMessage>(), st, unread, unread).getResult());
	}
}
