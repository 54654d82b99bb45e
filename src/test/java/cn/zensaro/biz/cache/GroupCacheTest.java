/*
 * Robolectric tests of GroupCache covering group upserts, member lists, owner and nickname
 * updates, column updates, announcements, flags, and conversation titles built from members.
 * Before each test, the application context is set, uid 100 becomes the signed-in user, and the
 * cache singleton's memory is cleared. Each test works on its own group ids (9101, 9201, and so
 * on). Many checks run twice, once against the cache and once after clearCache, so that the stored
 * copy is tested as well as the in-memory one.
 */
package cn.zensaro.biz.cache;

import static org.junit.Assert.*;

import android.content.ContentValues;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.model.Conversation;
import cn.jpush.im.android.api.model.GroupAnnouncement;
import cn.zensaro.biz.SdkEnvironment;
import cn.zensaro.biz.UserSession;
import cn.zensaro.biz.dao.GroupInfoDao;
import cn.zensaro.biz.model.GroupInfo;
import cn.zensaro.biz.model.GroupMember;
import cn.zensaro.biz.model.GroupModel;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GroupCacheTest {
	/**
	 * The singleton is obtained once per test instance, and every test goes through it.
	 */
	private final GroupCache c = GroupCache.getInstance();

	@Before
	public void setUp() {
		SdkEnvironment.context = RuntimeEnvironment.getApplication();
		// Uid 100 counts as the current user, so removing 100 from a group disables it in
		// membersAddRemoveAndRemovingMe.
		UserSession.setUid(100);
		c.clearCache();
	}

	private static Map<Long, GroupMember> ms(long... u) {
		Map<Long, GroupMember> m = new LinkedHashMap<>();
		// Member x gets nickname "n" + x and join time x, and ms(2, 1) sorts as 1, 2, which the
		// title "n1,n2" shows.
		for (long x : u) m.put(x, new GroupMember(x, "n" + x, 0, false, x));
		return m;
	}

	/**
	 * With db true the cache is cleared first, so the uids come from storage rather than memory.
	 */
	private List<Long> ids(long g, boolean db) {
		if (db) c.clearCache();
		List<Long> r = new ArrayList<>();
		for (GroupMember m : c.getGroup(g).getMembers()) r.add(m.getUid());
		return r;
	}

	@Test
	public void updateGroupThenGetGroup() {
		GroupInfo i = new GroupInfo(9101);
		i.setName("a");
		assertTrue(c.updateGroup(i, true, false));
		assertEquals("a", c.getGroup(9101).getGroupName());
		i.setName("b");
		// After the reload the group reports receipt off and cache on, so the flags of the last
		// updateGroup are the ones stored.
		assertTrue(c.updateGroup(i, false, true));
		assertEquals("b", c.getGroup(9101).getGroupName());
		c.clearCache();
		GroupInfo x = c.getGroup(9101);
		assertEquals("b", x.getGroupName());
		assertTrue(x.isCacheGroup() && !x.isReceiptEnabled());
		// A null group is refused with false, and an id never stored gives null.
		assertFalse(c.updateGroup(null, true, true));
		assertNull(c.getGroup(9102));
	}

	@Test
	public void membersAddRemoveAndRemovingMe() {
		long g = 9201;
		c.updateMembers(g, ms(1, 2));
		assertFalse(GroupCache.isGroupDisabled(g));
		assertEquals(List.of(1L, 2L), ids(g, false));
		// ms(9) never shows up in the lists checked below.
		c.updateMembers(g, ms(9)); // members stored: kept
		c.addGroupMembers(g, ms(3));
		c.removeGroupMembers(g, List.of(1L));
		assertEquals(List.of(2L, 3L), ids(g, false));
		assertEquals(List.of(2L, 3L), ids(g, true));
		// Removing 100 (the current user) together with 2 disables the group and empties its
		// member list in memory and in storage.
		c.removeGroupMembers(g, List.of(2L, 100L));
		assertTrue(GroupCache.isGroupDisabled(g));
		assertEquals(List.of(), ids(g, false));
		assertEquals(List.of(), ids(g, true));
		// Unlike the call that added ms(9), a disabled group takes the new members and is enabled
		// again, leaving just [5].
		c.updateMembers(g, ms(5));
		assertFalse(GroupCache.isGroupDisabled(g));
		assertEquals(List.of(5L), ids(g, false));
		// Null members disable the group and empty its list.
		c.updateMembers(g, null);
		assertTrue(GroupCache.isGroupDisabled(g));
		assertEquals(List.of(), ids(g, false));
		// Adding members to a group that was never stored leaves it both missing and disabled.
		c.addGroupMembers(9202, ms(1));
		assertTrue(GroupCache.isGroupMissing(9202) && GroupCache.isGroupDisabled(9202));
	}

	@Test
	public void ownerAndMemberName() {
		long g = 9301;
		GroupInfo i = new GroupInfo(g);
		i.setOwner(5);
		c.updateGroup(i, false, false);
		c.updateMembers(g, ms(1));
		// Loading the group into the cache first means the two updates below must reach both the
		// cache and storage.
		c.getGroup(g);
		c.updateOwner(g, 6);
		c.updateMemberName(g, 1, "Bob");
		// A null name does not erase "Bob", because both asserts still read Bob.
		c.updateMemberName(g, 1, null);
		// The first pass checks the cache, and clearCache in the update step makes the second pass
		// check storage.
		for (int k = 0; k < 2; k++, c.clearCache()) {
			assertEquals(6, c.getGroup(g).getOwner());
			assertEquals("Bob", c.getGroup(g).getMemberInfo(1).getDisplayName());
		}
	}

	@Test
	public void updateGroupInfo() {
		long g = 9401;
		c.updateGroup(new GroupInfo(g), false, false);
		ContentValues v = new ContentValues();
		// Column names come from GroupInfoDao; the same values return false for the unknown group
		// 9402.
		v.put(GroupInfoDao.COLUMN_NAME, "c");
		v.put(GroupInfoDao.COLUMN_LEVEL, 3);
		assertTrue(c.updateGroupInfo(g, v));
		assertFalse(c.updateGroupInfo(9402, v));
		ContentValues w = new ContentValues();
		// A key that is no column name gives false and leaves the earlier name and level as they
		// were.
		w.put("", "d");
		assertFalse(c.updateGroupInfo(g, w));
		c.clearCache();
		assertEquals("c", c.getGroup(g).getGroupName());
		assertEquals(3, c.getGroup(g).getLevel());
	}

	@Test
	public void announcementsSorted() {
		long g = 9501;
		// The expected order 4, 2, 3, 1 follows the fourth argument descending and then the fifth
		// descending: (5,3), (5,1), (0,20), (0,10).
		GroupCache.saveAnnouncements(g, List.of(new GroupAnnouncement(g, 1, "a", 0, 10),
				new GroupAnnouncement(g, 2, "b", 5, 1), new GroupAnnouncement(g, 3, "c", 0, 20),
				new GroupAnnouncement(g, 4, "d", 5, 3)));
		List<Integer> r = new ArrayList<>();
		for (GroupAnnouncement a : GroupCache.getAnnouncements(g)) r.add(a.getId());
		assertEquals(List.of(4, 2, 3, 1), r);
		c.updateGroup(new GroupInfo(g), false, false);
		// Once the group is stored, only the one announcement saved here is returned.
		GroupCache.saveAnnouncements(g, List.of(new GroupAnnouncement(g, 5, "e", 0, 1)));
		assertFalse(GroupCache.isGroupMissing(g));
		assertEquals(1, GroupCache.getAnnouncements(g).size());
		// A group with nothing saved gives an empty list, not null.
		assertTrue(GroupCache.getAnnouncements(9502).isEmpty());
	}

	@Test
	public void saveFlagDelete() {
		long g = 9601;
		// Saving a flag for a group that was never stored leaves it missing, with no entries from
		// loadGroupMembers.
		GroupCache.saveGroup(new GroupModel(g, 3));
		assertTrue(GroupCache.isGroupMissing(g));
		assertTrue(GroupCache.loadGroupMembers(g).isEmpty());
		c.updateGroup(new GroupInfo(g), false, false);
		assertFalse(GroupCache.isGroupMissing(g));
		// Once updateGroup has stored the group, the flag written here is read back as the first
		// entry, and updateGroupFlag overwrites it.
		GroupCache.saveGroup(new GroupModel(g, 3));
		assertEquals(3, GroupCache.loadGroupMembers(g).get(0).getFlag());
		GroupCache.updateGroupFlag(g, 7);
		assertEquals(7, GroupCache.loadGroupMembers(g).get(0).getFlag());
		// Deleting makes the group missing again and leaves no entries.
		GroupCache.deleteGroup(g);
		assertTrue(GroupCache.isGroupMissing(g));
		assertTrue(GroupCache.loadGroupMembers(g).isEmpty());
	}

	@Test
	public void membersSetTitleOfUnnamedGroup() {
		ConversationManager cm = ConversationManager.getInstance();
		// Created before the group has any name, so the title follows its members.
		Conversation t = cm.getOrCreateConversation(ConversationType.group, "9701", null, null, 1);
		c.updateMembers(9701, ms(2, 1));
		// The title joins the members' display names (their nicknames) in sorted order.
		assertEquals("n1,n2", t.getTitle());
		c.addGroupMembers(9701, ms(3));
		assertEquals("n1,n2,n3", t.getTitle());
		c.addGroupMembers(9701, ms(4, 5, 6)); // more than 5 members: a set title stays
		assertEquals("n1,n2,n3", t.getTitle());
		Conversation u = cm.getOrCreateConversation(ConversationType.group, "9702", null, null, 1);
		GroupInfo i = new GroupInfo(9702);
		i.setName("N");
		c.updateGroup(i, false, false);
		c.updateMembers(9702, ms(1));
		// A group with its own name leaves its conversation title null when members change.
		assertNull(u.getTitle());
	}
}
