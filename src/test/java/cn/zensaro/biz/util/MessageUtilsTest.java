/*
 * Robolectric tests for the MessageUtils helpers: server-time derivation, callback delivery on the
 * main looper or a background thread, trimming member id sets, completion and progress
 * notification, argument and session checks, member name lookup and the comparators. Every test
 * shares the cb callback, which appends each result code to codes in delivery order. setUp
 * supplies an application context, uid 1001 and a connected session. MessageUtils posts results to
 * the main looper, so a test calls idle() before it checks what arrived.
 */
package cn.zensaro.biz.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import cn.jpush.im.android.api.callback.ProgressUpdateCallback;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.model.GroupAnnouncement;
import cn.jpush.im.api.BasicCallback;
import cn.zensaro.biz.SdkEnvironment;
import cn.zensaro.biz.UserSession;
import cn.zensaro.biz.cache.GroupCache;
import cn.zensaro.biz.cache.UserCache;
import cn.zensaro.biz.dao.GroupMemberStore;
import cn.zensaro.biz.httptask.task.JsonModels.BlacklistEntity;
import cn.zensaro.biz.message.SendingMessages;
import cn.zensaro.biz.model.*;
import java.util.*;
import java.util.concurrent.*;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessageUtilsTest {
	final List<Integer> codes = new ArrayList<>();
	final BasicCallback cb = new BasicCallback() {
		public void gotResult(int c, String m, Object... x) {
			codes.add(c);
		}
	};

	/**
	 * Each test starts with a context, uid 1001 and a connected flag; preconditionCodesInOrder
	 * changes all three.
	 */
	@Before
	public void setUp() {
		SdkEnvironment.context = RuntimeEnvironment.getApplication();
		UserSession.setUid(1001);
		UserSession.setConnected(true);
	}

	/**
	 * Runs the tasks posted to the main looper; callbacks that MessageUtils posts there are not
	 * delivered until this runs.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void currentServerTimeMovesWithLocalTime() {
		// The server clock read 1000000 when the local clock was five seconds ago, so server time
		// now should be about 1005000; t is the drift, allowed up to 2000 ms for the test's own
		// run time.
		UserSession.setSyncedTime(1000000, System.currentTimeMillis() - 5000);
		long t = MessageUtils.getCurrentServerTime() - 1005000;
		assertTrue(t >= 0 && t < 2000);
	}

	@Test
	public void callResultOnAskedExecutor() throws Exception {
		final Object[] got = new Object[2];
		MessageUtils.callResult(new BasicCallback() {
			public void gotResult(int c, String m, Object... x) {
				got[0] = c;
				got[1] = Looper.myLooper() == Looper.getMainLooper() ? x[0] : null;
			}
		}, 7, "m", "x");
		// A default BasicCallback is not called inline: nothing arrives until the main looper
		// runs, and then it runs on the main thread, so got[1] holds the extra argument.
		assertNull(got[0]);
		idle();
		assertEquals(7, got[0]);
		assertEquals("x", got[1]);
		final CountDownLatch l = new CountDownLatch(1);
		// Built with false, the callback is delivered off the main thread, so the latch counts
		// down only there and the test waits on it instead of idling the looper.
		MessageUtils.callResult(new BasicCallback(false) {
			public void gotResult(int c, String m, Object... x) {
				if (Looper.myLooper() != Looper.getMainLooper()) l.countDown();
			}
		}, 0, "m");
		assertTrue(l.await(5, TimeUnit.SECONDS));
	}

	@Test
	public void trimToLimitAbove500() {
		Set<Long> s = new LinkedHashSet<>();
		for (long i = 1; i <= 500; i++) s.add(i);
		GroupMemberStore.saveMember(1, 0, "t1");
		// 500 ids is within the limit, so the set and the stored member for key "t1" are left
		// alone.
		MessageUtils.trimToLimit(s, "t1");
		assertEquals(500, s.size());
		assertEquals(Collections.singleton(1L), GroupMemberStore.loadMembers("t1"));
		s.add(501L);
		// At 501 ids the set is cut to its newest 201 entries, 301 through 501 in the
		// LinkedHashSet's insertion order, and the stored members for "t1" are cleared.
		MessageUtils.trimToLimit(s, "t1");
		assertEquals(201, s.size());
		assertEquals(Long.valueOf(301), s.iterator().next());
		assertTrue(s.contains(501L));
		assertTrue(GroupMemberStore.loadMembers("t1").isEmpty());
	}

	@Test
	public void clearAndNotifyOnce() {
		// The same callback is registered twice, so a single notification yields two codes.
		CallbackStore.addCompletionCallback("a", "h", 11, cb);
		CallbackStore.addCompletionCallback("a", "h", 11, cb);
		SendingMessages.add("a", "h", ConversationType.single, 11);
		MessageUtils.clearAndNotify("a", "h", ConversationType.single, 11, 5, "m");
		// The first call already removed the callbacks and the sending entry, so this call
		// delivers nothing and code 6 never appears.
		MessageUtils.clearAndNotify("a", "h", ConversationType.single, 11, 6, "m");
		idle();
		assertEquals(Arrays.asList(5, 5), codes);
		assertNull(CallbackStore.getCompletionCallbacks("a", "h", 11));
		assertFalse(SendingMessages.contains("a", "h", ConversationType.single, 11));
	}

	@Test
	public void notifyProgressHandsPercent() {
		final double[] p = {0};
		CallbackStore.addProgressCallback("a", "h", 12, new ProgressUpdateCallback() {
			public void onProgressUpdate(double d) {
				p[0] = d;
			}
		});
		// The progress value passes through unchanged, 0.5 in and 0.5 out, once the main looper
		// runs.
		MessageUtils.notifyProgress("a", "h", 12, 0.5);
		idle();
		assertEquals(0.5, p[0], 0);
	}

	@Test
	public void argsChecks() {
		List<Long> big = new ArrayList<>();
		// 0 through 500 makes 501 ids, one more than checkNotNullArgs accepts; null, empty lists
		// and lists holding a null are rejected as well.
		for (long i = 0; i <= 500; i++) big.add(i);
		assertFalse(MessageUtils.checkNotNullArgs("c", "a", null));
		assertFalse(MessageUtils.checkNotNullArgs("c", "a", new ArrayList<Long>()));
		assertFalse(MessageUtils.checkNotNullArgs("c", "a", Arrays.asList(1L, null)));
		assertFalse(MessageUtils.checkNotNullArgs("c", "a", big));
		assertTrue(MessageUtils.checkNotNullArgs("c", "a", Arrays.asList(1L)));
		// A blank string counts as empty, as do a null and an empty argument list.
		assertFalse(MessageUtils.checkNotEmptyArgs("c", "a", " "));
		assertFalse(MessageUtils.checkNotEmptyArgs("c", "a", null));
		assertFalse(MessageUtils.checkNotEmptyArgs("c"));
		assertTrue(MessageUtils.checkNotEmptyArgs("c", "a", "b"));
	}

	@Test
	public void preconditionCodesInOrder() {
		// Starts with no context, no connection and uid 0, then fixes one condition at a time;
		// each failing check reports one code through cb, and passing checks report none.
		UserSession.setUid(0);
		UserSession.setConnected(false);
		SdkEnvironment.context = null;
		assertFalse(MessageUtils.checkPreconditions("c", cb));
		assertFalse(MessageUtils.checkClientAndUser("c", cb));
		SdkEnvironment.context = RuntimeEnvironment.getApplication();
		assertFalse(MessageUtils.checkPreconditions("c", cb));
		assertFalse(MessageUtils.checkClientAndUser("c", cb));
		UserSession.setConnected(true);
		assertFalse(MessageUtils.checkPreconditions("c", cb));
		UserSession.setUid(5);
		assertTrue(MessageUtils.checkPreconditions("c", cb));
		UserSession.setConnected(false);
		// checkClientAndUser passes while disconnected, so it looks at the context and uid but not
		// the connected flag.
		assertTrue(MessageUtils.checkClientAndUser("c", cb));
		idle();
		// Five failed calls give five codes: both checks give 871308 without a context,
		// checkPreconditions gives 871310 while disconnected, and uid 0 gives 871300 from
		// checkClientAndUser and then from the connected checkPreconditions.
		assertEquals(Arrays.asList(871308, 871308, 871310, 871300, 871300), codes);
	}

	@Test
	public void memberNamesPreferGroupNickname() {
		UserCache u = UserCache.getInstance();
		u.putUser(new InternalUserInfo(8101, "u1", "N1", null));
		u.putUser(new InternalUserInfo(8102, "u2", "Two", null));
		u.putUser(new InternalUserInfo(8103, "u3", null, "Note3"));
		Map<Long, GroupMember> m = new HashMap<>();
		m.put(8101L, new GroupMember(8101, "Nick", 0, false, 0));
		m.put(8102L, new GroupMember(8102, "", 0, false, 0));
		// In group 88001, 8101 has the nickname "Nick" and 8102 has an empty one.
		GroupCache.getInstance().updateMembers(88001, m);
		List<Long> ids = Arrays.asList(8101L, 8102L, 8103L, 8104L);
		// An empty group nickname falls back to the user-level name, 8103 outside the group still
		// resolves from the user cache, and 8104, unknown to both caches, is left out.
		assertEquals(Arrays.asList("Nick", "Two", "Note3"), MessageUtils.getMemberNames(88001, ids));
		// A group with no cached members uses only user-level names, so 8101 becomes "N1".
		assertEquals(Arrays.asList("N1", "Two", "Note3"), MessageUtils.getMemberNames(88999, ids));
	}

	static BlacklistEntity b(long ctime, long uid) {
		BlacklistEntity e = new BlacklistEntity();
		e.ctime = ctime;
		e.userInfo = new InternalUserInfo(uid, "", "", "");
		return e;
	}

	static ChatMessage msg(long t) {
		ChatMessage c = new ChatMessage();
		c.setCreateTime(t);
		return c;
	}

	/**
	 * Sorts a clone because Arrays.asList writes through to its array; the caller's array keeps
	 * its order, so the expected lists can index into it.
	 */
	static <T> List<T> sorted(Comparator c, T... a) {
		List<T> l = Arrays.asList(a.clone());
		Collections.sort(l, c);
		return l;
	}

	@Test
	public void comparatorsOrder() {
		assertEquals(Arrays.asList(1L, 2L, 3L), sorted(new MessageUtils.LongComparator(), 3L, 1L, 2L));
		ChatMessage[] ms = {msg(2), msg(1), msg(3)};
		assertEquals(Arrays.asList(ms[1], ms[0], ms[2]), sorted(new MessageUtils.MessageTimeComparator(), ms));
		InternalUserInfo[] us = {new InternalUserInfo(9, "", "", ""), new InternalUserInfo(4, "", "", "")};
		assertEquals(Arrays.asList(us[1], us[0]), sorted(new MessageUtils.UserIdComparator(), us));
		// Members sort by the last constructor argument ascending, then by id ascending: the 10
		// comes first, then ids 1 and 2 at 20.
		GroupMember[] gm = {new GroupMember(2, "", 0, false, 20), new GroupMember(3, "", 0, false, 10), new GroupMember(1, "", 0, false, 20)};
		assertEquals(Arrays.asList(gm[1], gm[2], gm[0]), sorted(new MessageUtils.GroupMemberComparator(), gm));
		// Announcements sort by the fourth argument descending, then the fifth descending: the two
		// 9s as 3 then 1, then the two 0s as 7 then 5.
		GroupAnnouncement[] an = {new GroupAnnouncement(1, 1, "", 0, 5), new GroupAnnouncement(1, 2, "", 9, 1),
				new GroupAnnouncement(1, 3, "", 0, 7), new GroupAnnouncement(1, 4, "", 9, 3)};
		assertEquals(Arrays.asList(an[3], an[1], an[2], an[0]), sorted(new MessageUtils.AnnouncementComparator(), an));
		// Blacklist entries sort by ctime descending, then by uid ascending: ctime 8 with uids 2
		// then 7, then ctime 1.
		BlacklistEntity[] bl = {b(1, 5), b(8, 7), b(8, 2)};
		assertEquals(Arrays.asList(bl[2], bl[1], bl[0]), sorted(new MessageUtils.BlacklistComparator(), bl));
	}
}
