/*
 * Runs under Robolectric so that an Android application context exists. The context, uid and app
 * key globals are set before any converter or cache call, and the results are printed, not
 * asserted.
 */
package cn.zensaro.biz;

import com.google.protobuf.ByteString;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.zensaro.biz.cache.GroupCache;
import cn.zensaro.biz.message.MessageConverter;
import cn.zensaro.biz.model.ChatMessage;
import cn.zensaro.biz.model.GroupInfo;
import cn.zensaro.biz.protocol.proto.MessageProto;
import cn.zensaro.core.app.AppContext;

/**
 * What a caller of the library does: hands it a context, a signed-in uid and an app key,
 * turns one synced message into a conversation message and stores and reads back a group.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryExample {

	@Test
	public void run() {
		SdkEnvironment.context = RuntimeEnvironment.getApplication();
		UserSession.setUid(1001L);
		// The same three globals are set in MessageConverterTest.setUp before each of its tests.
		AppContext.setAppKey("demo-app-key");

		String json = "{\"version\":1,\"target_type\":\"single\",\"target_id\":\"me\",\"from_id\":\"alice\","
				+ "\"from_name\":\"Alice\",\"msg_type\":\"text\",\"msg_body\":{\"text\":\"hello\"}}";
		// The payload carries the JSON above as UTF-8 bytes, and sender uid 2002 differs from the
		// signed-in 1001.
		MessageProto.SyncPacket packet = MessageProto.SyncPacket.newBuilder().setFromUid(2002L).setMsgId(1L)
				.setTimestamp(System.currentTimeMillis()).setPayload(ByteString.copyFromUtf8(json)).build();
		// MessageConverterTest shows that converting the same packet a second time gives null, so
		// the prints below need this to be the first conversion of it.
		ChatMessage message = (ChatMessage) MessageConverter.fromSyncPacket(packet, 0);
		System.out.println("message: " + message.getDirect() + " " + message.getStatus() + " " + message.getContentType()
				+ " from " + message.getFromID() + " in conversation with " + message.getTargetID()
				+ " (app key " + message.getTargetAppKey() + ") body " + message.getContentJson());

		GroupInfo group = new GroupInfo(42L);
		group.setName("Demo group");
		group.setDescription("stored through GroupCache");
		System.out.println("group saved: " + GroupCache.getInstance().updateGroup(group, true, false));
		// Clearing the in-memory copy makes the next getGroup read what was stored, as
		// GroupCacheTest does to check storage.
		GroupCache.getInstance().clearCache();
		// getGroup gives null for an unknown id, so stored is null if the save above did not
		// persist.
		GroupInfo stored = GroupCache.getInstance().getGroup(42L);
		System.out.println("group read back: " + stored.getGroupID() + " " + stored.getGroupName() + " - " + stored.getDescription());
	}
}
