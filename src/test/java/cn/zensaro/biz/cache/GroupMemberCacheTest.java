/*
 * Robolectric test of GroupMemberCache's per-group uid sets. After clear() empties memory, lookups
 * still find uids added earlier, which shows the sets are read back from storage.
 */
package cn.zensaro.biz.cache;

import static org.junit.Assert.*;

import cn.zensaro.biz.SdkEnvironment;
import cn.zensaro.biz.protocol.proto.GroupProto;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GroupMemberCacheTest {
	@Test
	public void memberSetsPersist() {
		SdkEnvironment.context = RuntimeEnvironment.getApplication();
		GroupMemberCache m = GroupMemberCache.getInstance();
		m.clear();
		long g = 9801;
		// A new uid gives a task whose result is that uid, and adding the same uid again gives
		// null.
		assertEquals(Long.valueOf(1), m.addMember(g, 1, 0).getResult());
		assertNull(m.addMember(g, 1, 0));
		// For [1, 2], with 1 added above and 2 never added, the result is [2].
		assertEquals(List.of(2L), m.removeMembers(g, new ArrayList<>(List.of(1L, 2L))));
		// An empty member list still gives a completed task.
		assertTrue(m.putMembers(g, List.of()).isCompleted());
		m.putMembers(g, List.of(GroupProto.MemberInfo.newBuilder().setUid(3).build()));
		assertTrue(m.containsMember(g, 3));
		m.clear();
		// After clear(), uids 1 and 3 are both found, while uid 2 and the next group id are not.
		assertTrue(m.containsMember(g, 1) && m.containsMember(g, 3));
		assertFalse(m.containsMember(g, 2) || m.containsMember(g + 1, 1));
	}
}
